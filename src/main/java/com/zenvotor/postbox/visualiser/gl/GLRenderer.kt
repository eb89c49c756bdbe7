/*
 * Adapts GLSurfaceView's renderer callbacks into setup, resized, update and draw, which all run on
 * the GL thread. Surface creation advances GL.context before setup. A size change records the size
 * and viewport before resized. Each frame runs update, then draw. The touch handlers do nothing
 * unless a subclass overrides them.
 */
package com.zenvotor.postbox.visualiser.gl

import android.opengl.GLES30
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Turns the GLSurfaceView callbacks into setup, resized, update and draw, and takes touches from
 * the view.
 */
abstract class GLRenderer(val bgColour: Int) : GLSurfaceView.Renderer {
    abstract fun setup()
    abstract fun resized()
    abstract fun update()
    abstract fun draw()

    open fun touchDown(x: Float, y: Float, touchId: Int, touchCount: Int) {}
    open fun touchMoved(x: Float, y: Float, touchId: Int, touchCount: Int) {}
    open fun touchUp(x: Float, y: Float, touchId: Int, touchCount: Int) {}
    open fun touchCanceled(x: Float, y: Float, touchId: Int, touchCount: Int) {}

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Runs before setup so that objects made there belong to the new context, and objects from
        // the old context are remade.
        GL.contextCreated()
        setup()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GL.width = width
        GL.height = height
        GLES30.glViewport(0, 0, width, height)
        resized()
    }

    override fun onDrawFrame(gl: GL10?) {
        update()
        draw()
    }
}
