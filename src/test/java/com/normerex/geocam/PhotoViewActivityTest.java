/*
 * Drives the photo viewer under Robolectric over a folder of two photos and one video, checking
 * page titles, the bar toggle, sharing, deleting, playing and editing. setUp writes the three
 * files into Pictures/GeoCam and rebuilds the FileManager singleton's list, which both the
 * activity and the assertions read. The list sorts with the latest date first, so position 0 is
 * the 20240103 photo, 1 the video and 2 the older photo. Each test opens the activity at the
 * position passed in the "pos" extra and reads the intents it starts through Robolectric's
 * shadows.
 */
package com.normerex.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.normerex.geocam.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {
    /**
     * Prefix of the content URIs the FileProvider gives for files in the GeoCam folder; the share
     * and play tests compare the intents' URIs to it plus a file name.
     */
    private static final String PROVIDER = "content://com.normerex.geocamera.provider/pictures/GeoCam/";
    private File folder;

    @Before
    public void setUp() throws Exception {
        // Pictures lies under external storage, as on a device, where the FileProvider's root is
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the roots it found in a static cache: each test has new folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GeoCam");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        for (String name : new String[] { "20240101_000000.jpg", "20240102_000000.mp4", "20240103_000000.jpg" }) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                // Each file holds a real 4×2 JPEG, the .mp4 too, so the viewer can decode any page
                // and the edit test can check that a rotation swaps the sides.
                Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Rebuilds the singleton's list after the files are written, so the activity sees them at
        // the positions the tests assume.
        FileManager.getInstance().initPhotosPaths();
    }

    private static PhotoViewActivity open(int position) {
        return Robolectric.buildActivity(PhotoViewActivity.class, new Intent().putExtra("pos", position)).setup().get();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString();
    }

    /** The pager's page that shows the file at path. */
    private static ViewGroup videoPage(PhotoViewActivity activity, String path) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Only pages the pager keeps attached are its children. Each page's second child carries
        // the file path as its tag, and on a video page that child is the play icon.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof ViewGroup && path.equals(((ViewGroup) page).getChildAt(1).getTag()))
                return (ViewGroup) page;
        }
        throw new AssertionError("no page for " + path);
    }

    @Test
    public void browsesWithATitleAndATapTogglesTheBars() {
        // Position 1 is the video, so the title counts from one and the edit button is hidden;
        // moving to the photo at 2 shows it.
        PhotoViewActivity activity = open(1);
        assertEquals("2/3", title(activity));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.btnEdit).getVisibility());

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        assertEquals("3/3", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEdit).getVisibility());

        // Tapping the page hides the top bar and a second tap brings the bars back; the video page
        // is still found after moving to position 2.
        videoPage(activity, FileManager.getInstance().getPath(1)).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layBar).getVisibility());
        videoPage(activity, FileManager.getInstance().getPath(1)).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomBar).getVisibility());

        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsThePhotoThroughTheFileProvider() {
        PhotoViewActivity activity = open(0);
        activity.findViewById(R.id.btnShare).performClick();

        // The started activity is a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT
        // extra.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse(PROVIDER + "20240103_000000.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndClosesWhenNothingIsLeft() {
        PhotoViewActivity activity = open(0);
        // Always deletes the page at position 0: first the 20240103 photo, then the video, then
        // the last photo. The dialog title therefore goes photo, video, photo, and the count falls
        // 2, 1, 0.
        for (int left = 2; left >= 0; left--) {
            String path = FileManager.getInstance().getPath(0);
            activity.findViewById(R.id.btnDelete).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            String expected = path.endsWith(".mp4") ? "Delete video" : "Delete photo";
            assertEquals(expected, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the positive button posted to the main looper before the file and the
            // list are checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(new File(path).exists());
            assertEquals(left, FileManager.getInstance().getFilesCount());
            if (left > 0)
                assertEquals("1/" + left, title(activity));
        }
        // Deleting the last file finishes the viewer instead of leaving an empty pager.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePlayIconOpensTheVideoInAPlayer() {
        PhotoViewActivity activity = open(1);
        videoPage(activity, FileManager.getInstance().getPath(1)).getChildAt(1).performClick();

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse(PROVIDER + "20240102_000000.mp4"), play.getData());
        assertEquals("video/*", play.getType());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aSavedEditComesBackAsTheNewestPhoto() {
        PhotoViewActivity activity = open(0);
        activity.findViewById(R.id.btnEdit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), edit.intent.getComponent().getClassName());

        // Robolectric does not start the editor, so it is built from the captured intent; rotating
        // then saving writes a new file.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit.intent).setup().get();
        editor.findViewById(R.id.btnRotate).performClick();
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());

        File saved = new File(FileManager.getInstance().getPath(0));
        assertEquals(folder, saved.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read: the 4×2 source, once rotated, comes back
        // 2×4.
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(2, bounds.outWidth);
        assertEquals(4, bounds.outHeight);

        // Delivering RESULT_OK makes the viewer go to position 0, where the saved file now heads a
        // list of four.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("1/4", title(activity));
        assertTrue(FileManager.getInstance().fileDeleted);
    }
}
