/*
 * Enumerates two states, Normal and Busy, with no other data.
 */
package org.dralavio.crypto

enum class State {
    Normal,
    Busy
}
