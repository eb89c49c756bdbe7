/*
 * Holds the drawing state that every GL helper reads: the surface size, a clock, a 2D model matrix
 * with a push/pop stack, the current colour and the bound shader. A draw binds a shader, sets
 * colour and transforms, then calls Vao.draw, whose applyUniforms joins a pixel projection to the
 * matrix and uploads it with the colour to the bound program. The three shaders share one vertex
 * shader and differ only in what multiplies the colour. The context counter lets shaders, textures
 * and vertex arrays notice that the GL context has changed and remake their objects the next time
 * they are used.
 */
package com.zenvotor.postbox.visualiser.gl

import android.opengl.GLES30
import android.opengl.Matrix
import android.os.SystemClock
import glm_.vec2.Vec2

/**
 * Shared GL state: screen size, animation clock, matrix stack, colour and shaders.
 */
object GL {
    /**
     * Set by GLRenderer.onSurfaceChanged and used as the projection's right and bottom edges; 0
     * until the surface is first sized.
     */
    var width = 0
    var height = 0
    private val startMillis = SystemClock.uptimeMillis()
    /** Seconds since the first use of GL, on SystemClock.uptimeMillis. */
    val currTime get() = (SystemClock.uptimeMillis() - startMillis) / 1000f
    /**
     * translateM and rotateM multiply this matrix in place on the right, so each later call works
     * in the coordinates left by the earlier ones.
     */
    private var matrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    /**
     * Saved copies of the matrix; each popMatrix must follow a pushMatrix, because on an empty
     * stack removeAt(-1) throws.
     */
    private val stack = ArrayList<FloatArray>()
    private val colour = floatArrayOf(1f, 1f, 1f, 1f)
    /**
     * Set by Shader.bind and cleared by unbind; applyUniforms does nothing while it is null.
     */
    private var bound: Shader? = null

    fun pushMatrix() {
        // A copy, so later translate and rotate calls cannot change the saved state.
        stack.add(matrix.copyOf())
    }

    fun popMatrix() {
        matrix = stack.removeAt(stack.size - 1)
    }

    fun translate(x: Float, y: Float) = Matrix.translateM(matrix, 0, x, y, 0f)
    fun translate(v: Vec2) = translate(v.x, v.y)
    /**
     * Rotates about the z axis. Because the projection points y down, positive degrees turn
     * clockwise on screen.
     */
    fun rotate(degrees: Float) = Matrix.rotateM(matrix, 0, degrees, 0f, 0f, 1f)

    fun setColor(r: Float, g: Float, b: Float, a: Float) {
        // Takes effect only at the next applyUniforms, that is, the next Vao.draw.
        colour[0] = r; colour[1] = g; colour[2] = b; colour[3] = a
    }

    fun enableAlphaBlending() = enableAlphaBlending(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)

    fun enableAlphaBlending(src: Int, dst: Int) {
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(src, dst)
    }

    /**
     * Attribute locations 0, 1 and 2 match the locations that Vao.attribute fills.
     */
    private const val VS = "#version 300 es\nlayout(location=0) in vec2 pos;layout(location=1) in vec2 uv;" +
        "layout(location=2) in vec4 col;uniform mat4 mvp;out vec2 vUv;out vec4 vCol;" +
        "void main(){vUv=uv;vCol=col;gl_Position=mvp*vec4(pos,0.0,1.0);}"
    /**
     * Ends inside an open expression; each Shader adds the factor and the closing brace.
     */
    private const val FS = "#version 300 es\nprecision mediump float;uniform vec4 color;uniform sampler2D tex;" +
        "in vec2 vUv;in vec4 vCol;out vec4 o;void main(){o=color*"

    val colorShader = Shader(FS + "vCol;}")
    /**
     * Uses only the texture's alpha, so the texture gives coverage and the colour uniform tints
     * it, as with TextRenderer's white text.
     */
    val texShader = Shader(FS + "texture(tex,vUv).a;}")
    val nothingShader = Shader(FS + "1.0;}")

    /** Counts GL contexts: shaders, buffers and textures made in an older one are made again. */
    var context = 0
        private set

    fun contextCreated() {
        context++
    }

    /** Uploads the projection (pixels to clip space, y down) times the matrix stack, and the colour. */
    fun applyUniforms() {
        // The uniforms are looked up in the program that was bound last, so bind must come before
        // any draw.
        val p = bound?.program ?: return
        val proj = FloatArray(16)
        val mvp = FloatArray(16)
        // Maps x 0..width and y 0..height to clip space, with y=0 at the top; for example, pixel
        // (width, height) goes to clip (1, -1), the bottom-right corner.
        Matrix.orthoM(proj, 0, 0f, width.toFloat(), height.toFloat(), 0f, -1f, 1f)
        // mvp = proj × matrix, so the matrix acts on vertices before the projection.
        Matrix.multiplyMM(mvp, 0, proj, 0, matrix, 0)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(p, "mvp"), 1, false, mvp, 0)
        GLES30.glUniform4fv(GLES30.glGetUniformLocation(p, "color"), 1, colour, 0)
    }

    class Shader(private val fragment: String) {
        var program = 0
            private set
        private var ctx = -1

        fun bind() {
            // A program made in an earlier context is no longer valid, so it is built again when
            // the counter moves on.
            if (ctx != context) {
                ctx = context
                program = GLES30.glCreateProgram()
                GLES30.glAttachShader(program, compile(GLES30.GL_VERTEX_SHADER, VS))
                GLES30.glAttachShader(program, compile(GLES30.GL_FRAGMENT_SHADER, fragment))
                GLES30.glLinkProgram(program)
            }
            GLES30.glUseProgram(program)
            bound = this
        }

        fun unbind() {
            GLES30.glUseProgram(0)
            bound = null
        }

        /**
         * glUniform acts on the program in use, so call this after bind.
         */
        fun uniform(name: String, v: Int) = GLES30.glUniform1i(GLES30.glGetUniformLocation(program, name), v)

        private fun compile(type: Int, src: String) = GLES30.glCreateShader(type).also {
            GLES30.glShaderSource(it, src)
            GLES30.glCompileShader(it)
        }
    }
}
