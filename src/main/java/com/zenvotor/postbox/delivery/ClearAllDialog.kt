/*
 * A confirmation dialog that counts notifications and apps with plural strings and runs onConfirm
 * only from the positive button.
 */
package com.zenvotor.postbox.delivery

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.zenvotor.postbox.R

/**
 * Asks before clearing every notification of the digest.
 */
class ClearAllDialog(
    private val appCount: Int,
    private val notificationCount: Int,
    private val onConfirm: () -> Unit
) : DialogFragment() {

    /**
     * Each count is passed twice: once to pick the plural form and once as its format argument.
     * Cancel has no listener, so it only closes the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setMessage(
            getString(
                R.string.clear_all_question,
                resources.getQuantityString(R.plurals.digest_summary_text_notifications, notificationCount, notificationCount),
                resources.getQuantityString(R.plurals.digest_summary_text_apps, appCount, appCount)
            )
        )
        .setPositiveButton(R.string.clear) { _, _ -> onConfirm() }
        .setNegativeButton(android.R.string.cancel, null)
        .create()
}
