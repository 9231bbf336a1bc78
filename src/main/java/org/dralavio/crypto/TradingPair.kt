/*
 * Follows the trade ticks of one currency pair and turns them into observable price and position
 * state. The first tick fixes the starting price, seeds last, low and high with it, and places a
 * blocking market buy sized from max. Later ticks only move last and widen the low/high range. All
 * values live in SimpleProperty fields that the stream callback writes and other code can read.
 * Call subscribe once per instance, because a NaN start is what marks the first tick.
 */
package org.dralavio.crypto

import com.macrofocus.common.properties.SimpleProperty
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import com.njkim.reactivecrypto.core.common.model.order.OrderPlaceResult
import com.njkim.reactivecrypto.core.common.model.order.TickData
import com.njkim.reactivecrypto.core.common.model.order.TradeSideType
import com.njkim.reactivecrypto.core.http.PrivateHttpClient
import com.njkim.reactivecrypto.core.websocket.ExchangePublicWebsocketClient
import java.math.BigDecimal
import java.math.RoundingMode
import reactor.core.publisher.Flux

class TradingPair(val currencyPair: CurrencyPair, val max: BigDecimal) {
    val holdings: List<Double> = ArrayList<Double>()
    val fee = 0.00075

    val start = SimpleProperty(Double.NaN)
    val last = SimpleProperty(Double.NaN)
    val low = SimpleProperty(Double.NaN)
    val high = SimpleProperty(Double.NaN)
    val purchased = SimpleProperty(0.0)
    val quantity = SimpleProperty(70.0)
    val gains = SimpleProperty(0.0)
    val fees = SimpleProperty(0.0)


    fun init(httpClient: PrivateHttpClient) {
        println("Allocating maximum $max to $currencyPair")
    }

    fun subscribe(httpClient: PrivateHttpClient, websocketClient: ExchangePublicWebsocketClient) {
        val flux:Flux<TickData> = websocketClient.createTradeWebsocket(listOf(currencyPair))
        flux.doOnNext {
            // A NaN start means no tick has been handled yet; start is assigned before the order
            // is placed, so any tick after this one takes the else branch.
            if (start.value.isNaN()) {
                // The Trading Begins
                start.value = it.price.toDouble()
                last.value = start.value
                low.value = start.value
                high.value = start.value

                println("Starting at ${start.value} ${currencyPair.quoteCurrency} = 1 ${currencyPair.baseCurrency}")
                // Spends a 25th of max, and each division keeps the dividend's scale: max
                // 1000.000000 gives 40.000000, which at price 20000.0 buys 0.002000.
                val investmentAmount = max.divide(BigDecimal("25.0"), RoundingMode.HALF_EVEN)
                val q = investmentAmount.divide(BigDecimal(last.value.toString()), RoundingMode.HALF_EVEN)
                println("Buying $q ${currencyPair.baseCurrency} for $investmentAmount ${currencyPair.quoteCurrency}")
                // block() waits for the order to be placed, and the order is then fetched by id so
                // that its reported volume is added to purchased.
                val marketOrder: OrderPlaceResult = httpClient.order().marketOrder(currencyPair, TradeSideType.BUY, q).block()
                println(marketOrder)
                val order = httpClient.order().getOrder(marketOrder.orderId).block()
                println(order)
                purchased.value = purchased.value + order.orderVolume!!.toDouble()
            } else {
                last.value = it.price.toDouble()
                // Keeps low and high as the running minimum and maximum of every tick seen after
                // the first.
                if (low.value > last.value) {
                    low.value = last.value
                }
                if (high.value < last.value) {
                    high.value = last.value
                }
            }
        }.subscribe()
    }
}
