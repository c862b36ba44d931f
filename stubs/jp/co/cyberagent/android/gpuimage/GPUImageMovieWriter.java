// Stand-in for GPUImage's movie writer (an encoder, not served here): while recording it writes
// every frame that reaches it to the output file as it is; it is not an MP4 encoder.
package jp.co.cyberagent.android.gpuimage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GPUImageMovieWriter extends GPUImageFilter {
    private OutputStream output;

    public synchronized void startRecording(String outputPath, int width, int height, int degrees) {
        try {
            output = new FileOutputStream(outputPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stopRecording() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        output = null;
    }

    @Override
    synchronized void onFrame(byte[] data, int width, int height) {
        try {
            if (output != null) {
                output.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
