// Widgets (util/Widgets.java) draw one fquad per widget in screen space, no matrices.
// offset.xy = quad centre, offset.zw = half-size, both in UI units x 0.1 with the aspect offset
// folded in; aspectCorrection.xy turns them into screen fractions from the bottom left.
// rotation.x turns the quad (radians); scale.xy zooms and scale.zw scrolls the texture.
// The fade quad binds no texture, which samples black, so colour.a fades to black.

varying vec2 vTexCoord;

#ifdef VERTEX
attribute vec3 vertexPosition;
attribute vec3 vertexTexCoord0;

uniform vec4 aspectCorrection;
uniform vec4 offset;
uniform vec4 scale;
uniform vec4 rotation;

void main()
{
    float c = cos(rotation.x);
    float s = sin(rotation.x);
    vec2 p = vertexPosition.xy * offset.zw;
    p = vec2(c * p.x - s * p.y, s * p.x + c * p.y);
    vec2 screen = (offset.xy + p) * aspectCorrection.xy;
    gl_Position = vec4(screen * 2.0 - 1.0, 0.0, 1.0);
    vTexCoord = vertexTexCoord0.xy * scale.xy + scale.zw;
}
#endif

#ifdef FRAGMENT
uniform sampler2D diffuseTexture;
uniform vec4 colour;

void main()
{
    gl_FragColor = texture2D(diffuseTexture, vTexCoord) * colour;
}
#endif
