// Weather layers (game/Backdrop.java): a large world-space quad in front of the backdrop. The
// texture repeats uvParams.x times and scrolls by uvParams.yz, which Backdrop moves every step;
// fade.x * fade.y fades the layer (deeper layers fainter) and specialfx.rgb tints it. Snow is
// blended additively, so the fade also scales the colour.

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
