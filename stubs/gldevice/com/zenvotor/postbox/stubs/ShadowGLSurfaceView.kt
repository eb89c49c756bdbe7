// Stand-in for a GL device under Robolectric, not a real GLSurfaceView: a shadow of
// android.opengl.GLSurfaceView that keeps the renderer instead of starting a GLThread, runs
// queueEvent runnables on the main looper and, while resumed, calls the renderer every 16 ms there
// (onSurfaceCreated once, onSurfaceChanged with the view's size when it has one, then onDrawFrame).
// GLES calls draw nothing.
package com.zenvotor.postbox.stubs

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(GLSurfaceView::class)
class ShadowGLSurfaceView : ShadowSurfaceView() {
    private val handler = Handler(Looper.getMainLooper())
    private var renderer: GLSurfaceView.Renderer? = null
    private var created = false
    private var width = 0
    private var height = 0
    private val frame = object : Runnable {
        override fun run() {
            val r = renderer ?: return
            if (!created) r.onSurfaceCreated(null, null)
            created = true
            if (realView.width > 0 && (realView.width != width || realView.height != height)) {
                width = realView.width
                height = realView.height
                r.onSurfaceChanged(null, width, height)
            }
            // As on a device, frames are drawn only once the surface has a size.
            if (width > 0) r.onDrawFrame(null)
            handler.postDelayed(this, 16)
        }
    }

    @Implementation
    protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
        this.renderer = renderer
    }

    @Implementation
    protected fun setEGLContextClientVersion(version: Int) {}

    @Implementation
    protected fun setEGLConfigChooser(chooser: GLSurfaceView.EGLConfigChooser) {}

    @Implementation
    protected fun queueEvent(r: Runnable) {
        handler.post(r)
    }

    @Implementation
    protected fun onResume() {
        handler.removeCallbacks(frame)
        handler.post(frame)
    }

    @Implementation
    protected fun onPause() = handler.removeCallbacks(frame)

    @Implementation
    protected fun surfaceCreated(holder: SurfaceHolder) {}

    @Implementation
    protected fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}

    @Implementation
    protected fun surfaceDestroyed(holder: SurfaceHolder) {}
}
