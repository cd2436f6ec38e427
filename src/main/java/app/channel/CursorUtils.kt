/*
 * Looks up each column index once per cursor and name, and keeps it in a WeakHashMap so a cursor's
 * entry can go away once nothing else references that cursor. The typed getters use that lookup
 * and return null both for an unknown column and for a read that throws.
 */
package app.channel

import android.database.Cursor

import java.util.WeakHashMap

object CursorUtils {
    // Column indexes are cached per cursor.
    @JvmField
    val columnIndexCache = WeakHashMap<Cursor, MutableMap<String?, Int>>()

    @JvmStatic
    fun getColumnIndexCached(cursor: Cursor, columnName: String?): Int {
        val cacheMap = synchronized(columnIndexCache) {
            columnIndexCache.getOrPut(cursor) { mutableMapOf() }
        }
        // getColumnIndex returns -1 for an unknown name, and that -1 is cached too, so the getters
        // below see idx < 0 and return null without asking the cursor again.
        return cacheMap.getOrPut(columnName) {
            cursor.getColumnIndex(columnName)
        }
    }

    @JvmStatic
    fun Cursor.getStringOrNull(columnName: String?): String? {
        val idx = getColumnIndexCached(this, columnName)
        return if (idx >= 0) runCatching { getString(idx) }.getOrNull() else null
    }

    @JvmStatic
    fun Cursor.getIntOrNull(columnName: String?): Int? {
        val idx = getColumnIndexCached(this, columnName)
        return if (idx >= 0) runCatching { getInt(idx) }.getOrNull() else null
    }

    @JvmStatic
    fun Cursor.getLongOrNull(columnName: String?): Long? {
        val idx = getColumnIndexCached(this, columnName)
        return if (idx >= 0) runCatching { getLong(idx) }.getOrNull() else null
    }
}
