// Big props and upgrade halos (game/GameObject.java): a world-space quad showing its whole
// texture, shifted by uvOffset.xy (the teleporter glow scrolls u).

varying vec2 vTexCoord;

#ifdef VERTEX
attribute vec3 vertexPosition;
attribute vec3 vertexTexCoord0;

uniform mat4 matWorldViewProj;
uniform vec4 uvOffset;

void main()
{
    gl_Position = matWorldViewProj * vec4(vertexPosition, 1.0);
    vTexCoord = vertexTexCoord0.xy + uvOffset.xy;
}
#endif

#ifdef FRAGMENT
uniform sampler2D diffuseTexture;

void main()
{
    gl_FragColor = texture2D(diffuseTexture, vTexCoord);
}
#endif
