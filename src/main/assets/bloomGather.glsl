// Bloom (game/PostProcess.java): draws the frame (then its half-size result) into a smaller
// buffer, keeping the bright part (colour squared) averaged over four taps. Full-screen fquad
// without matrices; the uv comes from the position because render targets have v = 0 at the
// bottom. PostProcess also sets param and cameraVelocity, which the bloom does not use.

varying vec2 vTexCoord;

#ifdef VERTEX
attribute vec3 vertexPosition;

void main()
{
    gl_Position = vec4(vertexPosition.xy, 0.0, 1.0);
    vTexCoord = vertexPosition.xy * 0.5 + 0.5;
}
#endif

#ifdef FRAGMENT
uniform sampler2D diffuseTexture;
uniform vec4 param;
uniform vec4 cameraVelocity;

void main()
{
    const float d = 0.004;
    vec3 c = texture2D(diffuseTexture, vTexCoord + vec2(-d, -d)).rgb
           + texture2D(diffuseTexture, vTexCoord + vec2( d, -d)).rgb
           + texture2D(diffuseTexture, vTexCoord + vec2(-d,  d)).rgb
           + texture2D(diffuseTexture, vTexCoord + vec2( d,  d)).rgb;
    c *= 0.25;
    gl_FragColor = vec4(c * c, 1.0);
}
#endif
