// Replacement of the reactive-crypto client library, which no registry here serves: the account and
// order API of the exchange at the setting binance.api.
package com.njkim.reactivecrypto.core.http

import com.njkim.reactivecrypto.core.common.model.currency.Currency
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import com.njkim.reactivecrypto.core.common.model.order.Balance
import com.njkim.reactivecrypto.core.common.model.order.Order
import com.njkim.reactivecrypto.core.common.model.order.OrderPlaceResult
import com.njkim.reactivecrypto.core.common.model.order.TradeSideType
import java.math.BigDecimal
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.json.JSONObject
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

class PrivateHttpClient(private val accessKey: String) {
    private val baseUri = System.getProperty("binance.api", "https://api.binance.com")
    private val client = HttpClient.newHttpClient()

    fun account() = AccountOperation()

    fun order() = OrderOperation()

    /**
     * Sends the request; an answer other than 200 becomes an error with the exchange's message.
     */
    private fun request(method: String, path: String, query: String): Mono<JSONObject> = Mono.fromFuture {
        // Unlike Binance, which requires a timestamp parameter on its account and order endpoints,
        // this request sends no timestamp.
        val request = HttpRequest.newBuilder(URI("$baseUri$path?$query"))
            .header("X-MBX-APIKEY", accessKey)
            .method(method, HttpRequest.BodyPublishers.noBody())
            .build()
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
    }.handle { response, sink ->
        val json = JSONObject(response.body())
        if (response.statusCode() == 200) sink.next(json) else sink.error(IllegalStateException(json.optString("msg")))
    }

    inner class AccountOperation {
        fun balance(): Flux<Balance> = request("GET", "/api/v3/account", "").flatMapIterable { account ->
            account.getJSONArray("balances").map { it as JSONObject }.mapNotNull { balance ->
                Currency.entries.find { it.name == balance.getString("asset") }
                    ?.let { Balance(it, BigDecimal(balance.getString("free"))) }
            }
        }
    }

    inner class OrderOperation {
        fun limitOrder(pair: CurrencyPair, side: TradeSideType, price: BigDecimal, quantity: BigDecimal) =
            place(pair, side, "LIMIT&timeInForce=GTC&price=${price.toPlainString()}&quantity=${quantity.toPlainString()}")

        fun marketOrder(pair: CurrencyPair, side: TradeSideType, quantity: BigDecimal) =
            place(pair, side, "MARKET&quantity=${quantity.toPlainString()}")

        /**
         * Binance requires the symbol as well as the orderId when querying an order; this query
         * sends the orderId alone.
         */
        fun getOrder(orderId: String): Mono<Order> = request("GET", "/api/v3/order", "orderId=$orderId")
            .map { Order(BigDecimal(it.getString("executedQty"))) }

        private fun place(pair: CurrencyPair, side: TradeSideType, type: String): Mono<OrderPlaceResult> =
            request("POST", "/api/v3/order", "symbol=${pair.baseCurrency}${pair.quoteCurrency}&side=$side&type=$type")
                .map { OrderPlaceResult(it.get("orderId").toString()) }
    }
}
