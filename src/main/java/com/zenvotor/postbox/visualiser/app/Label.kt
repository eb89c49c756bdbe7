/*
 * Renders its text lazily into a texture through a TextRenderer shared by all labels, on the first
 * width, height or draw access. It then builds a quad sized to that texture and centred on the
 * origin. Drawing translates to centre and rotates by the stored rotation plus the angle passed
 * per call. width and height swap when rotation isn't HORIZONTAL.
 */
package com.zenvotor.postbox.visualiser.app

import com.zenvotor.postbox.visualiser.gl.GL
import com.zenvotor.postbox.visualiser.gl.TextRenderer
import com.zenvotor.postbox.visualiser.gl.Texture
import com.zenvotor.postbox.visualiser.gl.Vao
import com.zenvotor.postbox.visualiser.gl.geom.Rectf

import glm_.vec2.Vec2

class Label(val text: String) {
    val tex = Texture()
    val vao = Vao()
    var centre = Vec2()
    var rotation = HORIZONTAL


    fun position(v: Vec2) { centre = v }


    fun position(v: Vec2, rotation: Float) {
        centre = v
        this.rotation = rotation
    }

    val width get(): Int {
        if (!tex.isAllocated) {
            textRenderer.render(text, tex)
            createVao()
        }
        // A label at VERTICAL spans its texture's height horizontally.
        return if (rotation == HORIZONTAL) tex.width else tex.height
    }

    val height get(): Int {
        if (!tex.isAllocated) {
            textRenderer.render(text, tex)
            createVao()
        }
        return if (rotation == HORIZONTAL) tex.height else tex.width
    }


    fun drawNoShaderBind(rot: Float) {
        if (vao.isEmpty) createVao()
        if (!tex.isAllocated) {
            textRenderer.render(text, tex)
            createVao()
        }
        tex.bind()
        GL.pushMatrix()
        GL.translate(centre)
        // The rotation is skipped when the angles cancel, for example VERTICAL at -90 combined
        // with a rot of 90.
        if (rotation+rot != 0f)    GL.rotate(rotation+rot)
        vao.draw()
        GL.popMatrix()
        tex.unbind()
    }


    fun draw(rot: Float) {
        if (!tex.isAllocated) {
            textRenderer.render(text, tex)
            createVao()
        }
        GL.texShader.bind()
        GL.texShader.uniform("tex", 0)
        drawNoShaderBind(rot)
        GL.texShader.unbind()
    }


    fun createVao() {
        val width = tex.width.toFloat()
        val height = tex.height.toFloat()
        vao.clear()
        // Offsetting by half the texture size centres the quad, so the translation to centre
        // places the middle of the text there.
        vao.addRect(Rectf(-width/2f, -height/2f, width, height), true)
    }


    companion object {
        const val HORIZONTAL = 0f
        var VERTICAL = -90f
            private set
        val textRenderer = TextRenderer()
    }
}
