/*
 * Builds and draws the engine's basic meshes. A shared cube and a shared flat quad are kept in
 * static fields, built on first use and drawn with render. Sphere and quad buffers are built fresh
 * and handed back to the caller, and tile faces are appended to a buffer the caller passes in.
 * Every builder fills vertices through GLVertexBuffer.get and then calls compile, followed by
 * clear. Each face is laid out with the same corner pattern: vertices 0 and 1 lie on one edge and
 * 2 and 3 on the opposite edge, so either triangles (0,1,2) and (2,1,3) or a four-vertex strip
 * covers the face.
 */
package com.quaratia.antiflux.engine;

import android.opengl.GLES20;

public class GLPrimitives {

	// indexed cube
	private static GLVertexBuffer primitiveCubeVertexBuffer = null;
	/**
	 * 36 indices: six faces, two triangles each, three indices per triangle.
	 */
	private static int primitiveCubeNumIndices = 3*2*6; 
	/**
	 * Face f uses vertices 4f to 4f+3 as triangles (4f,4f+1,4f+2) and (4f+2,4f+1,4f+3), which
	 * share the edge 4f+1 to 4f+2; for example face 2 is 8,9,10 and 10,9,11.
	 */
	private static int[] primitiveCubeIndices = { 
						0,1,2, 2,1,3,
						4,5,6, 6,5,7,
						8,9,10, 10,9,11,
						12,13,14,14,13,15,
						16,17,18,18,17,19,
						20,21,22,22,21,23 };
	
	/**
	 * Built by the first fquad call and reused after that; it has no index list.
	 */
	private static GLVertexBuffer primitiveFastQuadVertexBuffer = null;
	
	/**
	 * Fills 24 vertices, four per face, so each face gets its own flat normal and UVs, on a cube
	 * spanning -1 to 1 on every axis. The assert at the start makes a second call fail once the
	 * cube exists, so callers go through cube(), which calls init only while the field is still
	 * null.
	 */
	public static void init() {
		
		GLUtil._assert(primitiveCubeVertexBuffer==null);
		
		primitiveCubeVertexBuffer = new GLVertexBuffer();
		
		GLVertexBuffer buf = primitiveCubeVertexBuffer;
		
		int k;
		
		// Each vertex is reset first so any field not set below starts from its reset state.
		for(int i=0; i<24; i++) {
			buf.get(i).reset();
		}
		
		// Face at z=+1 with normal +Z; the blocks below cover -Z, +Y, -Y, +X and -X in turn, using
		// vertex bases 4, 8, 12, 16 and 20.
		for(k=0; k<=3; k++)	buf.get(0+k).normal.set(0.0f, 0.0f, 1.0f);
		buf.get(0).setAllUV(0, 0); buf.get(0).pos.set(-1, -1,  1);
		buf.get(1).setAllUV(1, 0); buf.get(1).pos.set( 1, -1,  1);
		buf.get(2).setAllUV(0, 1); buf.get(2).pos.set(-1,  1,  1);
		buf.get(3).setAllUV(1, 1); buf.get(3).pos.set( 1,  1,  1);
		
		for(k=0; k<=3; k++)	buf.get(4+k).normal.set(0.0f, 0.0f, -1.0f);
		buf.get(4).setAllUV(1, 0); buf.get(4).pos.set(-1, -1, -1);
		buf.get(5).setAllUV(1, 1); buf.get(5).pos.set(-1,  1, -1);
		buf.get(6).setAllUV(0, 0); buf.get(6).pos.set( 1, -1, -1);
		buf.get(7).setAllUV(0, 1); buf.get(7).pos.set( 1,  1, -1);
		
		for(k=0; k<=3; k++)	buf.get(8+k).normal.set(0.0f, 1.0f, 0.0f);
		buf.get(8).setAllUV(0, 1); buf.get(8).pos.set(-1,  1, -1);
		buf.get(9).setAllUV(0, 0); buf.get(9).pos.set(-1,  1,  1);
		buf.get(10).setAllUV(1, 1); buf.get(10).pos.set( 1,  1, -1);
		buf.get(11).setAllUV(1, 0); buf.get(11).pos.set( 1,  1,  1);
		
		for(k=0; k<=3; k++)	buf.get(12+k).normal.set(0.0f, -1.0f, 0.0f);
		buf.get(12).setAllUV(1, 1); buf.get(12).pos.set(-1, -1, -1);
		buf.get(13).setAllUV(0, 1); buf.get(13).pos.set( 1, -1, -1);
		buf.get(14).setAllUV(1, 0); buf.get(14).pos.set(-1, -1,  1);
		buf.get(15).setAllUV(0, 0); buf.get(15).pos.set( 1, -1,  1);
		
		for(k=0; k<=3; k++)	buf.get(16+k).normal.set(1.0f, 0.0f, 0.0f);
		buf.get(16).setAllUV(1, 0); buf.get(16).pos.set(1, -1, -1);
		buf.get(17).setAllUV(1, 1); buf.get(17).pos.set(1,  1, -1);
		buf.get(18).setAllUV(0, 0); buf.get(18).pos.set(1, -1,  1);
		buf.get(19).setAllUV(0, 1); buf.get(19).pos.set(1,  1,  1);
		
		for(k=0; k<=3; k++)	buf.get(20+k).normal.set(-1.0f, 0.0f, 0.0f);
		buf.get(20).setAllUV(0, 0); buf.get(20).pos.set(-1, -1, -1);
		buf.get(21).setAllUV(1, 0); buf.get(21).pos.set(-1, -1,  1);
		buf.get(22).setAllUV(0, 1); buf.get(22).pos.set(-1,  1, -1);
		buf.get(23).setAllUV(1, 1); buf.get(23).pos.set(-1,  1,  1);

		
		// The index list is compiled after the vertices, and clear runs only after both compile
		// calls.
		buf.compile();		
		buf.compileIndex(primitiveCubeIndices, primitiveCubeNumIndices);
		buf.clear();
		
	}
	
	/**
	 * Draws the shared cube, building it on the first call; later calls only render it.
	 */
	public static void cube() {
		
		if (primitiveCubeVertexBuffer == null) {
			
			init();
			
		}
		
		GLUtil._assert(primitiveCubeVertexBuffer != null);
		
		primitiveCubeVertexBuffer.render();
		
	}
	
	/**
	 * Draws a flat quad from -1 to 1 in x and y at z=0 as a four-vertex strip. V runs from 1 at
	 * y=-1 to 0 at y=1, the reverse of quad(), and these vertices get neither reset nor a normal.
	 */
	public static void fquad() {
		
		if (primitiveFastQuadVertexBuffer == null) { 
			
			primitiveFastQuadVertexBuffer = new GLVertexBuffer();

			GLVertexBuffer buf = primitiveFastQuadVertexBuffer;
			
			buf.get(0).pos.set(-1, -1, 0);
			buf.get(0).setAllUV(0,1);
			
			buf.get(1).pos.set( 1, -1, 0);
			buf.get(1).setAllUV(1,1);
			
			buf.get(2).pos.set(-1,  1, 0);
			buf.get(2).setAllUV(0,0);
			
			buf.get(3).pos.set( 1,  1, 0);
			buf.get(3).setAllUV(1,0);
			
			// In strip order 0,1,2,3 the two triangles are (0,1,2) and (1,2,3), which cover the
			// square without an index list.
			buf.setTopology(GLES20.GL_TRIANGLE_STRIP); // triangle strip
			
			buf.compile();
			buf.clear();
			
		}
		
		GLUtil._assert(primitiveFastQuadVertexBuffer != null);
			
		primitiveFastQuadVertexBuffer.render();
		
	}
	
	/**
	 * Point on the unit sphere: angleStack is measured from the +Y axis (y is its cosine), and
	 * angleSlice turns around Y starting at +X. For example, (0, anything) gives (0,1,0), (π/2, 0)
	 * gives (1,0,0), and (π, anything) gives (0,-1,0).
	 */
	public static GLVector createSpherePoint(float angleStack, float angleSlice) {
		return (new GLVector(
				Math.sin(angleStack)*Math.cos(angleSlice),
				Math.cos(angleStack),
				Math.sin(angleStack)*Math.sin(angleSlice)));
 	}
	
	/**
	 * Builds a new, non-indexed sphere centred on the origin and returns it to the caller; it
	 * returns null if either count is zero. Each of the Stacks×Slices patches emits two triangles,
	 * or six vertices. Slices=4 and Stacks=2 give 8 patches and 48 vertices.
	 */
	public static GLVertexBuffer sphere(float radius, int Slices, int Stacks) {
		
		GLVertexBuffer qVertex = null;
	    GLVector pos0, pos1, pos2, pos3;
		int i;
		
		if ((Slices==0)||(Stacks==0))
			return null;
		
		qVertex = new GLVertexBuffer();
		
		// With Slices=4 the step around Y is π/2; with Stacks=2 the step from top to bottom is
		// also π/2.
		float fSliceStep = (float) ((2.0f*Math.PI) / (float)Slices);
		float fStackStep = (float) ( Math.PI / (float)Stacks);
		float curStack, nxtStack, curSlice, nxtSlice;
		
		// Running vertex index shared by both loops; each inner pass advances it by six.
		i = 0;
		
		for (int k=0; k<Stacks; k++) { // per Stack
			
			curStack = k*fStackStep;
			nxtStack = (k+1)*fStackStep;
			
			for (int s=0; s<Slices; s++) { // per Slice
			
				curSlice = s*fSliceStep;
				nxtSlice = (s+1)*fSliceStep;
			
				// build vertices
				
				pos0 = createSpherePoint(curStack, curSlice);
				// The four corners of the patch. At k=0 curStack is 0, so pos0 and pos1 both fall
				// on the top pole. On the last stack pos2 and pos3 both fall on the bottom pole.
				pos1 = createSpherePoint(curStack, nxtSlice);
				pos2 = createSpherePoint(nxtStack, curSlice);
				pos3 = createSpherePoint(nxtStack, nxtSlice);
				
				// The corners are scaled by radius through GLVector.multiply before they are
				// copied into vertices.
				GLVector.multiply(pos0, radius);
				GLVector.multiply(pos1, radius);
				GLVector.multiply(pos2, radius);
				GLVector.multiply(pos3, radius);
				
				// tris1
				
				qVertex.get(i).reset(); qVertex.get(i).pos.copy(pos0); 
				// U = s/Slices and V = k/Stacks. With s=3 of 4, U runs from 0.75 to 1.0. Because
				// angle 2π meets angle 0, the seam carries U=1 on one side and U=0 on the other.
				qVertex.get(i).setAllUV(0.f + ((float)s / (float)Slices), 0.f + ((float)k / (float)Stacks));
				// The normal is the normalized position, pointing outward from the centre.
				qVertex.get(i).normal = GLVector.normalize(qVertex.get(i).pos); i++;
				
				qVertex.get(i).reset(); qVertex.get(i).pos.copy(pos1);
				qVertex.get(i).setAllUV(0.f + ((float)(s+1) / (float)Slices), 0.f + ((float)k / (float)Stacks));
				qVertex.get(i).normal = GLVector.normalize(qVertex.get(i).pos); i++;
				
				qVertex.get(i).reset(); qVertex.get(i).pos.copy(pos2);
				qVertex.get(i).setAllUV(0.f + ((float)s / (float)Slices), 0.f + ((float)(k+1) / (float)Stacks));
				qVertex.get(i).normal = GLVector.normalize(qVertex.get(i).pos); i++;
				
				// tris2
				
				qVertex.get(i).reset(); qVertex.get(i).pos.copy(pos2);
				// The second triangle reuses corners 2 and 1 together with corner 3, in the same
				// order as the cube's (2,1,3).
				qVertex.get(i).setAllUV(0.f + ((float)s / (float)Slices), 0.f + ((float)(k+1) / (float)Stacks));
				qVertex.get(i).normal = GLVector.normalize(qVertex.get(i).pos); i++;
				
				qVertex.get(i).reset(); qVertex.get(i).pos.copy(pos1);
				qVertex.get(i).setAllUV(0.f + ((float)(s+1) / (float)Slices), 0.f + ((float)k / (float)Stacks));
				qVertex.get(i).normal = GLVector.normalize(qVertex.get(i).pos); i++;
				
				qVertex.get(i).reset(); qVertex.get(i).pos.copy(pos3);
				qVertex.get(i).setAllUV(0.f + ((float)(s+1) / (float)Slices), 0.f + ((float)(k+1) / (float)Stacks));
				qVertex.get(i).normal = GLVector.normalize(qVertex.get(i).pos); i++;
			}
					
		}
		
		qVertex.compile();
		qVertex.clear();
		
		return qVertex;
		
	}
	
	/**
	 * Builds a new strip quad owned by the caller, with every UV scaled by uvMulti; uvMulti=4
	 * gives UVs from 0 to 4. V is 0 at y=-1, the opposite of fquad.
	 */
	public static GLVertexBuffer quad(float uvMulti) {
		
		GLVertexBuffer qVertex = new GLVertexBuffer();

		qVertex.get(0).reset();
		qVertex.get(1).reset();
		qVertex.get(2).reset();
		qVertex.get(3).reset();

		qVertex.get(0).pos.set(-1, -1, 0);
		qVertex.get(1).pos.set( 1, -1, 0);
		qVertex.get(2).pos.set(-1,  1, 0);
		qVertex.get(3).pos.set( 1,  1, 0);
		
		qVertex.get(0).setAllUV(0*uvMulti, 0*uvMulti);
		qVertex.get(1).setAllUV(1*uvMulti, 0*uvMulti);
		qVertex.get(2).setAllUV(0*uvMulti, 1*uvMulti);
		qVertex.get(3).setAllUV(1*uvMulti, 1*uvMulti);
		
		qVertex.setTopology(GLES20.GL_TRIANGLE_STRIP); // triangle strip
		
		qVertex.compile();
		qVertex.clear();		
		
		return qVertex;
		
	}
	
	// appends only the front or the rear face of a tile
	public static void partialSquareTileAppend(GLVertexBuffer vbuf, float x, float y, boolean front, float[] st, boolean texModeBox, GLVector colour, float tileX, float tileY, float texX, float texY, float[] ao, float zoffset) {
		// Front maps to faces[0] (the z=1 face) and !front to faces[1] (the z=0 face), so exactly
		// one of the two is appended. ao[4] is read only when front is true.
		boolean[] faces = new boolean[6];
		faces[0] = front;
		faces[1] = !front;
		faces[2] = false; faces[3] = false; faces[4] = false; faces[5] = false;
		partialCubeTileAppend(vbuf, x, y, faces, st, texModeBox, colour, tileX, tileY, texX, texY, ao, zoffset); 
	}

	/**
	 * Appends the chosen faces of a unit box to vbuf as quads. The box spans (x,y) to (x+1,y+1),
	 * and z runs from pzoffset to pzoffset+1. partialFaces order is front (z=1), rear (z=0), top
	 * (y=1), bottom (y=0), right (x=1), left (x=0), and null means all six. Every vertex gets
	 * colour, param=(texX,texY,face index 0 to 5) and param2=(tileX,tileY,0).
	 */
	public static void partialCubeTileAppend(GLVertexBuffer vbuf, float x, float y, boolean[] partialFaces, float[] st, boolean texModeBox, GLVector colour, float tileX, float tileY, float texX, float texY, float[] ao, float pzoffset) {

		// Four scratch vertices are reused for every face; each face block resets them so nothing
		// carries over from the face before.
		GLVertexBuffer.GLVertex[] v = new GLVertexBuffer.GLVertex[4];
		for(int i=0; i<4; i++) v[i] = new GLVertexBuffer.GLVertex();
		
		float s0 = 0.0f;
		float t0 = 0.0f;
		float s1 = 1.0f;
		float t1 = 1.0f;
		
		// st is {s offset, t offset, s scale, t scale}, and each coordinate is
		// corner*scale+offset. For example, {0.25,0.5,0.25,0.25} gives s from 0.25 to 0.5 and t
		// from 0.5 to 0.75. Without st the range is 0 to 1.
		if (st != null) {
			s0 = st[0];
			t0 = st[1];
			s1 = st[2];
			t1 = st[3];
		}
		
		boolean[] faces = partialFaces;
		
		if (faces == null) {
			faces = new boolean[6];
			for(int i=0; i<6; i++) faces[i] = true;
		}
		
		if (faces[0]) { // front
			
			for(int i=0; i<=3; i++) v[i].reset();	
			
			for(int i=0; i<=3; i++){
				v[i].normal.set(0.0f, 0.0f, 1.0f);
				v[i].colour.copy(colour);
				v[i].param.set(texX,texY,0);
				v[i].param2.set(tileX,tileY,0);
			}
			
			// ao[0] to ao[3] belong to corners (x,y), (x+1,y), (x,y+1) and (x+1,y+1). The front
			// face mixes 40% of the corner value with 60% of ao[4]; ao[0]=1 and ao[4]=0.5 give
			// 0.7. T is flipped, so the y edge gets t1+t0 and the y+1 edge gets t0.
			v[0].setAllUV(0 * s1 + s0, 1 * t1 + t0, ao[0]*.4f + ao[4]*.6f); v[0].pos.set(0.0f + x, 0.f + y, 1.0f + pzoffset);
			v[1].setAllUV(1 * s1 + s0, 1 * t1 + t0, ao[1]*.4f + ao[4]*.6f); v[1].pos.set(1.0f + x, 0.f + y, 1.0f + pzoffset);
			v[2].setAllUV(0 * s1 + s0, 0 * t1 + t0, ao[2]*.4f + ao[4]*.6f); v[2].pos.set(0.0f + x, 1.f + y, 1.0f + pzoffset);
			v[3].setAllUV(1 * s1 + s0, 0 * t1 + t0, ao[3]*.4f + ao[4]*.6f); v[3].pos.set(1.0f + x, 1.f + y, 1.0f + pzoffset);
			
			vbuf.pushQuad(v[0], v[1], v[2], v[3]);
			
		}
		
		if (faces[1]) { // rear
		
			for(int i=0; i<=3; i++) v[i].reset();	
			
			for(int i=0; i<=3; i++){
				v[i].normal.set(0.0f, 0.0f, 1.0f);
				v[i].colour.copy(colour);
				v[i].param.set(texX,texY,1);
				v[i].param2.set(tileX,tileY,0);
			}
			
			// The rear face uses the raw corner values without ao[4], at depth pzoffset.
			v[0].setAllUV(0 * s1 + s0, 1 * t1 + t0, ao[0]); v[0].pos.set(0.0f + x, 0.f + y, 0.0f + pzoffset);
			v[1].setAllUV(1 * s1 + s0, 1 * t1 + t0, ao[1]); v[1].pos.set(1.0f + x, 0.f + y, 0.0f + pzoffset);
			v[2].setAllUV(0 * s1 + s0, 0 * t1 + t0, ao[2]); v[2].pos.set(0.0f + x, 1.f + y, 0.0f + pzoffset);
			v[3].setAllUV(1 * s1 + s0, 0 * t1 + t0, ao[3]); v[3].pos.set(1.0f + x, 1.f + y, 0.0f + pzoffset);
			
			vbuf.pushQuad(v[0], v[1], v[2], v[3]);
			
		}
		
		if (faces[2]) { // top
			
			for(int i=0; i<=3; i++) v[i].reset();	
			
			for(int i=0; i<=3; i++){
				v[i].normal.set(0.0f, 1.0f, 0.0f);
				v[i].colour.copy(colour);
				v[i].param.set(texX,texY,2);
				v[i].param2.set(tileX,tileY,0);
			}

			// In box mode t runs across the depth. Otherwise every top vertex takes t0, the t of
			// the front face's y+1 edge, so that one texture row repeats along z.
			if (texModeBox) {
										
				v[0].setAllUV(0 * s1 + s0, 0 * t1 + t0, ao[2]); v[0].pos.set(0.0f + x, 1.f + y, 0.0f + pzoffset);
				v[1].setAllUV(0 * s1 + s0, 1 * t1 + t0, ao[2]); v[1].pos.set(0.0f + x, 1.f + y, 1.0f + pzoffset);
				v[2].setAllUV(1 * s1 + s0, 0 * t1 + t0, ao[3]); v[2].pos.set(1.0f + x, 1.f + y, 0.0f + pzoffset);
				v[3].setAllUV(1 * s1 + s0, 1 * t1 + t0, ao[3]); v[3].pos.set(1.0f + x, 1.f + y, 1.0f + pzoffset);
			
			} else {
				
				v[0].setAllUV(0 * s1 + s0, 0 * t1 + t0, ao[2]); v[0].pos.set(0.0f + x, 1.f + y, 0.0f + pzoffset);
				v[1].setAllUV(0 * s1 + s0, 0 * t1 + t0, ao[2]); v[1].pos.set(0.0f + x, 1.f + y, 1.0f + pzoffset);
				v[2].setAllUV(1 * s1 + s0, 0 * t1 + t0, ao[3]); v[2].pos.set(1.0f + x, 1.f + y, 0.0f + pzoffset);
				v[3].setAllUV(1 * s1 + s0, 0 * t1 + t0, ao[3]); v[3].pos.set(1.0f + x, 1.f + y, 1.0f + pzoffset);
				
			}
			
			vbuf.pushQuad(v[0], v[1], v[2], v[3]);
			
		}
		
		if (faces[3]) { // bottom
			
			for(int i=0; i<=3; i++) v[i].reset();	
			
			for(int i=0; i<=3; i++){
				v[i].normal.set(0.0f, -1.0f, 0.0f);
				v[i].colour.copy(colour);
				v[i].param.set(texX,texY,3);
				v[i].param2.set(tileX,tileY,0);
			}

			// Likewise for the bottom: outside box mode t is fixed at t1+t0, the front face's
			// y-edge row.
			if (texModeBox) {
				v[0].setAllUV(0 * s1 + s0, 0 * t1 + t0, ao[0]); v[0].pos.set(0.0f + x, 0.f + y, 0.0f + pzoffset);
				v[1].setAllUV(1 * s1 + s0, 0 * t1 + t0, ao[1]); v[1].pos.set(1.0f + x, 0.f + y, 0.0f + pzoffset);
				v[2].setAllUV(0 * s1 + s0, 1 * t1 + t0, ao[0]); v[2].pos.set(0.0f + x, 0.f + y, 1.0f + pzoffset);
				v[3].setAllUV(1 * s1 + s0, 1 * t1 + t0, ao[1]); v[3].pos.set(1.0f + x, 0.f + y, 1.0f + pzoffset);
			} else {	
				v[0].setAllUV(0 * s1 + s0, 1 * t1 + t0, ao[0]); v[0].pos.set(0.0f + x, 0.f + y, 0.0f + pzoffset);
				v[1].setAllUV(1 * s1 + s0, 1 * t1 + t0, ao[1]); v[1].pos.set(1.0f + x, 0.f + y, 0.0f + pzoffset);
				v[2].setAllUV(0 * s1 + s0, 1 * t1 + t0, ao[0]); v[2].pos.set(0.0f + x, 0.f + y, 1.0f + pzoffset);
				v[3].setAllUV(1 * s1 + s0, 1 * t1 + t0, ao[1]); v[3].pos.set(1.0f + x, 0.f + y, 1.0f + pzoffset);
			}
			
			vbuf.pushQuad(v[0], v[1], v[2], v[3]);
			
		}
		
		if (faces[4]) { // right
			
			for(int i=0; i<=3; i++) v[i].reset();	
			
			for(int i=0; i<=3; i++){
				v[i].normal.set(1.0f, 0.0f, 0.0f);
				v[i].colour.copy(colour);
				v[i].param.set(texX,texY,4);
				v[i].param2.set(tileX,tileY,0);
			}
			
			// Side faces take the ao values of the corners on their x edge, the same at both
			// depths: ao[1] and ao[3] on the right. Here s runs from 1 at z=pzoffset to 0 at
			// z=pzoffset+1.
			v[0].setAllUV(1 * s1 + s0, 1 * t1 + t0, ao[1]); v[0].pos.set(1.0f + x, 0.f + y, 0.0f + pzoffset);
			v[1].setAllUV(1 * s1 + s0, 0 * t1 + t0, ao[3]); v[1].pos.set(1.0f + x, 1.f + y, 0.0f + pzoffset);
			v[2].setAllUV(0 * s1 + s0, 1 * t1 + t0, ao[1]); v[2].pos.set(1.0f + x, 0.f + y, 1.0f + pzoffset);
			v[3].setAllUV(0 * s1 + s0, 0 * t1 + t0, ao[3]); v[3].pos.set(1.0f + x, 1.f + y, 1.0f + pzoffset);
			
			vbuf.pushQuad(v[0], v[1], v[2], v[3]);
			
		}
		
		if (faces[5]) { // left
			for(int i=0; i<=3; i++) v[i].reset();	
			
			for(int i=0; i<=3; i++){
				v[i].normal.set(-1.0f, 0.0f, 0.0f);
				v[i].colour.copy(colour);
				v[i].param.set(texX,texY,5);
				v[i].param2.set(tileX,tileY,0);
			}
			
			// The left face uses ao[0] and ao[2], and s runs from 0 at z=pzoffset to 1 at the far
			// depth, mirroring the right face.
			v[0].setAllUV(0 * s1 + s0, 1 * t1 + t0, ao[0]); v[0].pos.set(0.0f + x, 0.f + y, 0.0f + pzoffset);
			v[1].setAllUV(1 * s1 + s0, 1 * t1 + t0, ao[0]); v[1].pos.set(0.0f + x, 0.f + y, 1.0f + pzoffset);
			v[2].setAllUV(0 * s1 + s0, 0 * t1 + t0, ao[2]); v[2].pos.set(0.0f + x, 1.f + y, 0.0f + pzoffset);
			v[3].setAllUV(1 * s1 + s0, 0 * t1 + t0, ao[2]); v[3].pos.set(0.0f + x, 1.f + y, 1.0f + pzoffset);
			
			vbuf.pushQuad(v[0], v[1], v[2], v[3]);
		}
	
	}
	

}
