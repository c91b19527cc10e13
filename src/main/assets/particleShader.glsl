// Particles and the dash trail (game/ParticleEffects.java): a world-space quad showing one cell.
// offsetUVW.xy = cell origin, offsetUVW.z = cell size ((0,0,1) for the whole trail texture);
// colour tints.

varying vec2 vTexCoord;

#ifdef VERTEX
attribute vec3 vertexPosition;
attribute vec3 vertexTexCoord0;

uniform mat4 matWorldViewProj;
uniform vec4 offsetUVW;

void main()
{
    gl_Position = matWorldViewProj * vec4(vertexPosition, 1.0);
    vTexCoord = offsetUVW.xy + vertexTexCoord0.xy * offsetUVW.z;
}
#endif

#ifdef FRAGMENT
uniform sampler2D diffuseTileTexture;
uniform vec4 colour;

void main()
{
    gl_FragColor = texture2D(diffuseTileTexture, vTexCoord) * colour;
}
#endif
