package com.ralneria.android.discovery

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Recent plays and favourites, kept on the device as JSON in shared preferences. Both lists are
 * keyed by URL and hold the newest entry first; recent plays keep the last [MAX_RECENT].
 */
class DiscoveryHistoryRepository(context: Context) {
    /**
     * Holds the application context, so an activity passed in is not kept alive.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Stored entries with fields these classes lack still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val recentSerializer = ListSerializer(RecentPlayback.serializer())
    private val favoriteSerializer = ListSerializer(FavoriteAddress.serializer())

    /**
     * Every public method locks this instance, so read-modify-write steps such as record and
     * upsertFavorite cannot interleave. apply() updates the in-memory copy at once, so the next
     * read sees the write.
     */
    @Synchronized
    fun recent(): List<RecentPlayback> = read(KEY_RECENT) { json.decodeFromString(recentSerializer, it) }

    @Synchronized
    fun favorites(): List<FavoriteAddress> = read(KEY_FAVORITES) { json.decodeFromString(favoriteSerializer, it) }

    /** A repeat play moves the entry to the front and counts it. */
    @Synchronized
    fun record(url: String, title: String) {
        val current = recent()
        val existing = current.firstOrNull { it.url == url }
        // A first play counts 1; each repeat adds one to the count it had.
        val entry = RecentPlayback(title, url, System.currentTimeMillis(), (existing?.playCount ?: 0) + 1)
        // Past twenty entries the oldest falls off the end.
        writeRecent((listOf(entry) + current.filterNot { it.url == url }).take(MAX_RECENT))
    }

    @Synchronized
    fun clearRecent() {
        preferences.edit().remove(KEY_RECENT).apply()
    }

    /** Saving an address that is already a favourite renames it and keeps its server id. */
    @Synchronized
    fun addFavorite(url: String, title: String): FavoriteAddress {
        val existing = favorites().firstOrNull { it.url == url }
        // Copying the existing entry keeps its savedAt and server id; only the title changes.
        val favorite = existing?.copy(title = title) ?: FavoriteAddress(title = title, url = url, savedAt = System.currentTimeMillis())
        upsertFavorite(favorite)
        return favorite
    }

    @Synchronized
    fun removeFavorite(url: String): FavoriteAddress? {
        val current = favorites()
        val removed = current.firstOrNull { it.url == url } ?: return null
        writeFavorites(current - removed)
        return removed
    }

    @Synchronized
    fun updateFavoriteTitle(url: String, title: String): FavoriteAddress? {
        val updated = favorites().firstOrNull { it.url == url }?.copy(title = title) ?: return null
        upsertFavorite(updated)
        return updated
    }

    @Synchronized
    fun replaceFavorites(favorites: List<FavoriteAddress>) {
        writeFavorites(favorites)
    }

    /** Replaces the entry with the same URL in place, or adds a new one at the front. */
    @Synchronized
    fun upsertFavorite(favorite: FavoriteAddress) {
        val current = favorites()
        val index = current.indexOfFirst { it.url == favorite.url }
        // An existing entry keeps its position in the list; only new ones go first.
        writeFavorites(if (index < 0) listOf(favorite) + current else current.toMutableList().also { it[index] = favorite })
    }

    private fun <T> read(key: String, decode: (String) -> List<T>): List<T> =
        preferences.getString(key, null)?.let { runCatching { decode(it) }.getOrNull() } ?: emptyList()

    private fun writeRecent(items: List<RecentPlayback>) {
        preferences.edit().putString(KEY_RECENT, json.encodeToString(recentSerializer, items)).apply()
    }

    private fun writeFavorites(items: List<FavoriteAddress>) {
        preferences.edit().putString(KEY_FAVORITES, json.encodeToString(favoriteSerializer, items)).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "discovery_history"
        const val KEY_RECENT = "recent"
        const val KEY_FAVORITES = "favorites"
        const val MAX_RECENT = 20
    }
}
