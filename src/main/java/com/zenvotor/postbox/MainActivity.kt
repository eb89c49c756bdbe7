/*
 * Builds a navigation host for nav_graph once, hands it the launching intent's extras as
 * arguments, and installs it as the content and primary navigation fragment.
 */
package com.zenvotor.postbox

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment

/**
 * Hosts the navigation graph; its intent's extras become the postbox screen's arguments.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation, the fragment manager restores the existing host, so creating another here
        // would stack a second one.
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.navigation.nav_graph, intent.extras)
            // As primary navigation fragment, the host receives back presses for its own back
            // stack.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, host)
                .setPrimaryNavigationFragment(host)
                .commit()
        }
    }
}
