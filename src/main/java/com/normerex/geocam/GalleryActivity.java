/*
 * Shows a full-screen grid of the app's photos and videos, reading each cell from FileManager by
 * position and opening PhotoViewActivity at the tapped index. onCreate picks 3 columns when the
 * display rotation is portrait and 5 when it is landscape, and restores the first visible position
 * that onSaveInstanceState stored. An orientation sensor listener runs between onStart and onStop.
 * It snaps readings to 0, 90 or 270 degrees, stores the angle in AppManager for other screens, and
 * locks the requested orientation through rotateViews. One MediaMetadataRetriever is shared by
 * every video bind to read durations and is released in onDestroy.
 */
package com.normerex.geocam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.geocam.utils.AppManager;
import com.normerex.geocam.utils.FileManager;
import com.normerex.geocam.utils.GridSpacingItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.Locale;

public class GalleryActivity extends AppCompatActivity {
    /**
     * Bundle key under which the first fully visible grid position is saved and restored.
     */
    private static String LASTPOS = "lastPos";
    /**
     * -1 means no position was saved; onResume then picks a position near the end of the list.
     */
    private int lastFirstVisiblePosition = -1;
    private int screenWidth;
    private GridLayoutManager manager;
    private GalleryAdapter adapter;
    /**
     * Column count of the grid, also used by RegularViewHolder to divide the screen width into
     * square cells.
     */
    private int spanCount = 3;
    /**
     * Reused for every video cell bound, so bindings run one after another through the same
     * instance until onDestroy releases it.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);

        // Must run before the adapter creates holders, because RegularViewHolder reads
        // screenWidth.
        initScreenWidth();


        findViewById(R.id.btnClose).setOnClickListener(view -> {
            finish();
        });

        if (savedInstanceState !=null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS,-1);
        }

        spanCount = 3;
        // ROTATION_90 or ROTATION_270 means the display is landscape, where 5 narrower columns are
        // used instead of 3.
        int orientation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
            spanCount = 5;
        }
        RecyclerView recView = findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        manager = new GridLayoutManager(this,spanCount);
        recView.setLayoutManager(manager);

        adapter = new GalleryAdapter();
        recView.setAdapter(adapter);

        // Given the same spanCount as the layout manager so the spacing matches the grid's
        // columns.
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));

        // Returns to the position saved before recreation; when nothing was saved the value is -1
        // and onResume chooses the position instead.
        manager.scrollToPosition(lastFirstVisiblePosition);

        // Applies the angle last stored in AppManager, possibly by another screen, so the grid
        // opens locked the same way before the sensor reports.
        rotateViews(AppManager.getInstance().currentScreenOriantation);
        myOrientationEventListener = new OrientationEventListener(GalleryActivity.this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Readings within 20 degrees of upright (340–359 or 0–19) give 0; 70–109 give 90;
                // 160–199 also give 0; 250–289 give 270. Readings in the gaps, e.g. 130, leave
                // screenDegree as it was, so the lock only changes once the device is clearly
                // turned.
                if (orientation < 340 && orientation >= 20) {
                    if (orientation >= 70 && orientation < 110) {
                        screenDegree = 90;
                    } else if (orientation >= 160 && orientation < 200) {
                        screenDegree = 0;
                    } else if (orientation >= 250 && orientation < 290) {
                        screenDegree = 270;
                    }
                } else {
                    screenDegree = 0;
                }
                // Shared so that PhotoViewActivity, which reads this value in its onCreate, starts
                // in the same orientation.
                AppManager.getInstance().currentScreenOriantation = screenDegree;
                rotateViews(screenDegree);
            }
        };
    }

    private OrientationEventListener myOrientationEventListener;
    private int screenDegree = 0;
    /**
     * Starts at -1, which no snapped angle equals, so the first rotateViews call always sets an
     * orientation.
     */
    private int lastScreenDegree = -1;

    /**
     * Skips repeats, so setRequestedOrientation is only called when the snapped angle changes. 90
     * maps to reverse landscape, 270 to landscape, and anything else to portrait.
     */
    private void rotateViews(int deg) {
        if (deg == lastScreenDegree) {
            return;
        }
        lastScreenDegree = deg;

        if (lastScreenDegree==90) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        else if (lastScreenDegree==270) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Broadcasts the ad request before super finishes the activity.
     */
    @Override
    public void onBackPressed() {
        //ask for an ad to be shown
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is enabled only when the device has a usable sensor; onStop disables it so
        // no callbacks arrive while the screen is hidden.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        myOrientationEventListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Frees the shared retriever once no more cells can be bound.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // PhotoViewActivity sets this flag when the editor returns OK. The grid rebinds once on
        // return and clears the flag so later resumes skip the refresh.
        if(FileManager.getInstance().fileDeleted){
            FileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }
        // Only on a first resume with nothing saved: with 20 files it scrolls to position 17,
        // bringing the last items into view.
        if(lastFirstVisiblePosition==-1){
            lastFirstVisiblePosition = FileManager.getInstance().getFilesCount()-3;
            manager.scrollToPosition(lastFirstVisiblePosition);

        }
    }

    /**
     * Stores the display width in pixels, used to size the square cells.
     */
    public void initScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the first fully visible cell at save time, so onCreate can scroll back to it
        // after recreation.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS,lastFirstVisiblePosition);
    }

    /**
     * Holds no list of its own. The item count and each cell come straight from FileManager by
     * position, so changes there only show after notifyDataSetChanged.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery,parent,false);
            return new RegularViewHolder(rootView);
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RegularViewHolder mHolder = (RegularViewHolder) holder;

            String uri = FileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(uri, mHolder.img);

            // Holders are recycled, so both branches set the badge and length visibility
            // explicitly.
            if(FileManager.isPhoto(uri)){
                mHolder.iconVideo.setVisibility(View.GONE);
                mHolder.txtLength.setVisibility(View.GONE);

            }else {
                mHolder.iconVideo.setVisibility(View.VISIBLE);
                mHolder.txtLength.setVisibility(View.VISIBLE);
                try {
                    Uri path = Uri.parse(uri);
                    // Reads the video's metadata through the shared retriever. Any failure, such
                    // as a bad uri, a missing duration or a parse error, is caught and logged, and
                    // the cell is still bound.
                    retriever.setDataSource(NVApplication.getContext(), path);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    // Placeholder, so a failure after this point leaves "00:00" rather than a
                    // recycled cell's old length.
                    mHolder.txtLength.setText("00:00");

                    // Duration is in milliseconds. For example, 3725000 ms gives 3725 s, so hours
                    // 1, minutes 2, seconds 5, shown as "01:02:05"; 65000 ms gives "01:05".
                    long fullSeconds = Long.parseLong(time) / 1000;

                    long hours = fullSeconds / 3600;
                    long minutes = (fullSeconds - hours * 3600) / 60;
                    long seconds = fullSeconds - (hours * 3600 + minutes * 60);
                    String minutesString;
                    String secondString;
                    if (minutes < 10) {
                        minutesString = String.format(Locale.US, "0%d", minutes);
                    } else {
                        minutesString = String.valueOf(minutes);
                    }
                    if (seconds < 10) {
                        secondString = String.format(Locale.US, "0%d", seconds);
                    } else {
                        secondString = String.valueOf(seconds);
                    }
                    if (hours == 0) {
                        mHolder.txtLength.setText(String.format("%s:%s", minutesString, secondString));
                    } else {
                        mHolder.txtLength.setText(String.format(Locale.US,"%02d:%s:%s",hours, minutesString, secondString));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }

            mHolder.img.setTag(position);
            mHolder.img.setOnClickListener(v->{
                Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                // Reads the adapter position at click time rather than the bound one, so the index
                // stays correct if items shifted after binding. PhotoViewActivity reads it as
                // "pos".
                intent.putExtra("pos",holder.getAdapterPosition());
                startActivity(intent);
            });

        }


        @Override
        public int getItemCount() {
            return FileManager.getInstance().getFilesCount();
        }


        /**
         * Forces each thumbnail square, with its side equal to screenWidth/spanCount; for example,
         * 1080 px over 3 columns gives 360×360.
         */
        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img,iconVideo;
            TextView txtLength;
            public RegularViewHolder(@NonNull View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                txtLength = itemView.findViewById(R.id.txtLength);
                img.getLayoutParams().width =  screenWidth/spanCount;
                img.getLayoutParams().height =  img.getLayoutParams().width;
            }
        }
    }

}
