package com.zenvotor.postbox.data

import android.content.Context
import android.graphics.Color
import kotlinx.coroutines.launch

object AppRepository {
    /**
     * Reads the installed apps off the main thread and hands them to [onApps] on the main thread.
     */
    fun getApps(context: Context, onApps: (List<App>) -> Unit) {
        databaseScope.launch {
            val pm = context.packageManager
            val apps = pm.getInstalledApplications(0).map {
                val color = colorFor(it.packageName)
                App(it.packageName, pm.getApplicationLabel(it).toString(), color,
                    if (Color.luminance(color) > 0.4f) Color.BLACK else Color.WHITE)
            }
            mainScope.launch { onApps(apps) }
        }
    }

    /**
     * The same package always gets the same hue.
     */
    private fun colorFor(packageName: String) =
        Color.HSVToColor(floatArrayOf(Math.floorMod(packageName.hashCode(), 360).toFloat(), 0.55f, 0.85f))
}
