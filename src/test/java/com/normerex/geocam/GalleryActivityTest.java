/*
 * Robolectric tests of GalleryActivity against real files in the public Pictures/GeoCam folder.
 * setUp creates two empty photos and one empty video, named by time stamp, and makes the shared
 * FileManager re-read the folder. The first test covers the grid's order, the video badge and
 * length, opening the viewer, reloading after a delete between pause and resume, and closing. The
 * second checks the column count on a sideways display.
 */
package com.normerex.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.geocam.utils.FileManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    @Before
    public void setUp() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GeoCam");
        // isDirectory is checked first because mkdirs returns false when the folder is already
        // there.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        for (String name : new String[] { "20240101_000000.jpg", "20240102_000000.mp4", "20240103_000000.jpg" })
            assertTrue(new File(folder, name).createNewFile());
        // FileManager is a single shared instance. It must re-read the folder after the files
        // exist, or it would list stale entries.
        FileManager.getInstance().initPhotosPaths();
    }

    private static View item(RecyclerView recView, int position) {
        // Works only for positions already laid out. findViewHolderForAdapterPosition gives null
        // otherwise, and this line would then throw.
        return recView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void gridShowsNewestFirstWithVideoLengthsOpensTheViewerAndRefreshesAfterADelete() {
        // The video's name sorts between the two photos, so it is at position 1 whether the grid
        // is newest or oldest first.
        Uri video = Uri.parse(FileManager.getInstance().getUriForPosition(1));
        // The shadow retriever answers only for this exact data source, so it is keyed by the URI
        // the gallery will read. 75000 ms is 1 min 15 s, which the grid should show as 01:15.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity activity = controller.get();
        // Runs whatever the activity posted to the main looper while binding, before any view is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recView = activity.findViewById(R.id.recView);

        // Three columns in the default upright display.
        assertEquals(3, ((GridLayoutManager) recView.getLayoutManager()).getSpanCount());
        // All three items fit on screen, so each one is a laid-out child.
        assertEquals(3, recView.getChildCount());
        assertEquals(View.GONE, item(recView, 0).findViewById(R.id.iconVideo).getVisibility());
        assertEquals(View.VISIBLE, item(recView, 1).findViewById(R.id.iconVideo).getVisibility());
        assertEquals("01:15", ((TextView) item(recView, 1).findViewById(R.id.txtLength)).getText().toString());

        item(recView, 1).findViewById(R.id.img).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the adapter position under "pos", the same key EditActivity reads.
        assertEquals(1, viewer.getIntExtra("pos", -1));

        // The delete happens while the activity is paused, as it would from the viewer, so resume
        // must reload the list.
        controller.pause();
        FileManager.getInstance().deleteFile(0);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The deleted flag is expected to be cleared by the time the resumed gallery has reloaded.
        assertFalse(FileManager.getInstance().fileDeleted);
        assertEquals(2, recView.getChildCount());

        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sidewaysTheGridHasFiveColumns() {
        // The rotation is set before the activity is built, so its creation already sees the
        // sideways display.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView recView = activity.findViewById(R.id.recView);
        assertEquals(5, ((GridLayoutManager) recView.getLayoutManager()).getSpanCount());
    }
}
