package com.quaratia.antiflux.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLTextTest
{
    static final float EPS = 1e-5f;

    GLText font = new GLText();
    GLVertexBuffer vb = new GLVertexBuffer();

    // first corner (bottom left) of glyph quad q; six vertices per quad
    GLVertexBuffer.GLVertex corner(int q)
    {
        return vb.get(q * 6);
    }

    @Test
    public void glyphsAdvanceAndNewLineStartsLowerAtTheLeft()
    {
        font.compile(vb, "A b\nc");

        // the space is not drawn
        assertEquals(3 * 6, vb.numVertices());
        assertEquals(0, corner(0).pos.x, EPS);
        assertEquals(2 * GLText.ADVANCE, corner(1).pos.x, EPS);
        assertEquals(corner(0).pos.y, corner(1).pos.y, EPS);
        assertEquals(0, corner(2).pos.x, EPS);
        assertEquals(corner(0).pos.y - 1, corner(2).pos.y, EPS);
        // 'A' is code 65, cell 33: column 1, row 2, and the bottom left corner takes the cell's bottom
        assertEquals(1 / 16f, corner(0).uv.x, EPS);
        assertEquals(3 * 64 / 512f, corner(0).uv.y, EPS);
    }

    @Test
    public void colourCodesColourWhatFollowsAndATrailingCaretIsDrawn()
    {
        font.compile(vb, "a^1b^7c ^");

        assertEquals(4 * 6, vb.numVertices());
        assertEquals(1, corner(0).colour.y, EPS);
        assertEquals(1, corner(1).colour.x, EPS);
        assertEquals(0, corner(1).colour.y, EPS);
        assertEquals(1, corner(2).colour.y, EPS);
        // the codes take no room: c is the third cell, the caret the fifth
        assertEquals(2 * GLText.ADVANCE, corner(2).pos.x, EPS);
        assertEquals(4 * GLText.ADVANCE, corner(3).pos.x, EPS);
    }

    @Test
    public void formatsOnlyWithArgumentsAndReplacesEarlierText()
    {
        font.compile(vb, "Time %d:%02d", 1, 5);
        // "Time1:05"
        assertEquals(8 * 6, vb.numVertices());

        // recompiled into the same buffer, without clearing it first
        font.compile(vb, "Vol 50%");
        assertEquals(6 * 6, vb.numVertices());
    }
}
