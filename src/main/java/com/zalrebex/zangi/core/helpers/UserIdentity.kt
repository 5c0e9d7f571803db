package com.zalrebex.zangi.core.helpers

import com.zalrebex.zangi.ZangiEngine

object UserIdentity {
    fun getUsername(): String {
        // Returns an empty string when nothing is stored under this key.
        return ZangiEngine.getInstance().preferences.getString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", "")
    }
}
