/*
 * Holds identity values that are read once, when the object is first used. The identifier falls
 * back to an empty string when there is no default region, and the password is read from engine
 * settings.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.helpers.CountryHelper

object IdentityConfig {

    @JvmStatic
    val identifier: String = CountryHelper.getDefaultRegionCode() ?: ""
    @JvmStatic
    var prefix: String = "bb"
        /**
         * Outside code can read the prefix but only this object can assign it.
         */
        private set
    @JvmStatic
    val identityPassword: String = ZangiEngine.getInstance().getSettings().getString("IDENTITY_PASSWORD.com.bibimessenger.bibi.core.c.b", "")

}
