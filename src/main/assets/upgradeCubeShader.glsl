// The spinning upgrade cube (game/GameObject.java): each face shows the whole texture, shaded by
// how much it faces the viewer (eye-space normal through matNormal) and pulsing with time.

varying vec2 vTexCoord;
varying float vShade;

#ifdef VERTEX
attribute vec3 vertexPosition;
attribute vec3 vertexNormal;
attribute vec3 vertexTexCoord0;

uniform mat4 matWorldViewProj;
uniform mat4 matNormal;
uniform float time;

void main()
{
    gl_Position = matWorldViewProj * vec4(vertexPosition, 1.0);
    vec3 n = normalize((matNormal * vec4(vertexNormal, 0.0)).xyz);
    vShade = 0.45 + 0.55 * max(n.z, 0.0) + 0.15 * sin(time * 3.0);
    vTexCoord = vertexTexCoord0.xy;
}
#endif

#ifdef FRAGMENT
uniform sampler2D diffuseTexture;

void main()
{
    vec4 c = texture2D(diffuseTexture, vTexCoord);
    gl_FragColor = vec4(c.rgb * vShade, c.a);
}
#endif
