// Stand-in for GPUImage's filter group: hands each frame to its filters in order.
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    @Override
    void onFrame(byte[] data, int width, int height) {
        for (GPUImageFilter filter : filters) {
            filter.onFrame(data, width, height);
        }
    }
}
