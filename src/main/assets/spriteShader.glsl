// Player sprite frames (util/AnimSprite.java): a world-space quad showing one cell of the sheet.
// offsetUVW.xy = cell origin, offsetUVW.z = cell size; colour tints; distort.x = time and
// distort.y = amount of a horizontal wave (fading trail frames waver).

varying vec2 vTexCoord;

#ifdef VERTEX
attribute vec3 vertexPosition;
attribute vec3 vertexTexCoord0;

uniform mat4 matWorldViewProj;

void main()
{
    gl_Position = matWorldViewProj * vec4(vertexPosition, 1.0);
    vTexCoord = vertexTexCoord0.xy;
}
#endif

#ifdef FRAGMENT
uniform sampler2D diffuseTileTexture;
uniform vec4 offsetUVW;
uniform vec4 colour;
uniform vec4 distort;

void main()
{
    vec2 uv = vTexCoord;
    uv.x += sin(uv.y * 20.0 + distort.x * 10.0) * 0.05 * distort.y;
    uv = offsetUVW.xy + clamp(uv, 0.0, 1.0) * offsetUVW.z;
    gl_FragColor = texture2D(diffuseTileTexture, uv) * colour;
}
#endif
