/*
 * A GLSurfaceView renderer that draws four PTRCircle shapes in a pixel-space orthographic
 * projection. The circles are built in onSurfaceCreated and the projection is rebuilt in
 * onSurfaceChanged. Each onDrawFrame clears the surface, pulls render info from the listener and
 * converts the normalised dot position to pixels. It then draws the accuracy circle, heading cone,
 * white border and dot, back to front, with alpha blending. The model, projection and mvp arrays
 * are reused by every draw call, so drawing has to stay on the one GL thread.
 */
package com.brabevel.core.map.views.bluedot

import android.content.res.Resources
import android.opengl.GLES30.GL_BLEND
import android.opengl.GLES30.GL_COLOR_BUFFER_BIT
import android.opengl.GLES30.GL_ONE_MINUS_SRC_ALPHA
import android.opengl.GLES30.GL_SRC_ALPHA
import android.opengl.GLES30.glBlendFunc
import android.opengl.GLES30.glClear
import android.opengl.GLES30.glClearColor
import android.opengl.GLES30.glEnable
import android.opengl.GLES30.glViewport
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.brabevel.core.map.models.PTRBlueDotRendererListener
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.max

/**
 * Draws the user's blue dot over the map: the accuracy circle, the heading cone and the dot. Each
 * frame it asks its listener what to draw; positions come as fractions of the map size, radii in
 * pixels and angles in radians.
 */
class PTRBlueDotRenderer : GLSurfaceView.Renderer {

    private var listener: PTRBlueDotRendererListener? = null

    private var accuracyCircle: PTRCircle? = null
    private var headingCone: PTRCircle? = null
    private var dotBorder: PTRCircle? = null
    private var dot: PTRCircle? = null

    /**
     * Surface size in pixels; zero until onSurfaceChanged runs.
     */
    private var width = 0f
    private var height = 0f
    private val projection = FloatArray(16)
    private val model = FloatArray(16)
    private val mvp = FloatArray(16)

    /**
     * 7 dp in pixels, for example 21 px at density 3. The cone radius is five times that, 105 px.
     */
    private val dotRadius = 7f * Resources.getSystem().displayMetrics.density
    private val coneRadius = 5f * dotRadius

    fun setListener(listener: PTRBlueDotRendererListener?) {
        this.listener = listener
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // The circles link their shader programs, which needs this thread's GL context.
        val origin = floatArrayOf(0f, 0f, 0f)
        accuracyCircle = PTRCircle(origin, floatArrayOf(0.12f, 0.53f, 0.9f, 0.2f))
        headingCone = PTRCircle(origin, floatArrayOf(0.12f, 0.53f, 0.9f, 0.6f), useGradient = true)
        dotBorder = PTRCircle(origin, floatArrayOf(1f, 1f, 1f, 1f))
        dot = PTRCircle(origin, floatArrayOf(0.12f, 0.53f, 0.9f, 1f))
        // Clears to fully transparent. Standard alpha blending lets the translucent circle and
        // cone mix with what is drawn beneath them.
        glClearColor(0f, 0f, 0f, 0f)
        glEnable(GL_BLEND)
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        glViewport(0, 0, width, height)
        this.width = width.toFloat()
        this.height = height.toFloat()
        // Pixels with y pointing up, so a heading of 0 (along +y) points to the top of the screen.
        Matrix.orthoM(projection, 0, 0f, this.width, 0f, this.height, -1f, 1f)
    }

    override fun onDrawFrame(gl: GL10?) {
        glClear(GL_COLOR_BUFFER_BIT)
        // The clear happens before any early return, so a frame without info, or with the dot
        // hidden, stays empty.
        val renderInfo = listener?.onBlueDotParametersRequested() ?: return
        val info = renderInfo.componentInfo ?: return
        if (!renderInfo.shouldShowBlueDot) return

        // x 0.5 on a 1080 px wide surface gives 540.
        val x = info.blueDotScreenPosition.x * width
        // Screen fractions grow downward but the projection's y grows upward, so y is flipped:
        // 0.25 on a 1000 px tall surface gives 750.
        val y = (1f - info.blueDotScreenPosition.y) * height
        val fullCircle = (2 * PI).toFloat()

        // Skipped when the circle would fit inside the dot, for example a 15 px radius against a
        // 21 px dot.
        if (renderInfo.shouldShowAccuracyCircle && info.accuracyCircleRadius > dotRadius) {
            draw(accuracyCircle, x, y, info.accuracyCircleRadius, 0f, fullCircle)
        }
        if (renderInfo.shouldShowHeadingArrow) {
            // The cone fades from the dot outwards over the unit circle; it is at least 30° wide.
            val width = max(info.headingAccuracy, Math.toRadians(30.0).toFloat())
            draw(headingCone, x, y, coneRadius, info.heading, width, gradientRadius = 1f)
        }
        // The border is 1.3 times the dot radius and is drawn before the dot, so only a white ring
        // stays visible around it.
        draw(dotBorder, x, y, dotRadius * 1.3f, 0f, fullCircle)
        draw(dot, x, y, dotRadius, 0f, fullCircle)
    }

    private fun draw(
        circle: PTRCircle?,
        x: Float,
        y: Float,
        radius: Float,
        heading: Float,
        wedge: Float,
        gradientRadius: Float = radius
    ) {
        // Circles are null before onSurfaceCreated, and the draw is then skipped.
        circle ?: return
        Matrix.setIdentityM(model, 0)
        Matrix.translateM(model, 0, x, y, 0f)
        // Scaling by radius makes the unit circle span radius pixels around (x, y).
        Matrix.scaleM(model, 0, radius, radius, 1f)
        // mvp = projection × model, so the translate and scale apply before projection to clip
        // space.
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0)
        circle.draw(mvp, gradientRadius, heading, wedge)
    }
}
