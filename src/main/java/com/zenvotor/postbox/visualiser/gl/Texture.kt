/*
 * Wraps one GL texture name. allocate makes a name only when none exists for the current
 * GL.context. It then sets linear filtering and clamping, and uploads the bitmap, replacing the
 * earlier contents and size. The pixels are not kept, so after a context change the caller must
 * call allocate again with the bitmap.
 */
package com.zenvotor.postbox.visualiser.gl

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils

/**
 * A 2D texture uploaded from a Bitmap; it counts as allocated only in the GL context it was made in.
 */
class Texture {
    private var id = 0
    /**
     * -1 never equals GL.context, which starts at 0 and only rises, so a new Texture counts as
     * unallocated.
     */
    private var ctx = -1
    var width = 0
        private set
    var height = 0
        private set
    val isAllocated get() = ctx == GL.context

    fun allocate(bitmap: Bitmap) {
        if (!isAllocated) {
            val a = IntArray(1)
            GLES30.glGenTextures(1, a, 0)
            id = a[0]
            ctx = GL.context
        }
        width = bitmap.width
        height = bitmap.height
        // Must be bound first, because glTexParameteri and texImage2D act on the bound texture.
        bind()
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
        unbind()
    }

    fun bind() {
        // Uses unit 0, which the shader's sampler reads unless its uniform is set to another unit.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id)
    }

    fun unbind() = GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
}
