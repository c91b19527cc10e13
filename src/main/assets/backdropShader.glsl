// Backdrop layers (game/Backdrop.java): a world-space quad far behind the map. uv = quad uv *
// uvParams.x + uvParams.yz (the map's background offset); fade.x * fade.y fades the layer, and
// specialfx.rgb tints it. Drawn with blend ONE, ONE_MINUS_SRC_ALPHA, so the output is
// premultiplied: a faded opaque layer lets the clear colour through.

varying vec2 vTexCoord;

#ifdef VERTEX
attribute vec3 vertexPosition;
attribute vec3 vertexTexCoord0;

uniform mat4 matWorldViewProj;
uniform vec4 uvParams;

void main()
{
    gl_Position = matWorldViewProj * vec4(vertexPosition, 1.0);
    // GLPrimitives.quad has v = 0 at the bottom, images have their top row at v = 0
    vec2 uv = vec2(vertexTexCoord0.x, 1.0 - vertexTexCoord0.y);
    // fract keeps the growing scroll offsets small; the texture repeats anyway
    vTexCoord = uv * uvParams.x + fract(uvParams.yz);
}
#endif

#ifdef FRAGMENT
uniform sampler2D mapBackgroundTileTexture;
uniform vec4 fade;
uniform vec4 specialfx;

void main()
{
    vec4 c = texture2D(mapBackgroundTileTexture, vTexCoord);
    float f = fade.x * fade.y;
    gl_FragColor = vec4(c.rgb * specialfx.rgb * f, c.a * f);
}
#endif
