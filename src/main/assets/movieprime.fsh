#extension GL_OES_EGL_image_external : require
// Movie sphere: a video-range (16-235) frame is expanded to full range unless fullRange is set.
precision mediump float;
uniform samplerExternalOES u_Tex;
uniform bool fullRange;
varying vec2 v_UV;

void main() {
    vec4 color = texture2D(u_Tex, v_UV);
    if (!fullRange) {
        color.rgb = clamp((color.rgb - 16.0 / 255.0) * (255.0 / 219.0), 0.0, 1.0);
    }
    gl_FragColor = color;
}
