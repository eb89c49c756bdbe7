package com.zenvotor.postbox.visualiser

import android.graphics.Rect

/**
 * Receives the clicked item and its on-screen rectangle.
 */
interface VisualiserListener {
    fun appClicked(item: VisualisationComponent.VisualiserItem, location: Rect)
}
