/*
 * Contract to save, read back (nullable) and clear a TokenPair.
 */
package com.ralneria.android.promotion

interface AuthTokenStore {
    fun save(tokens: TokenPair)

    fun read(): TokenPair?

    fun clear()
}
