// Replacement of the reactive-crypto client library, which no registry here serves: the exchanges it reaches.
package com.njkim.reactivecrypto.core.common.model

enum class ExchangeVendor {
    BINANCE
}
