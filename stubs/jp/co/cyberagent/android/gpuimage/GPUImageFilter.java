// Stand-in for GPUImage's filter base (a renderer, not served here; no OpenGL under the host).
// It takes the shader sources and uniform values without using them, changes no pixels, and
// passes each preview frame on through onFrame.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, "");
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
    }

    /** Called once a GL program exists; the stand-in has no GL context and never calls it. */
    public void onInit() {
    }

    public int getProgram() {
        return 0;
    }

    protected void setFloat(int location, float value) {
    }

    protected void setFloatVec4(int location, float[] values) {
    }

    /** One camera preview frame (NV21) reaching this filter. */
    void onFrame(byte[] data, int width, int height) {
    }
}
