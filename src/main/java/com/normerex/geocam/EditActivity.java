/*
 * Rotates a stored photo in 90 degree steps and writes the turned pixels as a new JPEG next to the
 * original. The "pos" extra picks both the file path and the displayed image from the shared
 * FileManager. Rotate taps only turn the ImageView. save() applies the same angle to a freshly
 * decoded copy, registers the new file with FileManager and the media scanner, and returns
 * RESULT_OK.
 */
package com.normerex.geocam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.normerex.geocam.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the photo at the "pos" extra by 90 degrees a tap and saves the result as a new photo
 * beside it, first in FileManager. Leaving without saving writes nothing and gives
 * RESULT_CANCELED.
 */
public class EditActivity extends AppCompatActivity {
    /**
     * File of the photo being edited. save() decodes it again and puts the new file in its parent
     * folder.
     */
    private String path;
    /**
     * Only ever 0, 90, 180 or 270. The view shows this angle and save() applies the same value to
     * the pixels.
     */
    private int degree = 0;
    private ImageView imgPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit);

        // A missing extra falls back to position 0.
        int position = getIntent().getIntExtra("pos", 0);
        path = FileManager.getInstance().getPath(position);
        imgPhoto = findViewById(R.id.imgPhoto);
        ImageLoader.getInstance().displayImage(FileManager.getInstance().getUriForPosition(position), imgPhoto);

        findViewById(R.id.btnRotate).setOnClickListener(v -> {
            // The modulo wraps a fourth tap back to 0: 270 + 90 = 360, and 360 % 360 = 0.
            degree = (degree + 90) % 360;
            imgPhoto.setRotation(degree);
        });

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    /**
     * The new file is named by the time to the second, as MainActivity names its photos.
     */
    private void save() {
        // A null result from an unreadable or non-image file means nothing is written and the
        // activity stays open.
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // With degree 0 the matrix is the identity. With 90 or 270, a W x H bitmap comes out H x
        // W. The final true turns on filtering while resampling.
        Bitmap turned = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        // Locale.US keeps the name's digits ASCII whatever the device language is.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(new File(path).getParentFile(), timeStamp + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            turned.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed write, FileManager is not told of the file and no result is set.
            return;
        }

        // FileManager learns of the file before RESULT_OK is returned to the caller.
        FileManager.getInstance().addPhoto(file);
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
        setResult(RESULT_OK);
        finish();
    }
}
