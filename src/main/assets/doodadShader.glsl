// Background and far map tiles (game/GameMap.java, alpha modes 3 and 4), from the doodad sheet.
// Same inputs and lighting as mapShader.glsl, but matte: the gloss and reflection textures, the
// view-projection and normal matrices and cameraPos are set by GameMap and left unused here.
// Attributes: vertexTexCoord0.xy = place in the tile (0..1), .z = ambient occlusion;
// vertexParam.xy = the tile's cell in the 16 x 16 sheet (ids past 255 wrap); vertexParam2.xy =
// tile x, y; vertexColour = light baked from the map's lights.
// Light positions are world (tile) coordinates. v * matWorldInvTrans is inverse(world) * v, which
// brings them into the block's own space, where vertexPosition and vertexNormal are.
// light0..3 are the dynamic lights, light4..7 the block's static lights (set only on graphics
// level 1 and up; level 0 uses the baked vertexColour instead). Pos.w = falloff, Col.w = intensity:
// a light gives colour * intensity / (intensity + falloff * d^2).
// The sun sits far out along sunLightDir. ambientLighting.w is the strength of the player's light
// at mainLightPos. The overlay (grey = no change) spreads over 16 x 16 tiles; the glow sheet adds
// light and pulses with time.

varying vec2 vCell;
varying vec2 vOverlay;
varying vec3 vLight;

#ifdef VERTEX
attribute vec3 vertexPosition;
attribute vec3 vertexNormal;
attribute vec3 vertexTexCoord0;
attribute vec3 vertexColour;
attribute vec3 vertexParam;
attribute vec3 vertexParam2;

uniform mat4 matWorldViewProj;
uniform mat4 matWorldInvTrans;
uniform mat4 matViewProj;
uniform mat4 matNormal;
uniform vec4 cameraPos;
uniform float graphicsLevel;
uniform vec4 ambientLighting;
uniform vec4 mainLightPos;
uniform vec4 sunLightDir;
uniform vec4 sunLightCol;
uniform vec4 light0Pos;
uniform vec4 light0Col;
uniform vec4 light1Pos;
uniform vec4 light1Col;
uniform vec4 light2Pos;
uniform vec4 light2Col;
uniform vec4 light3Pos;
uniform vec4 light3Col;
uniform vec4 light4Pos;
uniform vec4 light4Col;
uniform vec4 light5Pos;
uniform vec4 light5Col;
uniform vec4 light6Pos;
uniform vec4 light6Col;
uniform vec4 light7Pos;
uniform vec4 light7Col;

vec3 toBlock(vec3 p)
{
    return (vec4(p, 1.0) * matWorldInvTrans).xyz;
}

vec3 pointLight(vec4 pos, vec4 col)
{
    vec3 l = toBlock(pos.xyz) - vertexPosition;
    float d2 = dot(l, l);
    // half-Lambert, so lights just in front of the tiles still reach their faces
    float facing = 0.5 + 0.5 * dot(vertexNormal, l * inversesqrt(d2 + 0.0001));
    return col.rgb * facing * col.w / (col.w + pos.w * d2 + 0.0001);
}

void main()
{
    gl_Position = matWorldViewProj * vec4(vertexPosition, 1.0);
    // fract keeps the coordinates near 0..1 for mediump; the textures repeat
    vCell = fract(vertexParam.xy) + vertexTexCoord0.xy / 16.0;
    vOverlay = fract(vertexParam2.xy / 16.0) + vec2(vertexTexCoord0.x, 1.0 - vertexTexCoord0.y) / 16.0;

    vec3 sun = (vec4(sunLightDir.xyz, 0.0) * matWorldInvTrans).xyz;
    sun *= inversesqrt(dot(sun, sun) + 0.0001);

    vec3 staticLights = vertexColour;
    if (graphicsLevel >= 1.0) {
        staticLights = pointLight(light4Pos, light4Col) + pointLight(light5Pos, light5Col)
                     + pointLight(light6Pos, light6Col) + pointLight(light7Pos, light7Col);
    }

    vLight = ambientLighting.rgb * vertexTexCoord0.z
           + sunLightCol.rgb * max(dot(vertexNormal, sun), 0.0)
           + pointLight(vec4(mainLightPos.xyz, 0.1), vec4(vec3(ambientLighting.w), 1.0))
           + pointLight(light0Pos, light0Col) + pointLight(light1Pos, light1Col)
           + pointLight(light2Pos, light2Col) + pointLight(light3Pos, light3Col)
           + staticLights;
}
#endif

#ifdef FRAGMENT
uniform sampler2D mapDiffuseTileTexture;
uniform sampler2D mapGlossMapTexture;
uniform sampler2D mapReflectionTexture;
uniform sampler2D mapOverlayTexture;
uniform sampler2D mapGlowTexture;
uniform float time;
uniform float backgroundFade;

void main()
{
    vec4 tile = texture2D(mapDiffuseTileTexture, vCell);
    vec3 c = tile.rgb * vLight * texture2D(mapOverlayTexture, vOverlay).rgb * 2.0;
    c += texture2D(mapGlowTexture, vCell).rgb * (0.75 + 0.25 * sin(time * 3.0));
    gl_FragColor = vec4(c * backgroundFade, tile.a);
}
#endif
