// Photo sphere: the model-view and projection place the sphere. A still uploaded with
// Texture.setBitmap has its top row at t 0, so the sphere's v (0 at the bottom pole) is flipped.
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
attribute vec4 a_Position;
attribute vec2 a_UV;
varying vec2 v_UV;

void main() {
    gl_Position = u_PMatrix * u_MMatrix * a_Position;
    v_UV = vec2(a_UV.x, 1.0 - a_UV.y);
}
