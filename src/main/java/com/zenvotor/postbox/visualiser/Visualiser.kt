/*
 * Contract for a notification visualiser that takes items, reports clicks to a listener and drives
 * tutorial focus and view modes.
 */
package com.zenvotor.postbox.visualiser

import android.graphics.Point

interface Visualiser {
    fun setListener(listener: VisualiserListener)
    fun addNotifications(items: List<VisualisationComponent.VisualiserItem>)
    fun focusFirstAppForTutorial(): Point
    fun unfocusAppForTutorial()
    fun removeApp(packageName: String)
    fun explode()
    fun overview()
    fun reset()
    fun appUnClicked()
}
