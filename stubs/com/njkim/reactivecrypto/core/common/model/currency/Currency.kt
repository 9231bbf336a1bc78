// Replacement of the reactive-crypto client library, which no registry here serves: currencies and pairs.
package com.njkim.reactivecrypto.core.common.model.currency

enum class Currency {
    BTC, USDT, KRW, SUSHI
}

data class CurrencyPair(val baseCurrency: Currency, val quoteCurrency: Currency) {
    companion object {
        fun parse(baseCurrency: String, quoteCurrency: String) =
            CurrencyPair(Currency.valueOf(baseCurrency), Currency.valueOf(quoteCurrency))
    }
}
