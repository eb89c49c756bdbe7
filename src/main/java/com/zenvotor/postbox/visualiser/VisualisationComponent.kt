/*
 * Hosts the OpenGL visualiser view, a colour overlay and a tooltip, all inflated from one layout,
 * and hides the overlay and the tooltip at construction. Callers move the tooltip with
 * setToolTipPosition and toggle the overlay and tooltip visibility separately. tooltipArrived
 * permanently swaps the tooltip's text and background. VisualiserItem carries the per-app data
 * passed into the visualiser.
 */
package com.zenvotor.postbox.visualiser

import android.content.Context
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.zenvotor.postbox.R
import com.zenvotor.postbox.visualiser.app.PostboxGLSurfaceView

/**
 * This custom component inflates the base layout for both the OpenGL visualisation, the colour overlay and the tooltip.
 * The tooltip is moved to the coordinates given through [setToolTipPosition].
 */
class VisualisationComponent : FrameLayout {

    /**
     * This holds the PostboxGLSurfaceView from the layout, exposed only through the general
     * GLSurfaceView type.
     */
    val glView: GLSurfaceView

    private val tooltip: View
    private val colorOverlay: View
    /**
     * These store the last requested position so that repeated calls with the same coordinates
     * skip the relayout; a first call at (0, 0) also matches and moves nothing.
     */
    private var tooltipX = 0f
    private var tooltipY = 0f


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        FrameLayout.inflate(context, R.layout.component_visualisation, this)

        glView = this.findViewById<PostboxGLSurfaceView>(R.id.visualiser_glview)

        colorOverlay = this.findViewById<ImageView>(R.id.transparent_box)
        colorOverlay.visibility = View.INVISIBLE

        tooltip = this.findViewById<ConstraintLayout>(R.id.tooltip_view)
        tooltip.visibility = View.INVISIBLE
    }


    fun setToolTipPosition(x: Float, y: Float){
        val newPosition = tooltipX != x || tooltipY != y
        tooltipX = x
        tooltipY = y
        if (newPosition) {
            tooltip.y = y
            // Here x is the tooltip's horizontal centre. For example, a width of 200 with x at 500
            // puts the left edge at 400. Before the tooltip's first layout its width is 0, so the
            // left edge lands on x.
            tooltip.x = x - tooltip.width/2
            tooltip.requestLayout()
        }
    }

    fun showTooltip(){
        tooltip.visibility = View.VISIBLE
    }

    fun hideTooltip(){
        tooltip.visibility = View.INVISIBLE
    }

    fun showColorOverlay(show: Boolean){
        colorOverlay.visibility = if(show) View.VISIBLE else View.INVISIBLE
    }

    fun tooltipArrived(){
        // This sets the alternate text and the wide background; nothing here restores the
        // originals.
        tooltip.findViewById<TextView>(R.id.tooltip_text).setText(R.string.digest_tooltip_text_alternate)
        tooltip.findViewById<ImageView>(R.id.tooltip_background).setImageResource(R.drawable.tooltip_wide)
    }
    /**
     * textColor defaults to a fully transparent colour when the caller gives none.
     */
    data class VisualiserItem(
        val packageName: String,
        val appName: String,
        val quantity: Int,
        val colour: Color,
        val textColor: Color = Color.valueOf(Color.TRANSPARENT)
    )
}
