package com.quaratia.antiflux.engine;

import android.content.Context;

import com.quaratia.antiflux.util.Widgets;

import java.util.Locale;

/**
 * Monospaced bitmap text in the UI's virtual units.
 *
 * The font is "<path>.png": printable ASCII 32..126 row by row from ' ', 16 cells of 32x64 px per
 * row, in a 512x512 atlas (the two bottom rows are empty). A fixed grid needs no metrics file.
 *
 * Text is laid out in line heights: the first line spans y 0..1, each further line sits one lower,
 * and every glyph advances ADVANCE. render() scales a line to size/60 units, so size 30 gives a
 * 0.5 unit line and "Sound Volume: 100%" at size 34 is 18*0.34*0.567 = 3.5 units long.
 */
public class GLText
{
    /**
     * Maps virtual units onto the screen, as fractions from the left and from the bottom:
     * fx = x*0.1*wAspectFactor + wAspectOffset, fy = y*0.1*hAspectFactor + hAspectOffset.
     * Widgets copies these every frame and divides by the factors, so they start at 1,1,0,0.
     */
    public static float wAspectFactor = 1, hAspectFactor = 1;
    public static float wAspectOffset = 0, hAspectOffset = 0;

    static final int FIRST_CHAR = 32, LAST_CHAR = 126, COLUMNS = 16;
    static final float CELL_U = 32.0f / 512.0f, CELL_V = 64.0f / 512.0f;

    /**
     * In line heights. A 32x64 cell is ADVANCE wide, so it is 2*ADVANCE tall, centred in its line.
     */
    static final float ADVANCE = 0.34f, GLYPH_HEIGHT = 2.0f * ADVANCE, GLYPH_BOTTOM = (1.0f - GLYPH_HEIGHT) / 2.0f;

    /**
     * Colours of ^0..^7: black, red, green, yellow, blue, cyan, magenta, white (the default).
     */
    static final float[][] PALETTE = {
        {0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 1, 0}, {0, 0, 1}, {0, 1, 1}, {1, 0, 1}, {1, 1, 1}
    };

    GLShader shader = new GLShader();
    GLTexture texture = new GLTexture();

    // scratch corners, reused for every glyph
    GLVertexBuffer.GLVertex bl = new GLVertexBuffer.GLVertex(), br = new GLVertexBuffer.GLVertex(),
                            tl = new GLVertexBuffer.GLVertex(), tr = new GLVertexBuffer.GLVertex();

    /**
     * Square units that keep the 17.78 x 10 layout visible. A wider screen gets height 10 and the
     * layout centred (at 2:1 the width is 20 units, from -1.11 to 18.89). A narrower one gets
     * width 17.78 and more height at the top (at 4:3 the top is 13.33).
     */
    public static void setSizeAspect(int width, int height)
    {
        float aspect = (float) width / height;
        float desired = Widgets.UI_DESIRED_ASPECT;

        if (aspect >= desired)
        {
            wAspectFactor = 1.0f / aspect;
            hAspectFactor = 1.0f;
            wAspectOffset = (1.0f - desired / aspect) / 2.0f;
        }
        else
        {
            wAspectFactor = 1.0f / desired;
            hAspectFactor = aspect / desired;
            wAspectOffset = 0.0f;
        }
    }

    public void load(Context context, String path)
    {
        texture.load(context, path + ".png", true);
    }

    /**
     * The caller loads it (basicFontShader.glsl).
     */
    public GLShader getShader()
    {
        return shader;
    }

    /**
     * Replaces the buffer's contents with the text, formatted only when args are given, so a
     * literal % needs no escaping. "\n" starts a new line; "^" and a digit set the colour of what
     * follows, and any other "^" is drawn as it is.
     */
    public void compile(GLVertexBuffer vb, String text, Object... args)
    {
        if (args.length > 0) text = String.format(Locale.ROOT, text, args);

        vb.recycle();

        float x = 0, y = 0;
        float[] colour = PALETTE[7];

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            if (c == '\n')
            {
                x = 0;
                y -= 1.0f;
                continue;
            }

            if (c == '^' && i + 1 < text.length() && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9')
            {
                colour = PALETTE[(text.charAt(++i) - '0') & 7];
                continue;
            }

            // spaces and characters outside the atlas only advance
            if (c > FIRST_CHAR && c <= LAST_CHAR)
            {
                int cell = c - FIRST_CHAR;
                float u = (cell % COLUMNS) * CELL_U, v = (cell / COLUMNS) * CELL_V;
                float y0 = y + GLYPH_BOTTOM, y1 = y0 + GLYPH_HEIGHT;

                // bitmap row 0 is v = 0, so the top of the cell has the smaller v
                bl.pos.set(x, y0, 0);           bl.setAllUV(u, v + CELL_V);
                br.pos.set(x + ADVANCE, y0, 0); br.setAllUV(u + CELL_U, v + CELL_V);
                tl.pos.set(x, y1, 0);           tl.setAllUV(u, v);
                tr.pos.set(x + ADVANCE, y1, 0); tr.setAllUV(u + CELL_U, v);
                bl.colour.set(colour[0], colour[1], colour[2]);
                br.colour.copy(bl.colour);
                tl.colour.copy(bl.colour);
                tr.colour.copy(bl.colour);

                vb.pushQuad(bl, br, tl, tr);
            }

            x += ADVANCE;
        }

        vb.compile();
    }

    public void render(float x, float y, float size, GLVertexBuffer vb)
    {
        render(x, y, size, vb, 1.0f);
    }

    /**
     * (x, y) is the left end and the bottom of the first line, in virtual units. The blend
     * function is the caller's; alpha scales colour and alpha alike, so it also fades text drawn
     * with additive blending.
     */
    public void render(float x, float y, float size, GLVertexBuffer vb, float alpha)
    {
        // clip = 2*f - 1 with f from the mapping above; a line is size/60 units
        float cx = 2.0f * Widgets.UI_SCALE * wAspectFactor, cy = 2.0f * Widgets.UI_SCALE * hAspectFactor;
        float line = size / 60.0f;

        shader.apply();
        shader.setTexture("fontTexture", texture);
        shader.setVector("transform", cx * line, cy * line, cx * x + 2.0f * wAspectOffset - 1.0f, cy * y + 2.0f * hAspectOffset - 1.0f);
        shader.setVector("colour", alpha, alpha, alpha, alpha);

        vb.render();
    }
}
