package ru.dratador.app

import androidx.core.content.FileProvider

/**
 * FileProvider keeps each authority's roots in a static map, while Robolectric gives each test new
 * directories: a test that shares a file through it forgets them when it ends.
 */
@Suppress("UNCHECKED_CAST")
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<String, Any>).clear()
