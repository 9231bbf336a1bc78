/*
 * Example functions for an exchange client library: streaming trade ticks over a websocket,
 * blocking for the first tick, placing a limit order, and listing account balances over
 * authenticated HTTP. Each function builds its own client, either through the factory or directly,
 * and runs on its own, sharing no state. main runs only the balance listing. The streaming example
 * shows a JFrame, which keeps the JVM running while the asynchronous subscription prints ticks.
 */
import com.njkim.reactivecrypto.binance.BinanceWebsocketClient
import com.njkim.reactivecrypto.core.ExchangeClientFactory
import com.njkim.reactivecrypto.core.common.model.ExchangeVendor
import com.njkim.reactivecrypto.core.common.model.currency.Currency
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import com.njkim.reactivecrypto.core.common.model.order.OrderPlaceResult
import com.njkim.reactivecrypto.core.common.model.order.TickData
import com.njkim.reactivecrypto.core.common.model.order.TradeSideType
import com.njkim.reactivecrypto.core.http.PrivateHttpClient
import reactor.core.publisher.Flux
import java.math.BigDecimal
import java.time.Duration
import javax.swing.JFrame

fun websocketTickDataExample() {
    val websocketClient = ExchangeClientFactory.publicWebsocket(ExchangeVendor.BINANCE)
    val flux: Flux<TickData> = websocketClient.createTradeWebsocket(listOf(CurrencyPair(Currency.BTC, Currency.USDT)))
    // subscribe() with no consumer returns at once; printing happens only in doOnNext as each tick
    // arrives.
    flux
        .doOnNext { println("new tick data ${it}") }
        .subscribe()

    val frame = JFrame()

    frame.setVisible(true)
}

fun test() {
    val targetCurrencyPair = CurrencyPair.parse("BTC", "USDT")
    val websocket = BinanceWebsocketClient()
    val flux: Flux<TickData> = websocket
        .createTradeWebsocket(listOf(targetCurrencyPair))

    // blockFirst waits at most 10 seconds and throws if no tick arrives by then; !! throws if the
    // stream completes without any element.
    val tickData: TickData = flux
        .blockFirst(Duration.ofSeconds(10))!!

    print(tickData)
    print(tickData.exchangeVendor.toString())
}

fun httpLimitOrderExample() {
    val httpClient = ExchangeClientFactory.http(ExchangeVendor.BINANCE)
    val privateHttpClient = httpClient.privateApi(
        "YOUR_ACCESS_KEY",
        "YOUR_SECRET_KEY"
    )
    val orderOperation = privateHttpClient.order()
    // block() waits for the single order result; the result type is nullable because the Mono may
    // complete empty.
    val orderPlaceResult: OrderPlaceResult? = orderOperation.limitOrder(
        CurrencyPair(Currency.BTC, Currency.KRW),
        TradeSideType.BUY,
        BigDecimal.valueOf(10000000.0),
        BigDecimal.valueOf(10.0)
    ).block()

    println(orderPlaceResult)
}

fun httpAccountExample() {
    val httpClient = ExchangeClientFactory.http(ExchangeVendor.BINANCE)
    val privateHttpClient: PrivateHttpClient = httpClient.privateApi(
        "YOUR_ACCESS_KEY",
        "YOUR_SECRET_KEY"
    )

    val accountOperation = privateHttpClient.account()
    val balances = accountOperation.balance()
    // collectList gathers every balance before anything prints, so nothing is shown until the
    // whole Flux completes.
    balances.collectList().block()!!.forEach { println(it) }
}

fun main() {
    httpAccountExample()
}
