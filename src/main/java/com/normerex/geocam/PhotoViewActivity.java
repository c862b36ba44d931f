/*
 * Full-screen swipeable viewer over the same FileManager list the gallery shows, opened at the
 * index passed as "pos". ViewPager pages come from SamplePagerAdapter: photos appear as zoomable
 * PhotoViews, and videos as a thumbnail with a play button that hands the file to an external
 * player through a FileProvider uri. The title shows "n/total", and buttons share or delete the
 * current item or send a photo to EditActivity. An OK result from the editor reloads every page
 * and jumps to the first. Tapping a page toggles the bars, and orientation locking works as in the
 * gallery, sharing the stored angle through AppManager.
 */
package com.normerex.geocam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normerex.geocam.utils.AppManager;
import com.normerex.geocam.utils.FileManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

public class PhotoViewActivity extends AppCompatActivity {
    private TextView txtTitle;
    private ViewPager pager;
    /**
     * Index of the shown item. onPageSelected keeps it in sync with the pager, and it is saved
     * under "pos".
     */
    private int position = 0;
    private View layBar,bottomBar;
    private SamplePagerAdapter adapter;
    private ImageView btnEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);

        // Saved state takes precedence over the intent, so recreation keeps the page the user
        // swiped to instead of the one first opened.
        if (savedInstanceState !=null) {
            position = savedInstanceState.getInt("pos",0);
        }
        else {
            if (getIntent() !=null) {
                position = getIntent().getIntExtra("pos",0);
            }
        }

        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);
        btnEdit = findViewById(R.id.btnEdit);



        findViewById(R.id.btnBack).setOnClickListener(v->{
            finish();
        });

        pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                PhotoViewActivity.this.position = position;
                updateTitleText();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        adapter = new SamplePagerAdapter();
        pager.setAdapter(adapter);
        // Called explicitly because setCurrentItem fires onPageSelected only when the page differs
        // from 0.
        updateTitleText();

        pager.setCurrentItem(position);

        // A long press on the title shows a dialog whose title and message are hex strings turned
        // into text at runtime by cc.
        txtTitle.setOnLongClickListener(view->{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(cc("436f7079726967687473"));
            builder.setMessage(cc("546869732070726f64756374206372656174656420616e6420636f7079726967687465642062792022496e74726f2d5622"));
            builder.setPositiveButton("OK",null);
            builder.show();
            return true;
        });

        findViewById(R.id.btnShare).setOnClickListener(v->{
            share();
        });

        findViewById(R.id.btnDelete).setOnClickListener(v->delete());

        findViewById(R.id.btnEdit).setOnClickListener(v->{
            Intent intent = new Intent(this,EditActivity.class);
            // Request code 100 is not checked; onActivityResult reacts to any OK result.
            intent.putExtra("pos",pager.getCurrentItem());
            startActivityForResult(intent,100);
        });

        //ask for an ad to be shown
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        // Same orientation handling as in the gallery, starting from the angle stored in
        // AppManager.
        rotateViews(AppManager.getInstance().currentScreenOriantation);
        myOrientationEventListener = new OrientationEventListener(PhotoViewActivity.this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Same bucketing as the gallery. Readings between the 40-degree bands leave
                // screenDegree unchanged.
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
                // Stored so the gallery opens in the same orientation when shown again.
                AppManager.getInstance().currentScreenOriantation = screenDegree;
                rotateViews(screenDegree);
            }
        };
    }

    private OrientationEventListener myOrientationEventListener;
    private int screenDegree = 0;
    private int lastScreenDegree = -1;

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
     * A null path means position is outside the list, e.g. after deletions, so the viewer closes.
     * Edit is offered only for photos. The count is 1-based: position 2 of 10 shows "3/10".
     */
    private void updateTitleText(){
        String path = FileManager.getInstance().getPath(position);
        if (path==null) {
            finish();
            return;
        }
        if (FileManager.isPhoto(path)) {
            btnEdit.setVisibility(View.VISIBLE);
        } else {
            btnEdit.setVisibility(View.GONE);
        }
        txtTitle.setText(String.format(Locale.US,"%d/%d",position+1,FileManager.getInstance().getFilesCount()));
    }
    @Override
    protected void onStart() {
        super.onStart();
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
    protected void onResume() {
        super.onResume();
        showBars();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Treats the list as changed: it flags the gallery to refresh, rebuilds every page
        // (getItemPosition returns POSITION_NONE), and returns to page 0.
        if(resultCode==RESULT_OK){
            FileManager.getInstance().fileDeleted = true;
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(0);
            updateTitleText();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pos",position);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Defaults to 0 when the key is missing.
        position = inState.getInt("pos");
        updateTitleText();
    }

    private void share(){
        // Bars are hidden while the chooser is up; onResume shows them again on return.
        hideBars();
        String path = FileManager.getInstance().getPath(position);
        File dfile =  new File(path);
        Uri uriS;
        // FileProvider builds a content uri for the file. The authority string must match a
        // provider declared for the app, and files outside its configured paths make this call
        // throw.
        uriS = FileProvider.getUriForFile(this,"com.normerex.geocamera.provider",dfile);
        // The extension check in FileManager picks the image or video MIME type for the chooser.
        if(FileManager.isPhoto(dfile.getAbsolutePath())){
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriS);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }else {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriS);
            startActivity(Intent.createChooser(shareIntent, "Share Video"));
        }
    }
    /**
     * Reads the string two characters at a time, parses each pair as a base-16 number and appends
     * it as one char, so pair "41" becomes code 65. The bound length-1 drops a trailing odd
     * character, and non-hex pairs throw NumberFormatException.
     */
    public String cc(String s) {
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < s.length() - 1; i += 2) {
            c.append((char) Integer.parseInt(s.substring(i, (i + 2)), 16));
        }
        return c.toString();
    }

    /**
     * Returns with no dialog when the pager's current index has no path. Otherwise it names the
     * type in the dialog, and only the Yes button calls deleteFile.
     */
    private void delete(){
        String path = FileManager.getInstance().getPath(pager.getCurrentItem());
        if(path==null){
            return;
        }
        String strType = "video";
        if(FileManager.isPhoto(path)){
            strType = "photo";
        }
        new AlertDialog.Builder(this)
                .setTitle("Delete "+ strType)
                .setMessage("Are you sure you want to delete this "+ strType + "?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    deleteFile();
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Removes the file from disk, and only on success also drops its MediaStore rows and its
     * FileManager entry. It then closes when the list is empty, or clamps the index: deleting
     * index 4 of 5 leaves 4 files, so position becomes 3.
     */
    private void deleteFile(){
        FileManager fileManager = FileManager.getInstance();
        String path = fileManager.getPath(position);
        File file = new File(path);
        boolean deleted = file.delete();
        if(deleted) {
            deleteFromGallery(file);
            FileManager.getInstance().deleteFile(position);
        }
        int count = FileManager.getInstance().getFilesCount();
        if(count==0){
            finish();
            return;
        }
        if(position>=fileManager.getFilesCount()){
            position = fileManager.getFilesCount()-1;
        }
        // Setting the adapter again makes the pager drop its current pages and rebuild them from
        // the updated list.
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(position);
        updateTitleText();
    }

    @Override
    public void onBackPressed() {
        //ask for an ad to be shown
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        super.onBackPressed();
    }

    /**
     * Called by a tap on any page; it flips both bars together, using the top bar's visibility as
     * the state.
     */
    private void toggleViewVisible(){
        if (layBar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void showBars(){
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // White background while the bars show, black when they are hidden, for full-screen
        // viewing.
        pager.setBackgroundColor(Color.WHITE);
    }
    private void hideBars(){
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }



    /**
     * Pages are built straight from FileManager by index, and the pager owns them: instantiateItem
     * adds each view to the container and destroyItem removes it.
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public View instantiateItem(final ViewGroup container, final int position) {
            // This uri is used only for image loading; the file path for playback is read
            // separately with getPath.
            String path = FileManager.getInstance().getUriForPosition(position);
            if(FileManager.isPhoto(path)){
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(path, photoView);

                photoView.setOnClickListener(v->toggleViewVisible());
                container.addView(photoView, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                return photoView;
            }else{
                FrameLayout frameLayout = new FrameLayout(container.getContext());
                ImageView imageView =  new ImageView(container.getContext());
                ImageView iconVideo = new ImageView(container.getContext());
                iconVideo.setImageResource(R.drawable.ic_play);
                frameLayout.addView(imageView,LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(path, imageView);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                iconVideo.setLayoutParams(params);
                frameLayout.addView(iconVideo);
                // The tag carries the file path, so the click handler reads it from the view it
                // receives.
                iconVideo.setTag(FileManager.getInstance().getPath(position));
                iconVideo.setOnClickListener(v->{
                    try {
                        File f = new File((String) v.getTag());
                        Uri u = FileProvider.getUriForFile(PhotoViewActivity.this,"com.normerex.geocamera.provider",f);
                        Intent intent = new Intent(Intent.ACTION_VIEW,u);
                        intent.setDataAndType(u,"video/*");
                        // Lets the external player read the content uri. Failures, such as no app
                        // handling the intent, are caught and logged.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });
                frameLayout.setOnClickListener(v->toggleViewVisible());
                container.addView(frameLayout, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                return frameLayout;
            }

        }

        /**
         * Marks every page stale on notifyDataSetChanged, so the pager destroys and rebuilds them
         * instead of keeping views at their old indices.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Deletes rows whose DATA column equals the path from both the images and the videos tables,
     * so the file leaves the system gallery whatever its type. Exceptions are caught and logged.
     */
    private void deleteFromGallery(File fdelete) {
        try {
            this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{fdelete.getAbsolutePath()});
            this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[]{fdelete.getAbsolutePath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
