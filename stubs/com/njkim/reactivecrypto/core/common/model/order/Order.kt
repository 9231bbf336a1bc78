// Replacement of the reactive-crypto client library, which no registry here serves: trades, balances and orders.
package com.njkim.reactivecrypto.core.common.model.order

import com.njkim.reactivecrypto.core.common.model.ExchangeVendor
import com.njkim.reactivecrypto.core.common.model.currency.Currency
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import java.math.BigDecimal

data class TickData(
    val price: BigDecimal,
    val quantity: BigDecimal,
    val currencyPair: CurrencyPair,
    val exchangeVendor: ExchangeVendor
)

enum class TradeSideType {
    BUY, SELL
}

data class OrderPlaceResult(val orderId: String)

data class Balance(val currency: Currency, val availableBalance: BigDecimal)

/**
 * An order as the exchange reports it; orderVolume is its executed quantity.
 */
data class Order(val orderVolume: BigDecimal?)
