// Placeholder orb: one solid disc in the body colour of the state's palette.
precision mediump float;
uniform vec2 uResolution;
uniform vec4 uPhase;
uniform float uBreath;
uniform vec3 uPaletteA;
uniform vec3 uPaletteB;
uniform vec3 uPaletteC;
uniform vec2 uTouch;
uniform float uTouchAge;
uniform float uTouchStrength;
uniform float uQuality;
uniform vec2 uHeartbeat;
uniform vec4 uRotation;

void main() {
    // Radius 0.425 of the shorter side, as in the fallback; palette colours are linear.
    float radius = 0.425 * min(uResolution.x, uResolution.y);
    float alpha = clamp(radius - distance(gl_FragCoord.xy, uResolution * 0.5), 0.0, 1.0);
    gl_FragColor = vec4(pow(clamp(uPaletteA, 0.0, 1.0), vec3(1.0 / 2.2)) * alpha, alpha);
}
