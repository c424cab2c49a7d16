/*
 * Provides a function value that maps any input, including null, to null.
 */
package fr.quatania.sos

/**
 * The Nothing? return type means null is its only possible result.
 */
val HistoryNullContentType: (Any?) -> Nothing? = {
    null
}
