package com.zenvotor.postbox.delivery

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.zenvotor.postbox.data.App
import com.zenvotor.postbox.data.NotificationEntity
import com.zenvotor.postbox.data.PostboxDB

class DigestViewModel(application: Application) : AndroidViewModel(application) {

    private val digestTime = MutableLiveData<Long>()

    /**
     * The notifications posted at or before the digest time, grouped by package in post order.
     * It follows the database, so a clear or a dismissal shows at once.
     */
    val notifications: LiveData<Map<String, MutableList<NotificationEntity>>> =
        Transformations.map(
            Transformations.switchMap(digestTime) {
                PostboxDB.getInstance(application).notificationDao().getAllLive(it)
            }
        ) { list -> list.groupByTo(LinkedHashMap()) { it.packageName } }

    var mode = DigestMode.HOLDING
    var isDelivery = false
    var dialogData: App? = null
    var dialogPage = 0

    fun init(time: Long) {
        digestTime.value = time
    }

    fun refreshData() {
        digestTime.value = digestTime.value
    }

    fun digestTime() = digestTime.value ?: System.currentTimeMillis()

    /**
     * The view model's own list, so the dialog's removals change it.
     */
    fun getDialogNotifications(packageName: String) =
        notifications.value?.get(packageName) ?: mutableListOf()

    fun showToolTip() = mode == DigestMode.HOLDING && notifications.value?.isNotEmpty() == true
}
