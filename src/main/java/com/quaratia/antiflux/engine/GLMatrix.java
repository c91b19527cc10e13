/*
 * Holds a 4x4 float matrix for OpenGL and runs most of its operations through
 * android.opengl.Matrix, which works on the array in place. The static multiply overloads combine
 * matrices, either into new objects or into caller-supplied ones so that no allocation occurs.
 * inverseTranspose derives a normal matrix by cofactors, and asFloatArray3x3 extracts the
 * upper-left 3x3 block. The nested GLMatrixStack keeps a fixed pool of matrices, transforms the
 * top entry in place and copies it into a shader's world matrix on commit().
 */
package com.quaratia.antiflux.engine;

import android.annotation.TargetApi;
import android.opengl.Matrix;
import android.util.Log;

public class GLMatrix {

  /**
   * Sixteen floats in the column-major order used by android.opengl.Matrix, so elements 12 to 14
   * hold the translation.
   */
  public float m[] = new float[16];

  public GLMatrix() {
    identity();
  }

  public GLMatrix(GLMatrix m) {
    copy(m);
  }

  public void identity() {
    Matrix.setIdentityM(this.m, 0);
  }

  /**
   * Copies the upper-left 3x3 block in the same column-major order, fmv[c*3+r] = m[c*4+r]; for
   * example fmv[5] comes from m[6]. Translation and the fourth row are dropped.
   */
  public float[] asFloatArray3x3() {
    float[] fmv = new float[9];

    fmv[0] = m[0];
    fmv[3] = m[4];
    fmv[6] = m[8];

    fmv[1] = m[1];
    fmv[4] = m[5];
    fmv[7] = m[9];

    fmv[2] = m[2];
    fmv[5] = m[6];
    fmv[8] = m[10];

    return fmv;
  }

  /**
   * Index is i*4+j, so with column-major storage i selects the column and j the row; set(3, 0, x)
   * writes m[12], the x translation. The assert checks only the upper bound.
   */
  public void set(int i, int j, float f) {
    GLUtil._assert(i*4+j < 16);
    m[i*4+j] = f;
  }

  public float get(int i, int j) {
    GLUtil._assert(i*4+j < 16);
    return m[i*4+j];
  }

  public void copy(GLMatrix m) {
    for(int i = 0; i < 16; i++) {
      this.m[i] = m.m[i];
    }
  }

  /**
   * Replaces the whole matrix instead of multiplying into it.
   */
  public void lookAt(GLVector eye, GLVector center, GLVector up) {
    Matrix.setLookAtM(m, 0, eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);
  }

  /**
   * translate, scale and rotate multiply the existing matrix on the right in place, so a later
   * call takes effect on vectors before an earlier one.
   */
  public void translate(float x, float y, float z) {
    Matrix.translateM(m, 0, x, y, z);
  }

  public void scale(float x, float y, float z) {
    Matrix.scaleM(m, 0, x, y, z);
  }

  /**
   * The angle is in degrees, as android.opengl.Matrix.rotateM expects.
   */
  public void rotate(float a, float x, float y, float z) {
    Matrix.rotateM(m, 0, a, x, y, z);
  }

  /**
   * Rotates about a normalised copy of axis, so the axis length has no effect on the angle.
   */
  public void rotate(float a, GLVector axis) {
    GLVector nAxis = GLVector.normalize(axis);
    rotate(a, nAxis.x, nAxis.y, nAxis.z);
  }

  /**
   * Overwrites the matrix; fovy is in degrees, and perspectiveM first appears at API level 14.
   */
  @TargetApi(14)
  public void perspective(float fovy, float aspect, float zNear, float zFar) {
    Matrix.perspectiveM(m, 0, fovy, aspect, zNear, zFar);
  }

  public static GLVector multiply(GLMatrix mat, GLVector vec) {
    float[] resultVector = new float[4];
    Matrix.multiplyMV(resultVector, 0, mat.m, 0, vec.floatArray4(), 0);
    return new GLVector(resultVector);
  }

  /**
   * Returns mat1 * mat2 in a new matrix, so mat2 is applied to a vector first.
   */
  public static GLMatrix multiply(GLMatrix mat1, GLMatrix mat2) {
    GLMatrix retMx = new GLMatrix();
    Matrix.multiplyMM(retMx.m, 0, mat1.m, 0, mat2.m, 0);
    return retMx;
  }

  /**
   * Writes into out without allocating; out should be a matrix other than mat1 and mat2, as
   * multiplyMM requires of its result.
   */
  public static void multiply(GLMatrix out, GLMatrix mat1, GLMatrix mat2) {
    Matrix.multiplyMM(out.m, 0, mat1.m, 0, mat2.m, 0);
  }

  /**
   * Computes (mat1 * mat2) * mat3, allocating a matrix for the intermediate product.
   */
  public static void multiply3(GLMatrix out, GLMatrix mat1, GLMatrix mat2, GLMatrix mat3) {
    GLMatrix m1m2 = GLMatrix.multiply(mat1, mat2);
    Matrix.multiplyMM(out.m, 0, m1m2.m, 0, mat3.m, 0);
  }

  /**
   * Stores the intermediate product in temp, whose old contents are lost, to avoid allocating;
   * temp must differ from out and from the inputs.
   */
  public static void multiply3(GLMatrix out, GLMatrix temp, GLMatrix mat1, GLMatrix mat2, GLMatrix mat3) {
    GLMatrix.multiply(temp, mat1, mat2);
    Matrix.multiplyMM(out.m, 0, temp.m, 0, mat3.m, 0);
  }

  /**
   * There is no zero check; q of 0 turns every element infinite or NaN.
   */
  public void divide(float q) {
    for(int i = 0; i < 16; i++) {
      m[i] /= q;
    }
  }

  // Writes the cofactors of this matrix divided by its determinant into inverse
  public void inverseTranspose(GLMatrix inverse) {
    // Each subfactor is a 2x2 determinant taken from two columns of the matrix.
    float     SubFactor00 = m[10] * m[15] - m[14] * m[11];
    float     SubFactor01 = m[9] * m[15] - m[13] * m[11];
    float     SubFactor02 = m[9] * m[14] - m[13] * m[10];
    float     SubFactor03 = m[8] * m[15] - m[12] * m[11];
    float     SubFactor04 = m[8] * m[14] - m[12] * m[10];
    float     SubFactor05 = m[8] * m[13] - m[12] * m[9];
    float     SubFactor06 = m[6] * m[15] - m[14] * m[7];
    float     SubFactor07 = m[5] * m[15] - m[13] * m[7];
    float     SubFactor08 = m[5] * m[14] - m[13] * m[6];
    float     SubFactor09 = m[4] * m[15] - m[12] * m[7];
    float     SubFactor10 = m[4] * m[14] - m[12] * m[6];
    float     SubFactor11 = m[5] * m[15] - m[13] * m[7];
    float     SubFactor12 = m[4] * m[13] - m[12] * m[5];
    float     SubFactor13 = m[6] * m[11] - m[10] * m[7];
    float     SubFactor14 = m[5] * m[11] - m[9] * m[7];
    float     SubFactor15 = m[5] * m[10] - m[9] * m[6];
    float     SubFactor16 = m[4] * m[11] - m[8] * m[7];
    float     SubFactor17 = m[4] * m[10] - m[8] * m[6];
    float     SubFactor18 = m[4] * m[9] - m[8] * m[5];

    // Each element is a cofactor built from three subfactors; the alternating signs follow the
    // checkerboard sign pattern of cofactors.
    inverse.set(0, 0,  m[5] * SubFactor00 - m[6] * SubFactor01 + m[7] * SubFactor02);
    inverse.set(0, 1, -(m[4] * SubFactor00 - m[6] * SubFactor03 + m[7] * SubFactor04));
    inverse.set(0, 2,  m[4] * SubFactor01 - m[5] * SubFactor03 + m[7] * SubFactor05);
    inverse.set(0, 3, -(m[4] * SubFactor02 - m[5] * SubFactor04 + m[6] * SubFactor05));

    inverse.set(1, 0, -(m[1] * SubFactor00 - m[2] * SubFactor01 + m[3] * SubFactor02));
    inverse.set(1, 1,  m[0] * SubFactor00 - m[2] * SubFactor03 + m[3] * SubFactor04);
    inverse.set(1, 2, -(m[0] * SubFactor01 - m[1] * SubFactor03 + m[3] * SubFactor05));
    inverse.set(1, 3,  m[0] * SubFactor02 - m[1] * SubFactor04 + m[2] * SubFactor05);

    inverse.set(2, 0,  m[1] * SubFactor06 - m[2] * SubFactor07 + m[3] * SubFactor08);
    inverse.set(2, 1, -(m[0] * SubFactor06 - m[2] * SubFactor09 + m[3] * SubFactor10));
    inverse.set(2, 2,  m[0] * SubFactor11 - m[1] * SubFactor09 + m[3] * SubFactor12);
    inverse.set(2, 3, -(m[0] * SubFactor08 - m[1] * SubFactor10 + m[2] * SubFactor12));

    inverse.set(3, 0, -(m[1] * SubFactor13 - m[2] * SubFactor14 + m[3] * SubFactor15));
    inverse.set(3, 1,  m[0] * SubFactor13 - m[2] * SubFactor16 + m[3] * SubFactor17);
    inverse.set(3, 2, -(m[0] * SubFactor14 - m[1] * SubFactor16 + m[3] * SubFactor18));
    inverse.set(3, 3,  m[0] * SubFactor15 - m[1] * SubFactor17 + m[2] * SubFactor18);

    // Determinant by expanding along the first column; the identity gives determinant 1. A singular
    // matrix leaves every element infinite or NaN.
    float determinant = m[0] * inverse.m[0] + m[1] * inverse.m[1] + m[2] * inverse.m[2] + m[3] * inverse.m[3];
    inverse.divide(determinant);
  }

  public GLMatrix inverseTranspose() {
    GLMatrix inverse = new GLMatrix();
    inverseTranspose(inverse);
    return inverse;
  }

  /**
   * Each printed line holds the four values at a fixed i, which is one column of the stored
   * matrix, printed with one decimal place.
   */
  public void print(String msg) {
    String outs = "GLMatrix Debug Print :: " + msg + "\n";
    for(int i = 0; i < 4; i++) {
      for(int j = 0; j < 4; j++) {
        outs += String.format("%.1f ", this.get(i, j));
      }
      outs += "\n";
    }
    Log.d("Aflix", outs);
  }

  /**
   * Keeps 64 preallocated matrices, so push and pop copy values and never allocate.
   */
  public static class GLMatrixStack {
    public static final int STACK_MAX_DEPTH = 64;
    GLMatrix[] stack = null;
    int stackTop = 0;

    public GLMatrixStack() {
      stack = new GLMatrix[STACK_MAX_DEPTH];
      for(int i = 0; i < STACK_MAX_DEPTH; i++) {
        stack[i] = new GLMatrix();
      }
    }

    public void pushMatrix(GLMatrix m) {
      // The assert permits at most 63 entries.
      GLUtil._assert(stackTop + 1 < STACK_MAX_DEPTH);
      stack[stackTop].copy(m);
      stackTop++;
    }

    public void pushMatrix() {
      GLUtil._assert(stackTop + 1 < STACK_MAX_DEPTH);
      stack[stackTop].copy(top());
      stackTop++;
    }

    /**
     * The returned matrix is the stack's own slot, which the next push overwrites, so copy it if
     * it must persist.
     */
    public GLMatrix popMatrix() {
      GLUtil._assert(stackTop > 0);
      stackTop--;
      if(stackTop < 0) stackTop = 0;
      return stack[stackTop];
    }

    public GLMatrix top() {
      // With nothing pushed, each call returns a new identity matrix, so transforms applied
      // through it on an empty stack are not kept.
      return (stackTop <= 0) ? new GLMatrix() : stack[stackTop-1];
    }

    public void translate(float x, float y, float z) {
      top().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
      top().scale(x, y, z);
    }

    public void rotate(float a, float x, float y, float z) {
      top().rotate(a, x, y, z);
    }

    public void rotate(float a, GLVector axis) {
      top().rotate(a, axis);
    }

    public void commit(GLShader.ShaderGlobalSemantics shaderSem) {
      // Copies the value, so later changes to the stack do not reach the shader until commit() is
      // called again.
      shaderSem.matWorld.copy(top());
    }
  }
}
