/*
 * Turns touch events into renderer touch calls and sets up an OpenGL ES 3 surface for the postbox
 * renderer. Each touch is read on the UI thread and passed to the GL thread with queueEvent, so
 * the renderer only sees touches between frames. A down or up reports only the finger that
 * changed, a move reports every finger, and a cancel reports the first finger. The init block sets
 * the ES version and the config chooser before setRenderer, which GLSurfaceView requires.
 */
package com.zenvotor.postbox.visualiser.app

import android.content.Context
import android.opengl.EGLExt
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent

import com.zenvotor.postbox.R

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

class PostboxGLSurfaceView(context: Context, attrs: AttributeSet) : GLSurfaceView(context, attrs) {
    private val renderer: PostboxGLRenderer

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Pulls the changed finger's index out of the action bits, so a second finger going down
        // gives index 1, while down, move and cancel give 0.
        val pointerIndex = event.action and MotionEvent.ACTION_POINTER_INDEX_MASK shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
        val touchId = event.getPointerId(pointerIndex)
        // The event is recycled once this returns, so the queued blocks get its count read now.
        val pointerCount = event.pointerCount
        // ACTION_MASK removes the pointer index, so a down or up by any finger matches these
        // branches.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(pointerIndex)
                val y = event.getY(pointerIndex)
                queueEvent { renderer.touchDown(x, y, touchId, pointerCount) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val x = event.getX(pointerIndex)
                val y = event.getY(pointerIndex)
                queueEvent { renderer.touchUp(x, y, touchId, pointerCount) }
            }
            MotionEvent.ACTION_MOVE -> {
                // A move event names no single finger, so every pointer gets its own queued move;
                // the renderer ignores ids that don't own the scroller.
                for (i in 0 until pointerCount) {
                    val id = event.getPointerId(i)
                    val x = event.getX(i)
                    val y = event.getY(i)
                    queueEvent { renderer.touchMoved(x, y, id, pointerCount) }
                }
            }
            // A cancel takes the first pointer's position; the renderer releases whichever touch
            // owns the scroller, whatever id arrives.
            MotionEvent.ACTION_CANCEL -> {
                val x = event.x
                val y = event.y
                queueEvent { renderer.touchCanceled(x, y, touchId, pointerCount) }
            }
        }
        // Returning true claims the gesture, so the view keeps getting its later events.
        return true
    }

    /**
     * Asks for an OpenGL ES 3 config with 4x multisampling and falls back to any ES 3 config if
     * none is offered.
     */
    inner class PostboxEGLConfigChooser : EGLConfigChooser {
        override fun chooseConfig(egl: EGL10?, display: EGLDisplay?): EGLConfig {
            val attribs = intArrayOf(
                EGL10.EGL_RENDERABLE_TYPE,
                EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL10.EGL_SAMPLES,
                4,
                EGL10.EGL_NONE
            ) //4 is multisample
            var configs = arrayOfNulls<EGLConfig>(1)
            val configCounts = IntArray(1)
            // Asks for at most one matching config; configCounts[0] gets how many matched.
            egl!!.eglChooseConfig(display, attribs, configs, 1, configCounts)
            // No config with 4 samples matched, so this retries without the sample count.
            if (configCounts[0] == 0) {
                // Failed! Error handling.
                val attribs2 = intArrayOf(EGL10.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL10.EGL_NONE)
                configs = arrayOfNulls(1)
                egl.eglChooseConfig(display, attribs2, configs, 1, configCounts)
                if (configCounts[0] == 0) {
                    throw IllegalArgumentException("Not able to configure OpenGL even without MSAA")
                }
            }
            // The count is non-zero here, so the first slot holds a config.
            return configs[0]!!
        }

    }

    companion object {
        const val TAG = "PostboxGLSurfaceView"
    }

    init {
        setEGLContextClientVersion(3)
        renderer = PostboxGLRenderer(context, context.getColor(R.color.color_background_visualiser))
        try {
            setEGLConfigChooser(PostboxEGLConfigChooser())
        } catch (e: IllegalArgumentException) {
            Log.e(
                TAG,
                "device probably doesn't support multisampling, falling back to normal mode"
            )
        }
        setRenderer(renderer)
    }
}
