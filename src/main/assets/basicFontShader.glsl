// Text of GLText: one quad per glyph, positions in line heights.
// transform: xy scale and zw offset from line heights to clip space.
// colour: multiplies colour and alpha alike, so a fade also works under additive blending.
// fontTexture: white glyphs on transparent; only the alpha is used.

varying vec2 uv;
varying vec3 tint;

#ifdef VERTEX
uniform vec4 transform;

attribute vec3 vertexPosition;
attribute vec3 vertexTexCoord0;
attribute vec3 vertexColour;

void main()
{
    uv = vertexTexCoord0.xy;
    tint = vertexColour;
    // z = -1 is the near plane: the world's depth test never hides the text
    gl_Position = vec4(vertexPosition.xy * transform.xy + transform.zw, -1.0, 1.0);
}
#endif

#ifdef FRAGMENT
uniform vec4 colour;
uniform sampler2D fontTexture;

void main()
{
    float coverage = texture2D(fontTexture, uv).a;
    gl_FragColor = vec4(tint * colour.rgb, colour.a) * coverage;
}
#endif
