/*
 * Shared base for render objects such as PTRCircle, offering 3-vector helpers and compilation of
 * shader sources into a linked GL program.
 */
package com.brabevel.core.map.views.bluedot

import android.opengl.GLES30.*

abstract class PTRRenderObject {
    // Right-handed cross product of two 3-vectors: (1,0,0) × (0,1,0) gives (0,0,1).
    fun crossProduct(vectorA: FloatArray, vectorB: FloatArray) : FloatArray {
        val crossProduct = floatArrayOf(0f, 0f, 0f);
        crossProduct[0] = vectorA[1] * vectorB[2] - vectorA[2] * vectorB[1];
        crossProduct[1] = vectorA[2] * vectorB[0] - vectorA[0] * vectorB[2];
        crossProduct[2] = vectorA[0] * vectorB[1] - vectorA[1] * vectorB[0];

        return crossProduct
    }

    // Subtracts second from first component by component. Only the first three components are
    // read, so shorter arrays throw.
    fun subtractPoints(first: FloatArray, second: FloatArray): FloatArray {
        return floatArrayOf(first[0] - second[0], first[1] - second[1], first[2] - second[2])
    }

    // Compiles both shader sources, attaches them to a new program and links it, then returns the
    // program handle. A GL context must be current when this is called.
    fun linkProgram(vertexShaderCode: String, fragmentShaderCode: String) : Int {
        // prepare shaders and OpenGL program
        val vertexShader = glCreateShader(GL_VERTEX_SHADER);
        glShaderSource(vertexShader, vertexShaderCode);
        glCompileShader(vertexShader);

        val fragmentShader = glCreateShader(GL_FRAGMENT_SHADER);
        glShaderSource(fragmentShader, fragmentShaderCode);
        glCompileShader(fragmentShader);

        val program = glCreateProgram();             // create empty OpenGL Program
        glAttachShader(program, vertexShader);       // add the vertex shader to program
        glAttachShader(program, fragmentShader);     // add the fragment shader to program
        glLinkProgram(program);                      // creates OpenGL program executables

        return program;
    }
}
