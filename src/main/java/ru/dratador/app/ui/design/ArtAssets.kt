package ru.dratador.app.ui.design

import android.content.Context

/**
 * Resolves conventional art names to drawable resource ids, memoizing each lookup
 * (including misses) so `Resources.getIdentifier` runs at most once per name.
 */
object ArtAssets {

    private val cache = HashMap<String, Int?>()

    /**
     * Resolve a semantic [name] to a drawable resource id, or null when there is no
     * such drawable.
     */
    fun of(context: Context, name: String): Int? {
        // A miss is cached as 0 rather than null, so the map hit skips the lookup and still
        // returns null.
        cache[name]?.let { return it.takeIf { id -> id != 0 } }
        // getIdentifier returns 0 when no drawable has this name.
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        cache[name] = id
        return id.takeIf { it != 0 }
    }

    /** Drop the memoized lookups. */
    internal fun forget() = cache.clear()
}
