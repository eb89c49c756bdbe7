/*
 * Holds a vertical list in a ScrollView. load reads all digests on databaseScope and rebuilds the
 * list on mainScope, with one Switch per digest in time order and an add button last. Every change
 * goes through save, which applies the DAO change off the main thread, reconfigures the delivery
 * alarms and then reloads the list, but only if the fragment is still added.
 */
package com.zenvotor.postbox.menu

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.zenvotor.postbox.R
import com.zenvotor.postbox.data.DigestDao
import com.zenvotor.postbox.data.DigestEntity
import com.zenvotor.postbox.data.PostboxDB
import com.zenvotor.postbox.data.databaseScope
import com.zenvotor.postbox.data.mainScope
import com.zenvotor.postbox.notification.DeliveryAlarmConfiguration
import kotlinx.coroutines.launch

/**
 * Lists the digest times with an on/off switch each, and adds new ones through a time picker.
 */
class SetupTimersFragment : Fragment() {

    /**
     * Assigned in onCreateView before load runs, and load's main-thread block writes into it.
     */
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ScrollView(requireContext()).apply {
            list = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 48, 48, 48)
            }
            addView(list)
            // The rows appear only after the database read finishes.
            load()
        }

    private fun dao() = PostboxDB.getInstance(requireContext()).digestDao()

    private fun load() {
        // Captured now because requireContext throws once the fragment detaches, and the coroutine
        // runs later.
        val context = requireContext()
        val dao = dao()
        databaseScope.launch {
            val digests = dao.getAll()
            mainScope.launch {
                // Clearing first keeps each reload from adding a second copy of every row.
                list.removeAllViews()
                digests.forEach { digest ->
                    list.addView(Switch(context).apply {
                        text = digest.prettyTime()
                        isChecked = digest.enabled
                        // copy keeps the id, so update changes this row instead of adding one.
                        setOnCheckedChangeListener { _, on -> save { update(digest.copy(enabled = on)) } }
                    })
                }
                list.addView(Button(context).apply {
                    setText(R.string.add_time)
                    setOnClickListener {
                        // The picker opens at 8:00 in 24-hour mode. The new entity has id 0, so
                        // Room generates its key.
                        TimePickerDialog(context, { _, hour, minute ->
                            save { insert(DigestEntity(hour = hour, minute = minute)) }
                        }, 8, 0, true).show()
                    }
                })
            }
        }
    }

    /**
     * Saves the change, then reschedules the alarms and shows the list again.
     */
    private fun save(change: DigestDao.() -> Unit) {
        // Uses the application context because the coroutine can outlive the fragment.
        val context = requireContext().applicationContext
        val dao = dao()
        databaseScope.launch {
            dao.change()
            DeliveryAlarmConfiguration.configure(context)
            // The isAdded check stops load from calling requireContext after the fragment has
            // left.
            mainScope.launch { if (isAdded) load() }
        }
    }
}
