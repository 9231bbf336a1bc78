/*
 * Enumerates three choices: Buy, Sell or Hodl.
 */
package org.dralavio.crypto

enum class Decision {
    Buy,
    Sell,
    Hodl
}
