/*
 * Vertices are collected on the CPU, turned into an interleaved GL vertex buffer, optionally with
 * a 16-bit index buffer, and then drawn. Vertices go in through pushVertex, pushQuad or get.
 * compile() packs each vertex as six three-float attributes (72 bytes) into a reused direct
 * FloatBuffer and uploads it, compileIndex may follow, and render() binds the buffer, points
 * attributes 0 to 5 at the interleaved layout and draws. The static _globalBoundBuffer is shared
 * by all instances to skip repeated binds. release() or recycle() has to free the GL buffers
 * before the object is collected, or finalize asserts.
 */
package com.quaratia.antiflux.engine;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class GLVertexBuffer
{
    /**
     * FLOAT_SIZE is 32 / 8 = 4 bytes, so VEC_SIZE, one three-float attribute, is 12 bytes.
     * INT_SIZE is defined as FLOAT_SIZE, so both are 4.
     */
    public final static int 
    	SHORT_SIZE 		= 2,
    	FLOAT_SIZE 		= Float.SIZE 		/ Byte.SIZE,
    	VEC_SIZE		= FLOAT_SIZE * 3,
    	INT_SIZE 		= FLOAT_SIZE;

    
    /**
     * These slot numbers are both GL attribute indices and the order of the six vectors inside
     * each interleaved vertex. GLVertex.put and setShaderAttribs must follow the same order.
     */
    public final static int VERTEX_POS = 0;	// position XYZ
    public final static int VERTEX_NORMAL = 1; // normal XYZ
    public final static int VERTEX_TEXTURE = 2; 	// tex coords (can contain multiple txuv)
    public final static int VERTEX_COLOUR = 3;  // tint RGB
    public final static int VERTEX_PARAM = 4; // param
    public final static int VERTEX_PARAM2 = 5; // param2

    /**
     * Six attributes of 12 bytes each give a stride of 72 bytes per vertex.
     */
    public final static int VERTEX_NUM_ATTR = 6;
    
    protected boolean dynamicBuffer;
    
    /**
     * The number of live vertices. After recycle() it can be smaller than
     * internalVertexBuffer.size(), while the spare GLVertex objects wait to be overwritten.
     */
    protected int verticeCount;
       
    protected ArrayList<GLVertex> internalVertexBuffer = 
    		new ArrayList<GLVertex>();
    
    protected int topology = GLES20.GL_TRIANGLES;
    
    /**
     * -1 means no GL buffer has been created.
     */
    protected int vertexBuffer = -1;
    protected int indexBuffer = -1;
    /**
     * The number of indices that render() passes to glDrawElements.
     */
    protected int indexBufferLen = 0;
    
    /**
     * Staging memory kept between calls. floatBufferSize and shortBufferSize are in bytes, and a
     * buffer is replaced only when a larger upload needs it.
     */
    FloatBuffer floatBuffer = null;
    int floatBufferSize = 0;
    ShortBuffer shortBuffer = null;
    int shortBufferSize = 0;
    
    int MEMLEAK_MY_ID = -1;
    
    
    /**
     * Must run while this object's vertex buffer is bound to GL_ARRAY_BUFFER, because the offsets
     * are taken relative to that buffer. Attribute i starts i * 12 bytes into a vertex, so colour
     * (slot 3) sits at byte 36, and the next vertex starts 72 bytes later.
     */
    public void setAllAttribs()
    {
    	for (int i = 0; i <VERTEX_NUM_ATTR; i++ )
    	{
    		GLES20.glEnableVertexAttribArray(i);
    		GLES20.glVertexAttribPointer(i, 3, GLES20.GL_FLOAT, false,
                                	// step size offset until next one
                                	VEC_SIZE * VERTEX_NUM_ATTR,
                                	// index
                                	i * VEC_SIZE
                                	);
    	}
    	
    	GLUtil.checkError("VertexBuffer.setAllAttribs");
    }
    
    /**
     * Binds the shader's attribute names to the slot numbers that setAllAttribs feeds, after
     * resetAttributes has cleared any earlier bindings.
     */
    public static void setShaderAttribs(GLShader shader)
    {
    	shader.resetAttributes();
    	shader.setAttribute(VERTEX_POS, "vertexPosition");
    	shader.setAttribute( VERTEX_NORMAL, "vertexNormal" );
    	shader.setAttribute( VERTEX_TEXTURE, "vertexTexCoord0" );
    	shader.setAttribute( VERTEX_COLOUR, "vertexColour" );
    	shader.setAttribute( VERTEX_PARAM, "vertexParam" );
    	shader.setAttribute( VERTEX_PARAM2, "vertexParam2" );
    }
    
    public static class GLVertex
    {
    	/**
    	 * Colour starts at (1,1,1) and every other vector starts at zero; reset() restores the
    	 * same values.
    	 */
    	public GLVector pos = new GLVector(),
    	                normal = new GLVector(),
    	                uv = new GLVector(),
    	                colour = new GLVector(1, 1, 1),
    	                param = new GLVector(),
    	                param2 = new GLVector();

                        
        public GLVertex()
        {
            reset();
        }
        
        /**
         * The field initializers have already given this vertex its own vectors, so copy
         * duplicates the values rather than sharing the source's vectors.
         */
        public GLVertex(GLVertex v)
        {
        	copy(v);
        }
        
        public void copy(GLVertex v)
        {
            pos.copy(v.pos);
            
            normal.copy(v.normal);
            
            uv.copy(v.uv);
            
            colour.copy(v.colour);
            
            param.copy(v.param);
            param2.copy(v.param2);
        }

        public void setAllUV(float _u, float _v )
        {
            uv.x = _u; uv.y = _v; uv.z = 0;
        }
        
        /**
         * w fills the third uv component; the two-argument form sets it to 0.
         */
        public void setAllUV(float _u, float _v, float w )
        {
            uv.x = _u; uv.y = _v; uv.z = w;
        }
        
        public void reset()
        {
            setAllUV(0,0);
            
            pos.reset();
            normal.reset();
            colour.set(1,1,1);
            param.reset();
            param2.reset();
        }
        
        /**
         * Writes 18 floats in slot order: pos, normal, uv, colour, param, param2. Changing this
         * order would misalign every attribute that setAllAttribs points at.
         */
        public void put(FloatBuffer fb)
        {
            pos.put(fb);

            normal.put(fb);

            uv.put(fb);

            colour.put(fb);

            param.put(fb);
            
            param2.put(fb);
        }
        
    }
    
    /**
     * Assumes a plain triangle list, so 9 vertices give 3. Topology and any index buffer are
     * ignored.
     */
    public int numPolygons()
    {
    	return verticeCount / 3;
    }
    
    public int numVertices()
    {
    	return verticeCount;
    }

    public void setTopology(int t)
    {
    	topology = t;
    }

    /**
     * Frees everything: the vertex list is emptied and both GL buffers are deleted. If the deleted
     * vertex buffer was the last one bound, the shared cache is reset, so a later buffer that gets
     * the same name will be bound again.
     */
    public void release()
    {
    	verticeCount = 0;
        topology = GLES20.GL_TRIANGLES;
    	internalVertexBuffer.clear();
    	
        if (vertexBuffer != -1) {
            int[] vertexBuffer_ = {vertexBuffer};
            GLES20.glDeleteBuffers(1, vertexBuffer_, 0);
            if (_globalBoundBuffer == vertexBuffer) _globalBoundBuffer = -1234;
        }

        if (indexBuffer != -1) {
            int[] indexBuffer_ = {indexBuffer};
        	GLES20.glDeleteBuffers(1, indexBuffer_, 0);
        }
        
        vertexBuffer = -1;
        indexBuffer = -1;
        indexBufferLen = 0;
    }
    
    /**
     * Drops only the cached vertex objects. Any GL buffers remain and still have to be freed by
     * release() or recycle().
     */
    public void clear()
    {
    	internalVertexBuffer.clear();
    }
    
    /**
     * Deletes the GL buffers and resets the count but keeps the GLVertex objects, so later pushes
     * overwrite them without allocating. Both handles go back to -1, which lets compile() run
     * again.
     */
    public void recycle()
    {
    	verticeCount = 0;
        topology = GLES20.GL_TRIANGLES;
    	
    	// keeps the vertex list for reuse, drops the GL buffers
    	
    	if (indexBuffer != -1) {
            int[] indexBuffer_ = {indexBuffer};
    		GLES20.glDeleteBuffers(1, indexBuffer_, 0);
    	}

        if (vertexBuffer != -1) {
            int[] vertexBuffer_ = {vertexBuffer};
            GLES20.glDeleteBuffers(1, vertexBuffer_, 0);
            if (_globalBoundBuffer == vertexBuffer) _globalBoundBuffer = -1234;
            vertexBuffer = -1;
        }
    	
        indexBuffer = -1;
        indexBufferLen = 0;
    }

    
    /**
     * Shared by all instances. render() skips rebinding and attribute setup when the same vertex
     * buffer was the last one bound. The start value matches no buffer, including the -1 sentinel,
     * so the first render always binds; deleting the last bound buffer sets it back, since GL may
     * hand that name out again.
     */
    static int _globalBoundBuffer = -1234;
    
    
    /**
     * Reports any GL buffer still held when the object is collected. The Java runtime ignores
     * exceptions thrown from finalize, so the log line is the trace that remains.
     */
    protected void finalize() throws Throwable
    {
    	try
    	{
    		if (vertexBuffer != -1)
    		{
    			GLUtil.dlog("Did not clean up vbo.");
    			GLUtil._assert(false);
    		}
    		
    		if (indexBuffer != -1)
    		{
    			GLUtil.dlog("Did not clean up idx buffer.");
    			GLUtil._assert(false);
    		}
    	}
    	
    	finally
    	{
    		super.finalize();
    	}
    }
    
    /**
     * Internal stack push
     * @param vx vertex to copy in
     */
    public void pushVertex(GLVertex vx)
    {
        // Appends a copy when every pooled slot is in use; otherwise the next slot is reused. For
        // example, after recycle() a list of 6 with count 0 takes the first push in slot 0, and
        // count becomes 1. The vertex is always copied, so the caller may reuse vx.
        if ( verticeCount >= internalVertexBuffer.size())
        {
            internalVertexBuffer.add( new GLVertex(vx) );
            verticeCount = internalVertexBuffer.size();
        } else {
            verticeCount++;
            get(verticeCount-1).copy(vx);
        }
    }
    
    /**
     * Pushes one triangle in the order given.
     */
    public void pushVertex(GLVertex v1, GLVertex v2, GLVertex v3 )
    {
    	pushVertex(v1);
    	pushVertex(v2);
    	pushVertex(v3);
    }
    
    /**
     * The two triangles share the edge v2–v3, so v1 and v4 are opposite corners. Six vertices are
     * stored and no index buffer is used.
     */
    public void pushQuad(GLVertex v1, GLVertex v2, GLVertex v3, GLVertex v4 )
    {
    	pushVertex(v1);
    	pushVertex(v2);
    	pushVertex(v3);
    	
    	pushVertex(v3);
    	pushVertex(v2);
    	pushVertex(v4);
    }
    
    
    public void compile()
    {
    	// An empty buffer uploads nothing and keeps any existing GL buffer.
    	if (numVertices()==0) return;
    	
    	
    	// An existing index buffer stops the upload; release() or recycle() sets indexBuffer back
    	// to -1 first.
    	if (indexBuffer>=0)
    	{
    		Log.d("AFlux", "ERROR: VertexBuffer.compileIndex called before compile.");
    		return;
    	}
    	
    	GLUtil.checkError("VertexBuffer.pre-compile");
    	
        int[] vertexBuffer_ = {vertexBuffer};

        // A buffer name already held is reused, and glBufferData replaces its contents.
        if (vertexBuffer <= 0) {
            GLES20.glGenBuffers(1, vertexBuffer_, 0);
        }

    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer_[0]);

        vertexBuffer = vertexBuffer_[0];

        GLUtil._assert(vertexBuffer >= 0);
    	
    	// compile vertex buffer
        int bufferWidth = 0,
        	bufferByteWidth = 0;
        
        // Three vertices give 3 * 6 = 18 attribute slots and 18 * 12 = 216 bytes.
        bufferWidth = numVertices() * VERTEX_NUM_ATTR;
        bufferByteWidth = bufferWidth * VEC_SIZE;
        
        if ( (floatBuffer==null) || (floatBufferSize==0) || (bufferByteWidth>floatBufferSize) )
        {
        	floatBuffer = GLUtil.allocFBuffer(bufferByteWidth);
        	floatBufferSize = bufferByteWidth;
        }
        
        // Writing starts at 0 whatever a previous compile left behind. The position is rewound
        // again after the loop so that glBufferData reads from the start.
        floatBuffer.position(0);
        
        for (int i = 0; i < verticeCount; i++ )
        {
            GLVertex vx = internalVertexBuffer.get(i);
            vx.put(floatBuffer);
        }
        
        floatBuffer.position(0);

        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bufferByteWidth, floatBuffer,
                GLES20.GL_STATIC_DRAW);
        
    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLUtil.checkError("VertexBuffer.compile");
    }
    
    // uploads a self made index array; run compile() first
    public void compileIndex(int[] bufferData, int bufferWidth)
    {
        int[] indexBuffer_ = {indexBuffer};

        if (indexBuffer != 0) {
        	GLES20.glDeleteBuffers(1, indexBuffer_, 0);
        }
        
    	// Each call creates a new index buffer name.
    	GLES20.glGenBuffers(1, indexBuffer_, 0);
    	GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer_[0]);
    	
        indexBuffer = indexBuffer_[0];
        GLUtil._assert(indexBuffer >= 0);

    	// Sizes are in bytes at 2 per index, so 36 indices need 72 bytes.
    	if ((shortBuffer == null) || (shortBufferSize == 0) || (bufferWidth * SHORT_SIZE > shortBufferSize))
    	{
    		shortBuffer = GLUtil.allocSBuffer(bufferWidth * SHORT_SIZE);
    		shortBufferSize = bufferWidth * SHORT_SIZE;
    	}
    	
    	shortBuffer.position(0);
    	
    	for (int i = 0; i<bufferWidth; i++)
    	{
    		// The narrowing cast keeps the low 16 bits. Because render draws with
    		// GL_UNSIGNED_SHORT, index 40000 becomes the short -25536 but is read back as 40000.
    		// Indices of 65536 or more lose their high bits. bufferData must hold at least
    		// bufferWidth entries.
    		shortBuffer.put( (short) bufferData[i]);
    	}
    	
    	shortBuffer.position(0);
    	
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferWidth * SHORT_SIZE, shortBuffer, GLES20.GL_STATIC_DRAW);
    	
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        
        GLUtil.checkError("VertexBuffer.compileIndex");
        
        indexBufferLen = bufferWidth;
    }
    
    public void render()
    {
        // This check uses verticeCount, so after release() or recycle() nothing is drawn until
        // vertices are pushed again.
        if (numVertices() == 0) return;
        
        // Attribute pointers are set only when the buffer changes. Two instances drawn in turn
        // rebind every time, while the same instance drawn twice in a row skips the second setup.
        if (_globalBoundBuffer != vertexBuffer)
        {
        	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        	this.setAllAttribs();
        	
        	GLUtil.checkError("VertexBuffer.glBindBuffer");
        	
        	_globalBoundBuffer = vertexBuffer;
        }
        
        if (indexBuffer<0)
        {
        	GLES20.glDrawArrays(topology, 0, numVertices());
        } else
        {
        	// Bound on every draw because compileIndex leaves GL_ELEMENT_ARRAY_BUFFER unbound.
        	GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        	
        	// USE 2 FOR SHORTS
        	GLES20.glDrawElements( topology, indexBufferLen, GLES20.GL_UNSIGNED_SHORT, 0 );
        }

        GLUtil.checkError("VertexBuffer.glBindBuffer");
    }

    /**
     * Grows the list with default vertices until i is a valid index and raises verticeCount to the
     * new size. With 2 vertices stored, get(4) adds three and the count becomes 5.
     */
    public GLVertex get(int i)
    {
        while (i >= internalVertexBuffer.size() )
        {
            internalVertexBuffer.add( new GLVertex() );
            verticeCount = internalVertexBuffer.size();
        }

        // An index below the list size but at or above verticeCount, such as a slot kept by
        // recycle(), fails this assertion.
        GLUtil._assert(i < verticeCount);

        return internalVertexBuffer.get(i);
    }
}
