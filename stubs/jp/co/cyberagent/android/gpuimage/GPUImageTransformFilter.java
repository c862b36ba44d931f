// Stand-in for GPUImage's transform filter: keeps the 4x4 transform, changes no pixels.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageTransformFilter extends GPUImageFilter {
    private float[] transform3D = new float[16];

    public void setTransform3D(float[] transform3D) {
        this.transform3D = transform3D;
    }
}
