package ru.dratador.app.auth

import android.content.Context

/**
 * The stored session in the app's private preferences. Writes use commit(), so a token saved
 * before a state is published is already on disk. clear() keeps the remembered child family.
 */
class SessionStore(context: Context) : SessionStorage {
    /**
     * The application context is used, so the store holds no activity.
     */
    private val preferences = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun load(): StoredSession? {
        // Both keys must be present; with either missing there is no session.
        val baseUrl = preferences.getString(BASE_URL, null) ?: return null
        val refreshToken = preferences.getString(REFRESH_TOKEN, null) ?: return null
        return StoredSession(baseUrl, refreshToken)
    }

    override fun save(session: StoredSession) {
        preferences.edit().putString(BASE_URL, session.baseUrl).putString(REFRESH_TOKEN, session.refreshToken).commit()
    }

    override fun clear() {
        preferences.edit().remove(BASE_URL).remove(REFRESH_TOKEN).commit()
    }

    /**
     * A missing id reads as an empty string, never null.
     */
    override fun childFamilyId(): String = preferences.getString(CHILD_FAMILY_ID, "").orEmpty()

    override fun rememberChildFamily(familyId: String) {
        preferences.edit().putString(CHILD_FAMILY_ID, familyId).commit()
    }

    private companion object {
        const val FILE = "session"
        const val BASE_URL = "base_url"
        const val REFRESH_TOKEN = "refresh_token"
        const val CHILD_FAMILY_ID = "child_family_id"
    }
}
