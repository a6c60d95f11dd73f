package com.mirenia.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.mirenia.android.tutorial.OnBoardingTutorial;
import com.mirenia.android.tutorial.OnScreenTutorialCamera;
import com.mirenia.android.tutorial.OnScreenTutorialEditView;
import com.mirenia.android.utils.AccountHelper;
import com.mirenia.android.utils.LockableViewPager;

import java.io.File;

/**
 * The main screen: a pager over the camera (page 0), the checkout (1), the editor (2) and the
 * settings (3), which all share one ImageStore of the app's photo and edited folders.
 */
public class FragmentsActivity extends FragmentActivity {
    /**
     * Time the camera preview shows before its tutorial opens over it.
     */
    private static final int CAMERA_TUTORIAL_DELAY = 1000;

    CameraFragment captureController;
    GalleryFragment galleryController;
    EditViewFragment editController;
    SettingsMenuFragment settingsController;
    /**
     * The low-battery warning; BatteryLevelReceiver creates and shows it.
     */
    AlertDialog dialog;
    private BatteryLevelReceiver batteryReceiver;
    private LockableViewPager viewPager;
    private FragmentsPagerAdapter pagerAdapter;
    private ImageStore imageStore;
    private boolean inputLocked;
    private boolean resumed;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragments_activity);

        // load creates both folders when they are missing.
        File root = AccountHelper.getExternalStorageDir();
        imageStore = new ImageStore();
        imageStore.load(new File(root, "photos").getPath(), new File(root, "edited").getPath());

        captureController = new CameraFragment();
        galleryController = new GalleryFragment();
        editController = new EditViewFragment();
        settingsController = new SettingsMenuFragment();
        captureController.setImageStore(imageStore);
        galleryController.imageStore = imageStore;
        editController.setImageStore(imageStore);

        viewPager = (LockableViewPager) findViewById(R.id.fragments_pager);
        pagerAdapter = new FragmentsPagerAdapter(this, getSupportFragmentManager());
        // Every page keeps its view, so the editor's and camera's thumbnail strips stay in place.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != 2) {
                    // Leaving the editor asks about its unsaved strokes, as its back arrow does.
                    editController.confirmDiscardChanges(viewPager);
                }
                if (position == 1) {
                    pagerAdapter.refreshWithGallery();
                } else if (position == 2) {
                    // A picture exported meanwhile leaves the editor for the first one left.
                    editController.selectFirstAvailable();
                }
            }
        });

        batteryReceiver = new BatteryLevelReceiver(this);

        if (AppSettings.getInstance(this).isFirstRun()) {
            startActivity(new Intent(this, OnBoardingTutorial.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onPause() {
        resumed = false;
        unregisterReceiver(batteryReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        imageStore.release();
        super.onDestroy();
    }

    /**
     * While input is locked every touch of the screen is dropped.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (inputLocked) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public void lockInput() {
        inputLocked = true;
    }

    public void unlockInput() {
        inputLocked = false;
    }

    public LockableViewPager getViewPager() {
        return viewPager;
    }

    public EditViewFragment getEditController() {
        return editController;
    }

    /**
     * The camera fragment, whose settings the settings page changes.
     */
    public CameraFragment getCaptureController() {
        return captureController;
    }

    public ImageStore getImageStore() {
        return imageStore;
    }

    /**
     * Opens the editor's tutorial, around its foreground button, the first time the user picks a
     * painting mode; the editor's hint arrow ends with it.
     */
    void showEditTutorial() {
        AppSettings settings = AppSettings.getInstance(this);
        if (!settings.isEditTutorialShown()) {
            settings.setEditTutorialShown(true);
            editController.disableArrowAnimation();
            Point center = new Point();
            editController.fillForegroundLocation(center);
            startActivity(new Intent(this, OnScreenTutorialEditView.class)
                    .putExtra("center_x", center.x).putExtra("center_y", center.y));
        }
    }

    /**
     * Opens the camera tutorial around the preview's centre, once, while it is pending and the
     * camera page shows. Callable from any thread; the camera keeps running under the tutorial.
     */
    public void scheduleCameraTutorial() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppSettings settings = AppSettings.getInstance(FragmentsActivity.this);
                if (!resumed || viewPager.getCurrentItem() != 0 || !settings.isTutorialPending()) {
                    return;
                }
                Point center = new Point();
                captureController.fillPreviewCenter(center);
                Intent intent = new Intent(FragmentsActivity.this, OnScreenTutorialCamera.class);
                intent.putExtra("center_x", center.x);
                intent.putExtra("center_y", center.y);
                settings.setTutorialPending(false);
                captureController.setPaused(true);
                startActivity(intent);
            }
        }, CAMERA_TUTORIAL_DELAY);
    }
}
