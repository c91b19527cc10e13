// Object icons and beams (game/GameObject.java renderObjectIcon): a world-space quad showing one
// cell of the item sheet, repeated texTileUV.xy times along the quad (beams); colour tints.
// offsetUVW.xy = cell origin, offsetUVW.z = cell size.

varying vec2 vTexCoord;

#ifdef VERTEX
attribute vec3 vertexPosition;
attribute vec3 vertexTexCoord0;

uniform mat4 matWorldViewProj;
uniform vec4 texTileUV;

void main()
{
    gl_Position = matWorldViewProj * vec4(vertexPosition, 1.0);
    vTexCoord = vertexTexCoord0.xy * texTileUV.xy;
}
#endif

#ifdef FRAGMENT
uniform sampler2D diffuseTileTexture;
uniform vec4 offsetUVW;
uniform vec4 colour;

void main()
{
    vec2 uv = offsetUVW.xy + fract(vTexCoord) * offsetUVW.z;
    gl_FragColor = texture2D(diffuseTileTexture, uv) * colour;
}
#endif
