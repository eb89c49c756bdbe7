/*
 * Builds a text and a button in code. The button turns off every delivery alarm, cancels all of
 * Postbox's posted notifications and closes the activity.
 */
package com.zenvotor.postbox.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenvotor.postbox.R
import com.zenvotor.postbox.notification.DeliveryAlarmConfiguration
import com.zenvotor.postbox.notification.NotificationDispatch

/**
 * Leaving turns the deliveries off and closes the app.
 */
class OffboardingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(context).apply { setText(R.string.offboarding_text) })
            addView(Button(context).apply {
                setText(R.string.leave)
                // requireContext is read before finish, while the fragment is still attached.
                setOnClickListener {
                    DeliveryAlarmConfiguration.removeAll(requireContext())
                    // cancelAll removes every notification this app posted, the confirmation one
                    // included, unlike clearPostboxNotifications.
                    NotificationDispatch.clearAllPostboxNotifications(requireContext())
                    requireActivity().finish()
                }
            })
        }
}
