// Replacement of the reactive-crypto client library, which no registry here serves: the trade stream of
// the exchange at the setting binance.stream.
package com.njkim.reactivecrypto.binance

import com.njkim.reactivecrypto.core.common.model.ExchangeVendor
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import com.njkim.reactivecrypto.core.common.model.order.TickData
import com.njkim.reactivecrypto.core.websocket.ExchangePublicWebsocketClient
import java.math.BigDecimal
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import org.json.JSONObject
import reactor.core.publisher.Flux

class BinanceWebsocketClient : ExchangePublicWebsocketClient {
    private val baseUri = System.getProperty("binance.stream", "wss://stream.binance.com:9443")

    /**
     * Opens the combined trade stream when subscribed to, and closes it when cancelled. Ticks come on
     * the websocket's own thread, where a subscriber may block.
     */
    override fun createTradeWebsocket(subscribeTargets: List<CurrencyPair>): Flux<TickData> = Flux.create { sink ->
        val pairs = subscribeTargets.associateBy { "${it.baseCurrency}${it.quoteCurrency}" }
        val streams = pairs.keys.joinToString("/") { it.lowercase() + "@trade" }
        val listener = object : WebSocket.Listener {
            val message = StringBuilder()

            override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                message.append(data)
                if (last) {
                    val trade = JSONObject(message.toString()).getJSONObject("data")
                    message.setLength(0)
                    sink.next(TickData(BigDecimal(trade.getString("p")), BigDecimal(trade.getString("q")),
                        pairs.getValue(trade.getString("s")), ExchangeVendor.BINANCE))
                }
                webSocket.request(1)
                return null
            }

            override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
                sink.complete()
                return null
            }

            override fun onError(webSocket: WebSocket, error: Throwable) = sink.error(error)
        }
        HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI("$baseUri/stream?streams=$streams"), listener)
            .whenComplete { webSocket, error -> if (error != null) sink.error(error) else sink.onDispose { webSocket.abort() } }
    }
}
