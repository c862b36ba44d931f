/*
 * Checks the unit-conversion helpers, the FileManager list and the grid spacing decoration on
 * concrete inputs. The FileManager test works on empty files in Pictures/GeoCam. The spacing test
 * feeds the decoration a RecyclerView with a fixed adapter position, so offsets can be read
 * without an adapter or a layout.
 */
package com.normerex.geocam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void coordinatesAndHeadings() {
        // Seconds are cut, not rounded: 12.5083° gives 30.498', and 0.498' is 29.88'', shown as
        // 29. Zero has two-digit fields and no hemisphere letter.
        assertEquals("12°30'29'' N", UnitConverter.convertLatitudeToDMS(12.5083));
        assertEquals("33°52'7'' S", UnitConverter.convertLatitudeToDMS(-33.8688));
        assertEquals("151°12'33'' E", UnitConverter.convertLongitudeToDMS(151.2093));
        assertEquals("00°00'00''", UnitConverter.convertLongitudeToDMS(0));
        // The sign stays even with zero degrees. -12.5 gives whole minutes with no decimals, while
        // 151.2093 keeps a fractional minute.
        assertEquals("-12°30'", UnitConverter.convertCoordinateToDMM(-12.5));
        assertEquals("-0°30'", UnitConverter.convertCoordinateToDMM(-0.5));
        assertEquals("151°12.559'", UnitConverter.convertCoordinateToDMM(151.2093));
        // Eight 45° sectors are centred on the compass points: 22 is still N and 23 NE, while 338
        // is NW and 339 N again.
        assertEquals("N", UnitConverter.headingSymbol(22));
        assertEquals("NE", UnitConverter.headingSymbol(23));
        assertEquals("SW", UnitConverter.headingSymbol(248));
        assertEquals("NW", UnitConverter.headingSymbol(338));
        assertEquals("N", UnitConverter.headingSymbol(339));
    }

    @Test
    public void fileManagerListsNewestFirstAddsInFrontAndDeletes() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GeoCam");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        // Created out of date order to show that the list sorts by the date in the name, latest
        // first, not by creation order.
        for (String name : new String[] { "20240102_000000.mp4", "20240101_000000.jpg", "20240103_000000.jpg" })
            assertTrue(new File(folder, name).createNewFile());
        FileManager files = FileManager.getInstance();
        files.initPhotosPaths();

        assertEquals(new File(folder, "20240103_000000.jpg").getPath(), files.getPath(0));
        assertEquals(new File(folder, "20240101_000000.jpg").getPath(), files.getPath(2));
        files.addVideo(new File(folder, "20250101_000000.mp4"));
        assertEquals("file:///" + new File(folder, "20250101_000000.mp4").getPath(), files.getNewPhotoUri());
        files.fileDeleted = false;
        // After the add, index 1 is the 20240103 photo. Deleting it leaves three entries and moves
        // the video to 1, and index 3, past the end, gives null.
        files.deleteFile(1);
        assertTrue(files.fileDeleted);
        assertEquals(3, files.getFilesCount());
        assertEquals(new File(folder, "20240102_000000.mp4").getPath(), files.getPath(1));
        assertNull(files.getPath(3));
    }

    private static Rect offsets(GridSpacingItemDecoration decoration, int position) {
        // Fixing getChildAdapterPosition lets the decoration compute offsets for any position with
        // no adapter; the state argument is null.
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication()) {
            @Override
            public int getChildAdapterPosition(View child) {
                return position;
            }
        };
        Rect rect = new Rect();
        decoration.getItemOffsets(rect, new View(RuntimeEnvironment.getApplication()), parent, null);
        return rect;
    }

    @Test
    public void gridSpacingSharesTheGapsBetweenColumns() {
        // With 3 columns and spacing 12, column c gets left 4c and right 8 − 4c, so every cell
        // gives up 8 in total; rows after the first get top 12.
        GridSpacingItemDecoration inner = new GridSpacingItemDecoration(3, 12, false);
        assertEquals(new Rect(0, 0, 8, 0), offsets(inner, 0));
        assertEquals(new Rect(4, 12, 4, 0), offsets(inner, 4));
        assertEquals(new Rect(8, 12, 0, 0), offsets(inner, 5));

        // With edges, left is 12 − 4c and right 4(c + 1), so every cell gives up 16. Only the
        // first row gets a top of 12, and every item gets a bottom of 12.
        GridSpacingItemDecoration withEdge = new GridSpacingItemDecoration(3, 12, true);
        assertEquals(new Rect(12, 12, 4, 12), offsets(withEdge, 0));
        assertEquals(new Rect(8, 0, 8, 12), offsets(withEdge, 4));
        assertEquals(new Rect(4, 0, 12, 12), offsets(withEdge, 5));
    }
}
