/*
 * Supplies a GLSL fragment shader to the GPUImage pipeline and feeds it two uniforms: an intensity
 * that can change at any time and a fixed RGBA tint. The constructor only stores the values.
 * onInit runs once the GL program exists, looks up the uniform locations and uploads both values.
 */
package com.normerex.geocam.utils;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Turns each pixel to its luminance tinted by the colour (RGBA, 0..1), mixed with the original by
 * the intensity: 0 leaves the picture as it is, 1 is fully tinted.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {
    /**
     * The luminance weights sum to 1 (0.2125 + 0.7154 + 0.0721). At intensity 1, a white pixel
     * therefore becomes exactly the filter colour.
     */
    public static final String MONOCHROME_FRAGMENT_SHADER = ""
            + "precision lowp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float intensity;\n"
            + "uniform vec4 filterColor;\n"
            + "const vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float luminance = dot(textureColor.rgb, luminanceWeighting);\n"
            + "    vec4 tinted = vec4(luminance * filterColor.rgb, textureColor.a);\n"
            + "    gl_FragColor = mix(textureColor, tinted, intensity);\n"
            + "}";

    private float intensity;
    /**
     * The caller's array is kept as is and sent to the shader once, in onInit.
     */
    private final float[] color;
    private int intensityLocation;
    private int colorLocation;

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        super(NO_FILTER_VERTEX_SHADER, MONOCHROME_FRAGMENT_SHADER);
        this.intensity = intensity;
        this.color = color;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform locations belong to this program, so they are read only after super.onInit() has
        // built it.
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        colorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
        // Uploads the value given to the constructor, or the latest one passed to setIntensity.
        setIntensity(intensity);
        setFloatVec4(colorLocation, color);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        // For example, 0.5 makes each output channel half the original plus half the tinted
        // luminance.
        setFloat(intensityLocation, intensity);
    }
}
