/*
 * A mutable three-float vector for positions, directions, colours and texture coordinates.
 * Instance methods change the receiver in place and return it, so calls chain, as in
 * normalize().multiply(_max). The static add, multiply, cross and normalize return new vectors and
 * leave their arguments unchanged. Length comes from Android's Matrix.length, and put writes the
 * three components into a FloatBuffer for GL uploads.
 */
package com.quaratia.antiflux.engine;

import android.opengl.Matrix;
import android.util.Log;

import java.nio.FloatBuffer;

public class GLVector {
	/**
	 * Public and mutable, so callers may read and write the components directly.
	 */
	public float x,y,z;

	public GLVector()
	{
		set(0);
	}
	
	public GLVector(float x, float y, float z)
	{
		set(x,y,z);
	}
	
	public GLVector(double x, double y, double z)
	{
		set( (float) x, (float) y, (float) z);
	}
	
	public GLVector(float i)
	{
		set(i);
	}
	
	/**
	 * The array needs at least three elements; anything after the third is ignored.
	 */
	public GLVector(float[] j)
	{
		x = j[0]; y = j[1]; z = j[2];
	}

	/**
	 * Copies the values, so the new vector shares no state with the argument.
	 */
	public GLVector(GLVector j)
	{
		copy(j);
	}
	
	public GLVector reset()
	{
		x = 0; y = 0; z = 0;
		
		return this;
	}

	public GLVector copy(GLVector i)
	{
		x = i.x; 
		y = i.y; 
		z = i.z;
		
		return this;
	}
	
	public GLVector set(float x, float y, float z)
	{
		this.x = x; this.y = y; this.z = z; return this;
	}

	public GLVector set(float j)
	{
		x = j; y = j; z = j;
		
		return this;
	}
	
	public float[] floatArray3()
	{
		float[] i = { x, y, z };
		return i;
	}
	
	/**
	 * Appends w = 1, the homogeneous form of a point, for use in 4x4 matrix math.
	 */
	public float[] floatArray4()
	{
		float[] i = { x, y, z, 1.0f };
		return i;

	}
	
	public GLVector add(GLVector i)
	{
		x += i.x; y += i.y; z += i.z;
		return this;
	}
	
	public GLVector add(float i)
	{
		x += i; y += i; z += i; return this;
	}
	
	public GLVector add(float a, float b, float c)
	{
		x += a; y += b; z += c; return this;
	}
	
	public GLVector subtract(GLVector i)
	{
		x -= i.x; y -= i.y; z -= i.z;
		return this;
	}
	
	public GLVector subtract(float i)
	{
		x -= i; y -= i; z -= i; return this;
	}
	
	public GLVector subtract(float a, float b, float c)
	{
		x -= a; y -= b; z -= c; return this;
	}
	
	/**
	 * Has the same effect as scale(i).
	 */
	public GLVector multiply(float i)
	{
		x *= i; y *= i; z *= i; return this;
	}
	
	public GLVector scale(float i)
	{
		x *= i; y *= i; z *= i; return this;
	}
	
	/**
	 * Adds j times scale and leaves j unchanged: (1,1,1) plus (2,0,0) scaled by 0.5 becomes
	 * (2,1,1).
	 */
	public GLVector scaledAdd(float scale, GLVector j)
	{
		x += (j.x * scale); y += (j.y * scale); z += (j.z * scale);
		
		return this;
	}
	
	public float length()
	{
		return length(this);
	}

	/**
	 * Return component-wise min
	 * @param other vector to check differences with
	 * @return this is result
	 */
	public GLVector min(GLVector other)
	{
		// Each axis is chosen separately, so the result may match neither input: the min of
		// (1,5,0) and (3,2,0) is (1,2,0).
		x = Math.min(x, other.x);
		y = Math.min(y, other.y);
		z = Math.min(z, other.z);
		
		return this;
	}

	/**
	 * Return component-wise max
	 * @param other vector to check differences with
	 * @return this is result
	 */
	public GLVector max(GLVector other)
	{
		x = Math.max(x, other.x);
		y = Math.max(y, other.y);
		z = Math.max(z, other.z);
		
		return this;
	}

	/**
	 * Normalise vector
	 * @return this is modified
	 */
	public GLVector normalize()
	{
		float _len = length();
		// A zero-length vector is left as it is instead of being divided by zero.
		if ( _len != 0 )
		{
			multiply( 1.0f / _len );
		}
		
		return this;
	}

	/**
	 * Clamp to certain length, if below it does nothing.
	 * @param _max maximum length of vector
	 * @return this, if clamped cheaply normalised
	 */
	public GLVector clampLength(float _max) {

		// For example, (3,4,0) has length 5, and with _max 2.5 it becomes (1.5,2,0). Vectors at or
		// below the limit are not changed.
		if (length()>_max) {
			normalize().multiply(_max);
		}

		return this;
	}
	
	public GLVector lerp(float sx, float sy, float sz, float step)
	{
		// step is clamped to [0,1], so the result never passes the target. Moving x = 0 toward sx
		// = 10 with step 0.25 gives 2.5.
		if (step < 0) step = 0;
		if (step > 1) step = 1;
		
		x += (sx - x) * step;
		y += (sy - y) * step;
		z += (sz - z) * step;
		
		return this;
	}
	
	public static GLVector add(GLVector i, GLVector j)
	{
		return new GLVector(
				i.x + j.x,
				i.y + j.y,
				i.z + j.z
				);
	}
	
	public static GLVector multiply(GLVector i, float j)
	{
		return new GLVector(
				i.x * j,
				i.y * j,
				i.z * j
			);
	}

	public static float dot(GLVector i, GLVector j)
	{
		return i.x * j.x + i.y * j.y + i.z * j.z;
	}
	
	/**
	 * Right-handed: cross((1,0,0),(0,1,0)) gives (0,0,1).
	 */
	public static GLVector cross(GLVector u, GLVector v)
	{
		return new GLVector(
		   u.y*v.z - u.z*v.y,
		   u.z*v.x - u.x*v.z,
		   u.x*v.y - u.y*v.x
		);
	}

	public static float length(GLVector u)
	{
		return Matrix.length(u.x, u.y, u.z);
	}
	
	public static GLVector normalize(GLVector u)
	{
		float _len = length(u);
		// A zero-length input gets a fresh zero vector; any other input gets a new scaled vector.
		// The argument itself is never returned.
		if ( _len == 0 )
		{
			return new GLVector(0,0,0);
		} else
		{
			return multiply(u, 1.0f / _len);
		}
	}
	
	/**
	 * Moves the buffer position forward by three floats; the caller chooses where writing starts.
	 */
	public void put(FloatBuffer fb)
	{
		fb.put(x);
		fb.put(y);
		fb.put(z);
	}

	public void print(String what)
	{
		Log.d("Aflix", String.format("GLVector :: %s [%.2f %.2f %.2f]", what, x,y,z));
	}
	
}
