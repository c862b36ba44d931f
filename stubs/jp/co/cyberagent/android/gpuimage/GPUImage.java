// Stand-in for GPUImage (a renderer, not served here; no OpenGL under the host). It takes the
// camera's preview frames, keeps the latest one and hands each to the current filter; it turns
// the latest frame into a picture on request, without applying the filters.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.hardware.Camera;

public class GPUImage {
    private GPUImageFilter filter = new GPUImageFilter();
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private int rotation;
    private boolean flipHorizontal;

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        rotation = degrees;
        this.flipHorizontal = flipHorizontal;
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback((data, c) -> onPreviewFrame(data, size.width, size.height));
        camera.startPreview();
    }

    private synchronized void onPreviewFrame(byte[] data, int width, int height) {
        frame = data;
        frameWidth = width;
        frameHeight = height;
        filter.onFrame(data, width, height);
    }

    /** The latest NV21 frame as a bitmap, turned clockwise by the camera's rotation plus degree. */
    synchronized Bitmap getLatestFrame(int degree) {
        if (frame == null) {
            return null;
        }
        int w = frameWidth;
        int h = frameHeight;
        int turn = ((rotation + degree) % 360 + 360) % 360;
        boolean sideways = turn == 90 || turn == 270;
        int outWidth = sideways ? h : w;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = frame[y * w + x] & 0xff;
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int v = (frame[uv] & 0xff) - 128;
                int u = (frame[uv + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                int sx = flipHorizontal ? w - 1 - x : x;
                int dx = turn == 90 ? h - 1 - y : turn == 180 ? w - 1 - sx : turn == 270 ? y : sx;
                int dy = turn == 90 ? sx : turn == 180 ? h - 1 - y : turn == 270 ? w - 1 - sx : y;
                pixels[dy * outWidth + dx] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, sideways ? w : h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }
}
