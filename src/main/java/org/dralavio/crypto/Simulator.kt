/*
 * Paper-trades BTC/USDT from live ticks without sending orders. listen writes each trade price
 * into observable start, last, low and high properties, and run attaches listeners that react to
 * changes. While nothing is held, a drop of low more than twice the fee below start records a
 * purchase. While holding, a rise of high more than twice the fee above the purchase price records
 * a sale and adds the profit to gains. Each simulated trade adds fee times its value to fees and
 * resets all four prices to the trade price. main calls run before listen, so the listeners are in
 * place before ticks arrive.
 */
package org.dralavio.crypto

import com.macrofocus.common.properties.PropertyEvent
import com.macrofocus.common.properties.PropertyListener
import com.macrofocus.common.properties.SimpleProperty
import com.njkim.reactivecrypto.core.ExchangeClientFactory
import com.njkim.reactivecrypto.core.common.model.ExchangeVendor
import com.njkim.reactivecrypto.core.common.model.currency.Currency
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import javax.swing.JFrame

class Simulator {
    /**
     * Fraction of trade value charged per simulated trade: 0.00075 is 0.075 percent.
     */
    val fee = 0.00075
    /**
     * NaN means no tick has been seen yet; listen tests it to spot the first tick.
     */
    public val start = SimpleProperty(Double.NaN)
    public val last = SimpleProperty(Double.NaN)
    public val low = SimpleProperty(Double.NaN)
    public val high = SimpleProperty(Double.NaN)
    /**
     * NaN while nothing is held, otherwise the simulated purchase price that the high listener
     * measures against.
     */
    public val purchased = SimpleProperty(Double.NaN)
    /**
     * Fixed number of units in every simulated buy and sell.
     */
    public val quantity = SimpleProperty(70.0)
    public val gains = SimpleProperty(0.0)
    public val fees = SimpleProperty(0.0)

    fun listen() {
        val websocketClient = ExchangeClientFactory.publicWebsocket(ExchangeVendor.BINANCE)
        val flux = websocketClient
            .createTradeWebsocket(listOf(CurrencyPair(Currency.BTC, Currency.USDT)))

        flux.doOnNext { tick ->
            if (start.value.isNaN()) {
                start.value = tick.price.toDouble()
                last.value = start.value
                low.value = start.value
                high.value = start.value
                println("Starting at ${start.value}")
            } else {
                last.value = tick.price.toDouble()
                // low and high only ever widen between resets, and each change reaches the
                // listeners attached in run.
                if (low.value > last.value) low.value = last.value
                if (high.value < last.value) high.value = last.value
            }
        }
            .subscribe()
    }

    fun run() {
        last.addPropertyListener(object : PropertyListener<Double> {
            override fun propertyChanged(event: PropertyEvent<Double>) {
                if (event.newValue > start.value) {
                }
            }
        })

        high.addPropertyListener(object : PropertyListener<Double> {
            override fun propertyChanged(event: PropertyEvent<Double>) {
                if (purchased.value.isNaN()) return

                // Example: purchased at 100, so the threshold is 0.0015 and a sale needs high
                // above 100.15; at 100.2, gains grow by 0.2 × 70 = 14 and fees by 100.2 × 70 ×
                // 0.00075 = 5.2605.
                val relativeChange = (high.value - purchased.value) / purchased.value

                if (relativeChange > 2 * fee) {
                    gains.value += (event.newValue * quantity.value) - (purchased.value * quantity.value)
                    fees.value += (event.newValue * quantity.value) * fee
                    println("Sold at ${event.newValue} ($relativeChange): ${gains.value}, ${fees.value}")
                    println("Will purchase at ${event.newValue * (1 - 2 * fee)}")

                    // purchased is cleared only after the resets, so any listener notified by them
                    // still sees the holding state, and the low listener returns early instead of
                    // buying.
                    start.value = event.newValue
                    last.value = start.value
                    low.value = start.value
                    high.value = start.value
                    purchased.value = Double.NaN
                }
            }
        })

        low.addPropertyListener(object : PropertyListener<Double> {
            override fun propertyChanged(event: PropertyEvent<Double>) {
                if (!purchased.value.isNaN()) return

                // Example: start at 100, so a buy needs low below 99.85; at 99.8 the change is
                // -0.002 and fees grow by 99.8 × 70 × 0.00075 = 5.2395, while gains are untouched
                // until the sale.
                val relativeChange = (low.value - start.value) / start.value

                if (relativeChange < -2 * fee) {
                    fees.value += (event.newValue * quantity.value) * fee
                    println("Purchased at ${event.newValue} ($relativeChange): ${gains.value}, ${fees.value}")
                    println("Will sell at ${event.newValue * (1 + 2 * fee)}")

                    // purchased is set only after the resets, so any listener notified by them
                    // still sees nothing held, and the high listener returns early.
                    start.value = event.newValue
                    last.value = start.value
                    low.value = start.value
                    high.value = start.value
                    purchased.value = event.newValue
                }
            }
        })
    }

}

fun main() {
    val simulator = Simulator()
    simulator.run()
    simulator.listen()

    val frame = JFrame()

    frame.setVisible(true)
}
