// Final gather (game/PostProcess.java): puts the frame on the screen, smeared a little along the
// camera's move (cameraVelocity = camera displacement in world units since the last step), and
// adds both bloom buffers when param.x (graphics level) is 2 or more. Full-screen fquad without
// matrices; the uv comes from the position because render targets have v = 0 at the bottom.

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
uniform sampler2D bloomTextureLow;
uniform sampler2D bloomTexture;
uniform vec4 param;
uniform vec4 cameraVelocity;

void main()
{
    vec2 blur = cameraVelocity.xy * 0.04;
    vec3 c = (texture2D(diffuseTexture, vTexCoord - blur).rgb
            + texture2D(diffuseTexture, vTexCoord).rgb
            + texture2D(diffuseTexture, vTexCoord + blur).rgb) / 3.0;
    if (param.x >= 2.0) {
        c += 0.5 * (texture2D(bloomTextureLow, vTexCoord).rgb + texture2D(bloomTexture, vTexCoord).rgb);
    }
    gl_FragColor = vec4(c, 1.0);
}
#endif
