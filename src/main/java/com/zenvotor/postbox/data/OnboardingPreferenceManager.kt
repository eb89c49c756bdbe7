/*
 * Reads the onboarding flag from the default shared preferences, and it is false when the flag was
 * never written.
 */
package com.zenvotor.postbox.data

import android.content.Context
import android.preference.PreferenceManager

object OnboardingPreferenceManager {
    private const val ONBOARDING_KEY = "ONBOARDING"

    fun isOnboarding(context: Context) =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ONBOARDING_KEY, false)
}
