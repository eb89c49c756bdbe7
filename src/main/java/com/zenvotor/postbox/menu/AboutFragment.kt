/*
 * Shows the about text, with the app name filled in, as one padded TextView built in code.
 */
package com.zenvotor.postbox.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenvotor.postbox.R

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(requireContext()).apply {
            text = getString(R.string.about_text, getString(R.string.app_name))
            // setPadding takes pixels, so this space changes with screen density.
            setPadding(48, 48, 48, 48)
        }
}
