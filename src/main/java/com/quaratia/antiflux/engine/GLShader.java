package com.quaratia.antiflux.engine;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A GL program built from one asset file that holds both stages.
 *
 * File convention (fixed; .ci/check-shaders compiles the files the same way): the text is compiled
 * twice, once with "#define VERTEX\n" put before it for the vertex stage and once with
 * "#define FRAGMENT\nprecision mediump float;\n" put before it for the fragment stage. A file
 * therefore does not start with #version (GLSL ES 1.00 is the default) and keeps each stage's body
 * in an #ifdef VERTEX or #ifdef FRAGMENT block. A uniform used by both stages needs the same
 * precision in both, so give it an explicit one.
 *
 * Attributes are bound to the slots of GLVertexBuffer before linking. The global semantics are the
 * mat4 uniforms matWorldViewProj, matWorldInvTrans, matViewProj, matNormal and the vec4 cameraPos.
 * setVector always uploads a vec4, setFloat a float, setTexture a sampler2D and setMatrix a mat4,
 * so declare uniforms with those types. A uniform the program lacks has location -1, which GL
 * ignores.
 *
 * The constructor makes no GL call, since shaders are created in field and static initialisers
 * before a context exists.
 */
public class GLShader {

    private static final String VERTEX_PREFIX = "#define VERTEX\n";
    private static final String FRAGMENT_PREFIX = "#define FRAGMENT\nprecision mediump float;\n";

    /**
     * Matrix uniform locations, cached by load; -1 when absent or not loaded.
     */
    public int uMatWorldViewProj = -1;
    public int uMatWorldInvTrans = -1;
    public int uMatViewProj = -1;
    public int uMatNormal = -1;

    private int uCameraPos = -1;

    private int program = 0;

    /**
     * Next texture unit for setTexture; apply() starts again at unit 0.
     */
    private int textureUnit = 0;

    /**
     * Attribute names by slot, recorded through setAttribute and bound in load before linking.
     */
    private String[] attributes = new String[GLVertexBuffer.VERTEX_NUM_ATTR];

    private Hashtable<String, Integer> uniforms = new Hashtable<String, Integer>();

    // temporaries of setGlobalSemantics and cacheGlobalSemantics
    private GLMatrix matWorldViewProj = new GLMatrix();
    private GLMatrix matWorldInvTrans = new GLMatrix();
    private GLMatrix matViewProj = new GLMatrix();
    private GLMatrix matNormal = new GLMatrix();
    private GLMatrix matTemp = new GLMatrix();

    /**
     * The per-frame values that every draw shares. GLCamera.update writes the projection, view and
     * camera position; GLMatrixStack.commit writes the world matrix.
     */
    public static class ShaderGlobalSemantics {
        public GLMatrix matWorld = new GLMatrix();
        public GLMatrix matView = new GLMatrix();
        public GLMatrix matProj = new GLMatrix();
        public GLVector cameraPos = new GLVector();
    }

    /**
     * Load, compile and link both stages from one asset file (see the class comment). A missing
     * file or a compile or link error is logged and fails an assertion.
     * @param context android context
     * @param path file path in the assets
     */
    public void load(Context context, String path) {
        releaseProgram();

        String source;
        try {
            source = GLUtil.readFile(context, path);
        } catch (IOException e) {
            GLUtil.derr("GLShader: cannot read " + path + ": " + e);
            GLUtil._panic("GLShader.load " + path);
            return;
        }

        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_PREFIX + source, path);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_PREFIX + source, path);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);

        GLVertexBuffer.setShaderAttribs(this);
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] != null) {
                GLES20.glBindAttribLocation(program, i, attributes[i]);
            }
        }

        GLES20.glLinkProgram(program);

        // The program keeps the shader objects alive; they go with it in releaseProgram.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            GLUtil.derr("GLShader: link failed " + path + "\n" + GLES20.glGetProgramInfoLog(program));
            GLUtil._panic("GLShader.load " + path);
        }

        uMatWorldViewProj = getUniform("matWorldViewProj");
        uMatWorldInvTrans = getUniform("matWorldInvTrans");
        uMatViewProj = getUniform("matViewProj");
        uMatNormal = getUniform("matNormal");
        uCameraPos = getUniform("cameraPos");

        GLUtil.checkError("GLShader.load " + path);
    }

    private static int compile(int type, String source, String path) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String stage = (type == GLES20.GL_VERTEX_SHADER) ? "vertex" : "fragment";
            GLUtil.derr("GLShader: " + stage + " stage of " + path + " failed\n" + GLES20.glGetShaderInfoLog(shader));
            GLUtil._panic("GLShader.load " + path);
        }
        return shader;
    }

    /**
     * Delete the program. Safe to call again or on a shader that never loaded.
     */
    public void releaseProgram() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        uniforms.clear();
        uMatWorldViewProj = -1;
        uMatWorldInvTrans = -1;
        uMatViewProj = -1;
        uMatNormal = -1;
        uCameraPos = -1;
    }

    public void resetAttributes() {
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = null;
        }
    }

    public void setAttribute(int slot, String name) {
        attributes[slot] = name;
    }

    /**
     * Make the program current. Textures set afterwards start again at unit 0.
     */
    public void apply() {
        GLES20.glUseProgram(program);
        textureUnit = 0;
    }

    /**
     * Location of a uniform, -1 if the program lacks it. Does not need apply().
     */
    public int getUniform(String name) {
        if (program == 0) return -1;

        Integer location = uniforms.get(name);
        if (location == null) {
            location = GLES20.glGetUniformLocation(program, name);
            uniforms.put(name, location);
        }
        return location;
    }

    public void setFloat(int location, float f) {
        GLES20.glUniform1f(location, f);
    }

    public void setFloat(String name, float f) {
        setFloat(getUniform(name), f);
    }

    public void setVector(int location, float x, float y, float z, float w) {
        GLES20.glUniform4f(location, x, y, z, w);
    }

    public void setVector(String name, float x, float y, float z, float w) {
        setVector(getUniform(name), x, y, z, w);
    }

    /**
     * Uploads a vec4 with w = 1, as GLVector.floatArray4 gives, because some uniforms are also set
     * with four floats.
     */
    public void setVector(int location, GLVector v) {
        setVector(location, v.x, v.y, v.z, 1.0f);
    }

    public void setVector(String name, GLVector v) {
        setVector(getUniform(name), v);
    }

    /**
     * Binds the texture to a unit of its own, so several samplers can be set between apply() and
     * the draw. A null texture binds 0, which samples black (0,0,0,1).
     */
    public void setTexture(int location, GLTexture tex) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, (tex != null) ? tex.textureID : 0);
        GLES20.glUniform1i(location, textureUnit);
        textureUnit++;
    }

    public void setTexture(String name, GLTexture tex) {
        setTexture(getUniform(name), tex);
    }

    /**
     * GLMatrix is column-major like GL, so no transpose.
     */
    public void setMatrix(int location, GLMatrix m) {
        GLES20.glUniformMatrix4fv(location, 1, false, m.m, 0);
    }

    /**
     * Computes, without GL calls: world-view-projection = proj * view * world, the world
     * inverse-transpose (for world-space normals), view-projection = proj * view, and the normal
     * matrix = inverse-transpose of view * world (for eye-space normals). The outputs must differ
     * from the inputs.
     */
    public void cacheGlobalSemantics(ShaderGlobalSemantics sem, GLMatrix outWorldViewProj,
                                     GLMatrix outWorldInvTrans, GLMatrix outViewProj, GLMatrix outNormal) {
        GLMatrix.multiply3(outWorldViewProj, matTemp, sem.matProj, sem.matView, sem.matWorld);
        sem.matWorld.inverseTranspose(outWorldInvTrans);
        GLMatrix.multiply(outViewProj, sem.matProj, sem.matView);
        GLMatrix.multiply(matTemp, sem.matView, sem.matWorld);
        matTemp.inverseTranspose(outNormal);
    }

    /**
     * Uploads the four matrices and then the other values. Call after apply().
     */
    public void setGlobalSemantics(ShaderGlobalSemantics sem) {
        cacheGlobalSemantics(sem, matWorldViewProj, matWorldInvTrans, matViewProj, matNormal);
        setMatrix(uMatWorldViewProj, matWorldViewProj);
        setMatrix(uMatWorldInvTrans, matWorldInvTrans);
        setMatrix(uMatViewProj, matViewProj);
        setMatrix(uMatNormal, matNormal);
        setGlobalSemanticsMinimal(sem);
    }

    /**
     * Uploads only the values that are not matrices (cameraPos); GameMap uploads its own cached
     * matrices.
     */
    public void setGlobalSemanticsMinimal(ShaderGlobalSemantics sem) {
        setVector(uCameraPos, sem.cameraPos);
    }
}
