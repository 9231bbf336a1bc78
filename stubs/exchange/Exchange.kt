// Stand-in of the Binance exchange, which can't be reached from here: its combined trade stream and its
// account and order API on one local port, on the exchange's paths and JSON shapes. Every answer is
// computed from a trades file (BASE QUOTE PRICE QUANTITY a line) and the opening balances (ASSET=AMOUNT).
// It checks no API key or signature and matches no resting orders.
package exchange

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.send
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Usage: PORT TRADES-FILE ASSET=AMOUNT..., e.g. 9443 market.txt USDT=1000 BTC=0.5 KRW=0
 */
fun main(args: Array<String>) {
    Exchange(File(args[1]).readLines(), args.drop(2)).start(args[0].toInt(), wait = true)
}

class Refused(val code: Int, message: String) : Exception(message)

class Exchange(tradeLines: List<String>, balanceArgs: List<String>) {
    private val trades = tradeLines.filter { it.isNotBlank() }.map { it.trim().split(Regex("\\s+")) }
    val balances = balanceArgs.associateTo(HashMap()) { it.substringBefore("=") to BigDecimal(it.substringAfter("=")) }
    private val lastPrices = HashMap<String, BigDecimal>()
    private val orders = ArrayList<JSONObject>()

    fun start(port: Int, wait: Boolean = false) = embeddedServer(CIO, port, "localhost") {
        install(WebSockets)
        routing {
            // Sends the trades of the named streams in file order, one about every 200 ms, then stays open.
            webSocket("/stream") {
                val streams = call.request.queryParameters["streams"].orEmpty().split("/")
                trades.forEachIndexed { id, (base, quote, price, quantity) ->
                    val symbol = base + quote
                    val stream = symbol.lowercase() + "@trade"
                    if (stream in streams) {
                        delay(200)
                        val tradePrice = BigDecimal(price)
                        synchronized(this@Exchange) { lastPrices[symbol] = tradePrice }
                        send("""{"stream":"$stream","data":{"e":"trade","s":"$symbol","t":$id,""" +
                            """"p":"${amount(tradePrice)}","q":"${amount(BigDecimal(quantity))}","T":${System.currentTimeMillis()}}}""")
                    }
                }
                for (frame in incoming) {
                }
            }
            get("/api/v3/account") {
                call.answer {
                    JSONObject(mapOf("balances" to balances.map { (asset, free) ->
                        mapOf("asset" to asset, "free" to amount(free), "locked" to amount(BigDecimal.ZERO))
                    }))
                }
            }
            post("/api/v3/order") {
                call.answer { place(call.request.queryParameters::get) }
            }
            get("/api/v3/order") {
                val orderId = call.request.queryParameters["orderId"]?.toIntOrNull() ?: 0
                call.answer { orders.getOrNull(orderId - 1) ?: throw Refused(-2013, "Order does not exist.") }
            }
        }
    }.start(wait)

    /**
     * A MARKET order fills at once at the symbol's last price (its first in the file before any is sent);
     * a LIMIT order rests. Either is refused when the paying balance is short.
     */
    private fun place(parameter: (String) -> String?): JSONObject {
        val symbol = parameter("symbol")
        val (base, quote, firstPrice) = trades.find { it[0] + it[1] == symbol } ?: throw Refused(-1121, "Invalid symbol.")
        val side = parameter("side")
        val type = parameter("type")
        val quantity = BigDecimal(parameter("quantity"))
        val price = if (type == "LIMIT") BigDecimal(parameter("price")) else lastPrices[symbol] ?: BigDecimal(firstPrice)
        val (paying, cost) = if (side == "BUY") quote to price * quantity else base to quantity
        if ((balances[paying] ?: BigDecimal.ZERO) < cost) {
            throw Refused(-2010, "Account has insufficient balance for requested action.")
        }
        val filled = type == "MARKET"
        if (filled) {
            val bought = if (side == "BUY") quantity else quantity.negate()
            balances.merge(base, bought, BigDecimal::add)
            balances.merge(quote, -bought * price, BigDecimal::add)
        }
        val order = JSONObject(mapOf("orderId" to orders.size + 1, "symbol" to symbol, "side" to side, "type" to type,
            "price" to amount(price), "origQty" to amount(quantity), "executedQty" to amount(if (filled) quantity else BigDecimal.ZERO),
            "status" to if (filled) "FILLED" else "NEW"))
        orders.add(order)
        return order
    }

    private suspend fun RoutingCall.answer(body: () -> JSONObject) {
        val (status, json) = try {
            HttpStatusCode.OK to synchronized(this@Exchange) { body() }
        } catch (refused: Refused) {
            HttpStatusCode.BadRequest to JSONObject(mapOf("code" to refused.code, "msg" to refused.message))
        }
        respondText(json.toString(), ContentType.Application.Json, status)
    }

    private fun amount(value: BigDecimal) = value.setScale(8, RoundingMode.HALF_EVEN).toPlainString()
}
