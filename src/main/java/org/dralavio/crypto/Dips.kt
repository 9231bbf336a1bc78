/*
 * Entry points for trading SUSHI against USDT. main only opens a trade websocket through the
 * package's own client. mainReactor reads the account's USDT balances and splits their sum evenly
 * across the listed pairs as each TradingPair's budget. It then initialises and subscribes each
 * pair, places a market buy and reads that order back by its id. The top-level exchange and
 * mainCurrency are shared by both functions, and each ends by showing a JFrame so the JVM keeps
 * running.
 */
package org.dralavio.crypto

import com.njkim.reactivecrypto.core.ExchangeClientFactory
import com.njkim.reactivecrypto.core.common.model.ExchangeVendor
import com.njkim.reactivecrypto.core.common.model.currency.Currency
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import com.njkim.reactivecrypto.core.common.model.order.TradeSideType
import org.dralavio.crypto.binance.BinancePrivateWebsocketClient
import java.math.BigDecimal
import java.math.RoundingMode
import javax.swing.JFrame

val exchange = ExchangeVendor.BINANCE
val mainCurrency = Currency.USDT

fun main() {
    val client = BinancePrivateWebsocketClient()

    val currencyPairs = listOf(CurrencyPair(Currency.SUSHI, mainCurrency))

    client.createTradeWebsocket(currencyPairs)

    val frame = JFrame()

    frame.setVisible(true)
}

fun mainReactor() {
    val accessKey = "YOUR_ACCESS_KEY"
    val secretKey = "YOUR_SECRET_KEY"

    val httpClient = ExchangeClientFactory.http(exchange).privateApi(accessKey, secretKey)

    val websocketClient = ExchangeClientFactory.publicWebsocket(exchange)

    val balances = httpClient
        .account()
        .balance()
        .collectList()
        .block()!!
        .filter { it.currency == mainCurrency }

    balances.forEach { println(it) }

    // Sums availableBalance over the USDT entries starting from zero, so an empty list yields 0.
    val balance = balances.fold(BigDecimal.valueOf(0)) { acc, it -> acc + it.availableBalance }
    val currencyPairs = listOf(CurrencyPair(Currency.SUSHI, mainCurrency))
    val currencyPairsCount = BigDecimal.valueOf(currencyPairs.size.toLong())
    // divide keeps the scale of balance and rounds HALF_EVEN, e.g. 100.00 over 3 pairs gives 33.33
    // each, and over 1 pair gives 100.00.
    val tradingPairs = currencyPairs.map { TradingPair(it, balance.divide(currencyPairsCount, RoundingMode.HALF_EVEN)) }
    tradingPairs.forEach {
        // Each pair gets init and then subscribe, both with the same private HTTP client.
        it.init(httpClient)
        it.subscribe(httpClient, websocketClient)
    }

    val orderOperation = httpClient.order()
    // block() waits for the placement result, and !! throws if it completes empty.
    val orderPlaceResult = orderOperation
        .marketOrder(CurrencyPair(Currency.SUSHI, mainCurrency), TradeSideType.BUY, BigDecimal.valueOf(0.9))
        .block()!!

    println(orderPlaceResult)

    // Looks the order up again using the id returned by the placement.
    val order = httpClient.order().getOrder(orderPlaceResult.orderId).block()

    println(order)

    val frame = JFrame()

    frame.setVisible(true)
}
