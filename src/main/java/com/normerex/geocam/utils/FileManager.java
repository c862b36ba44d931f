/*
 * Keeps an in-memory list of absolute paths for the app's media folder under the public Pictures
 * directory, shared through one lazily created instance. initPhotosPaths rebuilds the list from
 * disk in reverse name order, new captures are pushed to the front, and callers read entries by
 * index. Index 0 is therefore the newest added capture or, right after a scan, the highest path
 * name.
 */
package com.normerex.geocam.utils;

import android.os.Environment;
import android.util.Log;

import com.normerex.geocam.NVApplication;
import com.normerex.geocam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileManager {
    private static FileManager instance;
    private ArrayList<String> arrFiles = new ArrayList<>();

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }

        return instance;
    }

    public boolean fileDeleted = false;

    public String getFilesPath() {
        File path = NVApplication.getContext().getApplicationContext().getFilesDir();
        return path.toString();
    }

    /**
     * create a filename from url
     */
    public static String createFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        return url.replaceAll("[^a-zA-Z0-9]", "");
    }

    public static boolean isPhoto(String fileName) {
        // A case-sensitive suffix match without a dot: "a.JPG" gives false and "photojpg" gives
        // true.
        return fileName.endsWith("jpg") || fileName.endsWith("png") || fileName.endsWith("jpeg");
    }

    public void initPhotosPaths() {
        arrFiles.clear();

        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.folder_name));
        // A missing folder is created and leaves the list empty. An existing folder contributes
        // every entry, including non-photo files and subfolders.
        if (!f.exists()) {
            f.mkdirs();
        } else {
            File[] story_files = f.listFiles();
            if (null != story_files && story_files.length > 0) {
                for (File file : story_files) {
                    arrFiles.add(file.getAbsolutePath());
                }
            }
        }

        // Sorts in reverse lexicographic order of the full path.
        Collections.sort(arrFiles, Collections.reverseOrder());
    }

    public void addPhoto(File file) {
        Log.d("FileLog", "uri = " + file.toString());
        arrFiles.add(0, file.toString());
    }

    public void addVideo(File file) {
        Log.d("FileLog", "uri = " + file.getAbsolutePath());
        arrFiles.add(0, file.getAbsolutePath());
    }

    public void deleteFile(int position) {
        fileDeleted = true;
        // Removes only the list entry and sets fileDeleted, which nothing here clears.
        arrFiles.remove(position);
    }

    public String getNewPhotoUri() {
        return getUriForPosition(0);
    }

    public String getUriForPosition(int pos) {
        if (arrFiles.isEmpty()) {
            return null;
        }

        // An empty list gives null; a position outside the range throws.
        return "file:///" + arrFiles.get(pos);
    }

    public String getPath(int pos) {
        // Returns null when the list is empty or pos equals the size; any other out-of-range
        // position still throws.
        if (arrFiles.isEmpty() || pos == arrFiles.size()) {
            return null;
        }

        return arrFiles.get(pos);
    }

    public int getFilesCount() {
        return arrFiles.size();
    }
}
