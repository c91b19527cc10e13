/*
 * Static helpers shared across the engine live here: a small pool of scratch vectors that init()
 * fills, a reader that turns an asset into a string, assertion and GL error checks controlled by
 * three constant flags, direct native-order buffers for passing vertex and index data to GL, a
 * matched pair of blend-state switches, and a clamped smoothstep. Because FATAL_FAILURE is true,
 * _assert, _panic and a failed checkError all end by throwing AssertionError. tempVector holds
 * only nulls until init() has run.
 */
package com.quaratia.antiflux.engine;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Shared GL and utility helpers.
 */
public class GLUtil {

	/**
	 * Size of the shared scratch pool; init() creates exactly this many vectors.
	 */
	public static final int NUM_TEMP_VECTORS = 4;
	public static GLVector[] tempVector = new GLVector[NUM_TEMP_VECTORS];
	
	public static final boolean DEBUG_BUILD = true;
	public static final boolean ASSERT_THROW = true;
	public static final boolean FATAL_FAILURE = true;
	
	/**
	 * Must run before any tempVector entry is read, since the array starts with null slots.
	 */
	public static void init()
	{
		for (int i=0; i<NUM_TEMP_VECTORS; i++)
		{
			tempVector[i] = new GLVector();
		}
	}

	/**
	 * Read as full as possible into a string for later parsing
	 * 
	 * @param context android context
	 * @param filename in asset
	 * @return file as string
	 * @throws IOException read exception
	 */
	public static String readFile(Context context, String filename) throws IOException {
		
		InputStream is = new BufferedInputStream(context.getAssets().open(filename));
		
		int size = is.available();
		
		byte[] buffer = new byte[size];
		
		is.read(buffer);
		is.close();
		
		// The bytes are decoded with the platform's default charset.
		return new String(buffer);
	}

	/**
	 * While FATAL_FAILURE is true a false test throws AssertionError; the logging branch runs only
	 * if that flag is switched off.
	 */
	public static void _assert(boolean testTrue) {
		if (!testTrue) {
			
			String msg = "ALERT ALERT ALERT Assertion Failed D:";
			
			if (FATAL_FAILURE)
			{
	            throw new AssertionError(msg);
			} else
			{
				Log.d("AntiFlux", msg);
			}
		}
	}

	/**
	 * A null message skips the log line but still fails the assertion.
	 */
	public static void _panic(String error) {
		if (error!=null)
		{
			Log.d("AntiFlux", "PANIC PANIC PANIC " + error);
		}
		_assert(false);
	}
	
	/**
	 * glGetError returns one pending flag per call, so each check reports at most one error, and
	 * only while DEBUG_BUILD is true.
	 */
	public static void checkError(String str) {
		if (DEBUG_BUILD) {
			int err = GLES20.glGetError();
			if (err != GLES20.GL_NO_ERROR) {
				Log.d("Antiflux", "-------------- OPENGL ERROR " + str + " "
						+ err + " " + GLU.gluErrorString(err));
				_assert(false);
				if (FATAL_FAILURE) {
					System.exit(-31337);
				}
			}
		}
	}
	
	public static void checkDebugError(String str) {
		if (DEBUG_BUILD) {
			checkError(str);
		}
	}
	
	/**
	 * Reads and discards one pending GL error flag, so a later checkError does not blame its own
	 * call site for it.
	 */
	public static void ignoreError()
	{
		GLES20.glGetError();
	}

	public static void dlog(String str) {
		if (DEBUG_BUILD) {
			Log.d("Antiflux", str);
		}
	}
	
	public static void derr(String str) {
		if (DEBUG_BUILD) {
			Log.e("Antiflux", str);
		}
	}
	

	/**
	 * Takes a size in bytes, not in floats: 72 bytes give room for 18 floats. GL upload calls read
	 * from direct memory in native order.
	 */
	public static FloatBuffer allocFBuffer(int bufferByteWidth) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferByteWidth);
		byteBuffer.order(ByteOrder.nativeOrder());

		byteBuffer.position(0);

		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();

		return floatBuffer;
	}
	
	public static IntBuffer allocIBuffer(int bufferByteWidth) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferByteWidth);
		byteBuffer.order(ByteOrder.nativeOrder());

		byteBuffer.position(0);

		IntBuffer intBuffer = byteBuffer.asIntBuffer();

		return intBuffer;		
	}
	
	/**
	 * Also sized in bytes: 12 bytes give room for 6 shorts.
	 */
	public static ShortBuffer allocSBuffer(int bufferByteWidth) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferByteWidth);
		byteBuffer.order(ByteOrder.nativeOrder());

		byteBuffer.position(0);

		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();

		return shortBuffer;			
	}
		
	/**
	 * Null safe string
	 * @param i String
	 * @param j String
	 * @return are equals (null safe)
	 */
	public static boolean stringEquals(String i, String j)
	{
		// Two nulls count as equal; a null compared with a string does not.
		if (i == null && j == null) return true;
		else if (i == null || j == null) return false;
		else return i.equals(j);
	}
	
	/**
	 * Basic blending
	 */
	public static void setBlendRenderState() {
		// => OpenGL state => alpha blending support
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		// With depth writes off, blended surfaces do not hide what is drawn behind them
		// afterwards.
		GLES20.glDepthMask(false);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}	
	
	/**
	 * Sets fixed values rather than restoring the state that was active before
	 * setBlendRenderState: culling on, blending off, depth writes on.
	 */
	public static void revertBlendRenderState() {
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
	}
	
	/**
	 * Hermite smoothstep
	 * @param e0 range beginning
	 * @param e1 range end
	 * @param x current value in domain
	 * @return clamped hermite normalised value
	 */
	public static float smoothstep(float e0, float e1, float x)
	{
		// Callers need e0 to differ from e1, or this divides by zero. For example, e0=0, e1=10 and
		// x=2.5 give t=0.25.
		float t = (x - e0)/(e1 - e0);
		
		if (t<0) t=0;
		if (t>1) t=1;
		
		// Continuing that example, 0.0625 * (3 - 0.5) = 0.15625. An input of t=0.5 maps to exactly
		// 0.5, and the ends 0 and 1 map to themselves.
		return t*t*(3 - 2*t);
	}
	
}
