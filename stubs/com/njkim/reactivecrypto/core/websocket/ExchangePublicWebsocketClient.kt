// Replacement of the reactive-crypto client library, which no registry here serves: a public trade stream.
package com.njkim.reactivecrypto.core.websocket

import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import com.njkim.reactivecrypto.core.common.model.order.TickData
import reactor.core.publisher.Flux

interface ExchangePublicWebsocketClient {
    fun createTradeWebsocket(subscribeTargets: List<CurrencyPair>): Flux<TickData>
}
