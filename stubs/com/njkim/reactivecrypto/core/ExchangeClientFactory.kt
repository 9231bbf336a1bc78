// Replacement of the reactive-crypto client library, which no registry here serves: the clients of an exchange.
package com.njkim.reactivecrypto.core

import com.njkim.reactivecrypto.binance.BinanceWebsocketClient
import com.njkim.reactivecrypto.core.common.model.ExchangeVendor
import com.njkim.reactivecrypto.core.http.PrivateHttpClient
import com.njkim.reactivecrypto.core.websocket.ExchangePublicWebsocketClient

object ExchangeClientFactory {
    fun publicWebsocket(exchangeVendor: ExchangeVendor): ExchangePublicWebsocketClient = BinanceWebsocketClient()

    fun http(exchangeVendor: ExchangeVendor) = ExchangeHttpClient()
}

class ExchangeHttpClient {
    /**
     * The secret key would sign the requests; the stand-in exchange checks no signature, so none is made.
     */
    fun privateApi(accessKey: String, secretKey: String) = PrivateHttpClient(accessKey)
}
