package com.mirenia.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirenia.android.camera.config.model.CameraConfig;

/**
 * The app's stored settings, kept in SharedPreferences. Aspect ratio codes: 0 is 4:3, 1 is 1:1,
 * 2 is 16:9.
 */
public class AppSettings {
    private static final String PREFS_NAME = "app_settings";

    private static final String FAST_DELETE = "fast_delete";
    private static final String ASPECT_RATIO = "aspect_ratio";
    private static final String CAMERA_FLASH_MODE = "camera_flash_mode";
    private static final String CAMERA_ID = "camera_id";
    private static final String CAMERA_FOCUS_MODE = "camera_focus_mode";
    private static final String CAMERA_HDR = "camera_hdr";
    private static final String ARROW_HIDDEN = "arrow_hidden";
    private static final String EDIT_TUTORIAL_SHOWN = "edit_tutorial_shown";
    private static final String CHECKOUT_TUTORIAL_SHOWN = "checkout_tutorial_shown";
    private static final String TUTORIAL_MODE = "tutorial_mode";
    private static final String TUTORIAL_PENDING = "tutorial_pending";
    private static final String SHOW_TUTORIAL = "show_tutorial";
    private static final String VIDEO_WATCHED = "video_watched";
    private static final String VIDEO_PROMPT_ENABLED = "video_prompt_enabled";
    private static final String SAVED_PICTURE_COUNT = "saved_picture_count";

    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The settings of the running application; any of its contexts will do.
     */
    public static synchronized AppSettings getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppSettings(app);
        }
        return instance;
    }

    /**
     * Later deletes skip the confirmation dialog.
     */
    public void enableFastDelete() {
        prefs.edit().putBoolean(FAST_DELETE, true).apply();
    }

    public boolean isFastDeleteEnabled() {
        return prefs.getBoolean(FAST_DELETE, false);
    }

    public int getAspectRatio() {
        return prefs.getInt(ASPECT_RATIO, 0);
    }

    public void setAspectRatio(int aspectRatio) {
        prefs.edit().putInt(ASPECT_RATIO, aspectRatio).apply();
    }

    /**
     * Returns null until a config is stored.
     */
    public CameraConfig getCameraConfig() {
        if (!prefs.contains(CAMERA_ID)) {
            return null;
        }
        return new CameraConfig(prefs.getString(CAMERA_FLASH_MODE, null),
                prefs.getInt(CAMERA_ID, 0), prefs.getString(CAMERA_FOCUS_MODE, null),
                prefs.getBoolean(CAMERA_HDR, false));
    }

    public void setCameraConfig(CameraConfig config) {
        prefs.edit()
                .putString(CAMERA_FLASH_MODE, config.getFlashMode())
                .putInt(CAMERA_ID, config.getCameraId())
                .putString(CAMERA_FOCUS_MODE, config.getFocusMode())
                .putBoolean(CAMERA_HDR, config.isHdr())
                .apply();
    }

    /**
     * True while the tutorial video has not been watched to its end: watching it still earns
     * picture credits.
     */
    public boolean hasCredits() {
        return !prefs.getBoolean(VIDEO_WATCHED, false);
    }

    public void setVideoWatched(boolean watched) {
        prefs.edit().putBoolean(VIDEO_WATCHED, watched).apply();
    }

    public void setVideoPromptEnabled(boolean enabled) {
        prefs.edit().putBoolean(VIDEO_PROMPT_ENABLED, enabled).apply();
    }

    /**
     * Whether the editor's hint arrow is hidden; nothing hides it yet, so it stays false.
     */
    public boolean isArrowHidden() {
        return prefs.getBoolean(ARROW_HIDDEN, false);
    }

    public boolean isEditTutorialShown() {
        return prefs.getBoolean(EDIT_TUTORIAL_SHOWN, false);
    }

    public void setEditTutorialShown(boolean shown) {
        prefs.edit().putBoolean(EDIT_TUTORIAL_SHOWN, shown).apply();
    }

    public boolean isCheckoutTutorialShown() {
        return prefs.getBoolean(CHECKOUT_TUTORIAL_SHOWN, false);
    }

    public void setCheckoutTutorialShown(boolean shown) {
        prefs.edit().putBoolean(CHECKOUT_TUTORIAL_SHOWN, shown).apply();
    }

    /**
     * Whether the camera runs in tutorial mode; nothing turns it on yet, so it stays false.
     */
    public boolean isTutorialMode() {
        return prefs.getBoolean(TUTORIAL_MODE, false);
    }

    /**
     * True until the camera tutorial has been shown or the tutorial video watched.
     */
    public boolean isTutorialPending() {
        return prefs.getBoolean(TUTORIAL_PENDING, true);
    }

    public void setTutorialPending(boolean pending) {
        prefs.edit().putBoolean(TUTORIAL_PENDING, pending).apply();
    }

    /**
     * False once the on-boarding tutorial has been left, which ends the first run.
     */
    public void setShowTutorial(boolean show) {
        prefs.edit().putBoolean(SHOW_TUTORIAL, show).apply();
    }

    public boolean isFirstRun() {
        return prefs.getBoolean(SHOW_TUTORIAL, true);
    }

    public int getSavedPictureCount() {
        return prefs.getInt(SAVED_PICTURE_COUNT, 0);
    }

    public void setSavedPictureCount(int count) {
        prefs.edit().putInt(SAVED_PICTURE_COUNT, count).apply();
    }
}
