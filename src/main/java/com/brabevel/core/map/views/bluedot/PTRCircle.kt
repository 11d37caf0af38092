/*
 * Draws a filled circle, or a wedge of it, with OpenGL ES. The constructor builds a triangle fan
 * from a center vertex and rim points one unit away, copies it into a direct buffer and links the
 * shaders through linkProgram. Each draw call binds that program, looks up attribute and uniform
 * locations, uploads heading, half-angle, radius, gradient flag, color and matrix, then draws the
 * fan. The fragment shader colors only fragments whose direction lies within the half-angle of the
 * heading, and writes transparent black elsewhere. Both construction and draw need a GL context
 * current on the calling thread.
 */
package com.brabevel.core.map.views.bluedot

import android.opengl.GLES30.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

class PTRCircle constructor(
    private val center: FloatArray,
    private val color: FloatArray,
    private val useGradient: Boolean = false
)
    : PTRRenderObject() {

    /**
     * Vertex count for the fan: index 0 is the center and indices 1..363 are rim points.
     */
    private val circleVertices = 364
    /**
     * Three floats (x, y, z) per vertex, the layout that glVertexAttribPointer is told to expect
     * in draw.
     */
    private val vertices = FloatArray(circleVertices * 3)

    private val vertexShader = """precision mediump float;
            
attribute vec4 vPosition;
varying vec4 vertexPosition;
uniform mat4 uMVPMatrix;
uniform float radius;

void main() {   
    vertexPosition = vPosition;
    gl_Position = uMVPMatrix * vertexPosition;
}
"""

    private val fragmentShader = """precision mediump float;
            
varying vec4 vertexPosition;

uniform float radius;
uniform vec4 vColor;
uniform vec3 headingVector;
uniform float degreesToDisplay;
uniform int useGradient;
           
void main() {                 
    float angle = dot(normalize(vec3(vertexPosition.x, vertexPosition.y, 0)), normalize(headingVector));
    if (acos(angle) <= degreesToDisplay) {
        gl_FragColor = vColor * (useGradient == 0 ? 1.0 : ((radius - length(vec3(vertexPosition.x, vertexPosition.y, vertexPosition.z))) / radius));
    } else {
        gl_FragColor = vec4(0, 0, 0, 0);
    }        
}"""

    /**
     * Direct buffer in native byte order holding the vertices, which glVertexAttribPointer reads
     * at draw time.
     */
    private val vertexBuffer: FloatBuffer

    private var program = 0

    private var positionHandle: Int = 0
    private var colorHandle: Int = 0
    private var headingHandle: Int = 0
    private var radiusHandle: Int = 0
    private var degreesHandle: Int = 0
    private var useGradientHandle: Int = 0

    init {
        vertices[0] = this.center[0]
        vertices[1] = this.center[1]
        vertices[2] = this.center[2]

        // Each rim point is offset by cos and sin of theta, so the circle has unit size in model
        // space. Theta shrinks as i grows, so the rim runs clockwise.
        for (i in 1..(circleVertices-1)) {
            // Roughly one degree (in radians) per vertex
            val theta = (circleVertices - i).toFloat() * 0.017444444444444446
            vertices[i * 3 + 0] = this.center[0] + cos(theta).toFloat()
            vertices[i * 3 + 1] = this.center[1] + sin(theta).toFloat()
            vertices[i * 3 + 2] = this.center[2]
        }

        // Create buffer for floats
        val byteBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
        byteBuffer.order(ByteOrder.nativeOrder())
        val vertexBuffer = byteBuffer.asFloatBuffer()
        vertexBuffer.put(vertices)
        // Rewinds the buffer, because put leaves the position at the end and GL must read from the
        // first vertex.
        vertexBuffer.position(0)

        this.vertexBuffer = vertexBuffer

        this.program = linkProgram(vertexShader, fragmentShader)
    }

    /**
     * heading is in radians. degreesToDisplayInRadian is the full wedge width; it is halved below
     * because the shader measures the angle on each side of the heading.
     */
    fun draw(mvpMatrix: FloatArray, radius: Float, heading: Float, degreesToDisplayInRadian: Float) {
        // Use the program during rendering
        glUseProgram(this.program)

        // Get a handle to the vertex shader's position member
        this.positionHandle = glGetAttribLocation(program, "vPosition");

        // Enable a handle to the coordinates and prepare the coordinates for drawing
        glEnableVertexAttribArray(this.positionHandle);

        // Prepare the coordinates for drawing
        glVertexAttribPointer(this.positionHandle, 3, GL_FLOAT, false, 3 * 4, this.vertexBuffer);

        // Get handles to the fragment shaders member
        this.colorHandle = glGetUniformLocation(this.program, "vColor");

        // Get handles to the shaders' uniforms
        this.degreesHandle = glGetUniformLocation(this.program, "degreesToDisplay")
        this.headingHandle = glGetUniformLocation(this.program, "headingVector")
        this.radiusHandle = glGetUniformLocation(this.program, "radius")
        this.useGradientHandle = glGetUniformLocation(this.program, "useGradient")

        // Pass the heading as a unit vector
        val headingVector = floatArrayOf(
            sin(heading.toDouble()).toFloat(), cos(heading.toDouble()).toFloat(), 0f
        )
        // The heading is measured clockwise from +y: 0 gives (0,1,0) and π/2 gives (1,0,0).
        glUniform3fv(this.headingHandle, 1, headingVector, 0)

        // A negative radius raises the half-angle to at least 15°. For example, a 10° request
        // gives 5°, which is lifted to 15°, so the wedge is 30° wide.
        val degreesToDisplayValue = if (radius < 0) Math.max(degreesToDisplayInRadian / 2, Math.toRadians(15.0).toFloat()) else degreesToDisplayInRadian / 2
        glUniform1f(this.degreesHandle, degreesToDisplayValue)

        // radius only scales the gradient in the shader. At radius 0.5, a fragment 0.25 from the
        // origin gets half the color.
        val radiusValue = if (radius < 0) 0.5f else radius
        glUniform1f(this.radiusHandle, radiusValue)

        glUniform1i(this.useGradientHandle, if (this.useGradient) 1 else 0)

        // Set color for drawing the circle
        glUniform4fv(this.colorHandle, 1, this.color, 0);

        // Get handle to shape's transformation matrix
        val uMVPMatrixHandle = glGetUniformLocation(this.program, "uMVPMatrix");
        glUniformMatrix4fv(uMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // Draw the circle as a triangle fan
        glDrawArrays(GL_TRIANGLE_FAN, 0, this.circleVertices);

        // Disable vertex array
        glDisableVertexAttribArray(this.positionHandle);
    }
}
