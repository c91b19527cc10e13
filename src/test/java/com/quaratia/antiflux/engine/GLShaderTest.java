package com.quaratia.antiflux.engine;

import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLShaderTest
{
    static final float EPS = 1e-4f;

    // it^T * m must be the identity when it is the inverse-transpose of m
    static void assertInverseTranspose(GLMatrix it, GLMatrix m)
    {
        float[] t = new float[16];
        float[] product = new float[16];
        Matrix.transposeM(t, 0, it.m, 0);
        Matrix.multiplyMM(product, 0, t, 0, m.m, 0);
        for (int i = 0; i < 16; i++) {
            assertEquals("element " + i, (i % 5 == 0) ? 1 : 0, product[i], EPS);
        }
    }

    static void assertClip(float[] expected, GLMatrix m, float x, float y, float z)
    {
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, m.m, 0, new float[] { x, y, z, 1 }, 0);
        assertEquals(expected[0], clip[0], EPS);
        assertEquals(expected[1], clip[1], EPS);
        assertEquals(expected[3], clip[3], EPS);
    }

    @Test
    public void globalSemanticsGiveTheMatricesOfCameraAndWorld()
    {
        // camera as GameMain sets it: sized, clamped to a 100 x 100 map, looking at (20, 10)
        GLShader.ShaderGlobalSemantics sem = new GLShader.ShaderGlobalSemantics();
        GLCamera camera = new GLCamera();
        camera.resize(800, 480);
        camera.clampViewport(0, 0, 100, 100);
        camera.setTarget(new GLVector(20, 10, 0));
        camera.update(sem);

        // world: scale x by 2, turn 90 degrees about z, move to (20, 10)
        GLMatrix.GLMatrixStack stack = new GLMatrix.GLMatrixStack();
        stack.pushMatrix();
        stack.translate(20, 10, 0);
        stack.rotate(90, 0, 0, 1);
        stack.scale(2, 1, 1);
        stack.commit(sem);

        GLMatrix worldViewProj = new GLMatrix(), worldInvTrans = new GLMatrix();
        GLMatrix viewProj = new GLMatrix(), normal = new GLMatrix();
        new GLShader().cacheGlobalSemantics(sem, worldViewProj, worldInvTrans, viewProj, normal);

        // (0.5, -1, 0) -> scaled (1, -1) -> turned (1, 1) -> world (21, 11, 0), which is (1, 1)
        // off the camera's axis at 17.25 units: clip = (f / aspect, f, _, 17.25)
        float f = (float) (1 / Math.tan(Math.toRadians(20)));
        float[] expected = { f / (800f / 480f), f, 0, 17.25f };
        assertClip(expected, worldViewProj, 0.5f, -1, 0);
        assertClip(expected, viewProj, 21, 11, 0);

        assertInverseTranspose(worldInvTrans, sem.matWorld);
        assertInverseTranspose(normal, GLMatrix.multiply(sem.matView, sem.matWorld));
    }
}
