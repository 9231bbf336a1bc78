/*
 * Builds a combined-stream URL from the requested pairs, opens a websocket to it with Ktor's CIO
 * client, and prints the text of each incoming frame. runBlocking holds the calling thread inside
 * the receive loop until receiving throws. The client is then closed and the method returns null
 * rather than a flow.
 */
package org.dralavio.crypto.binance

import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import com.njkim.reactivecrypto.core.common.model.order.TickData
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.Locale
import java.util.stream.Collectors
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

class BinancePrivateWebsocketClient {
    /**
     * Setting the binance.stream system property replaces this base URI.
     */
    private val baseUri = System.getProperty("binance.stream", "wss://stream.binance.com:9443")

    fun createTradeWebsocket(subscribeTargets: List<CurrencyPair>):Flow<TickData>? {
        // Joins lowercase pair names into one path, so BTC/USDT and ETH/BTC give
        // "btcusdt@trade/ethbtc@trade".
        val streams = subscribeTargets.stream()
            .map { t: CurrencyPair -> "${t.baseCurrency}${t.quoteCurrency}" }
            .map { t: String -> t.lowercase(Locale.ROOT) + "@trade" }
            .collect(Collectors.joining("/"))

        val client = HttpClient(CIO) {
            install(WebSockets)
        }

        try {
            runBlocking {
                client.webSocket(
                    urlString = "$baseUri/stream?streams=$streams") {
                    // The loop has no exit condition, so only an exception from receive ends it.
                    while (true) {
                        // A frame that is not text becomes null here and prints as "null".
                        val message = incoming.receive() as? Frame.Text
                        println(message?.readText())
                    }
                }
            }
        } finally {
            // Receiving throws once the connection closes or fails; the client is closed either way.
            client.close()
        }

        return null
    }

}
