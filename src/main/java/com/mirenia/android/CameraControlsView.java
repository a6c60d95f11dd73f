/*
 * Builds the camera screen's overlay controls from one inflated layout and routes their input to a
 * CameraActivity and a CameraFragment callback. The constructor wires the shutter, gallery,
 * settings entry, background-removal switch and zoom bar. setCamera must then supply a camera,
 * which attachCamera registers with and lays out for the current aspect mode. setMode and
 * layoutForMode size the bottom panel and markers from screen metrics and pass the preview
 * geometry to the callback. An orientation listener, never enabled here but exposed by
 * getOrientationListener, snaps device rotation to quarter turns and rotates the registered views,
 * thumbnails, dialogs and hint overlay, while result codes from the camera side show or cancel
 * those hints.
 */
package com.mirenia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.mirenia.android.shader.LookupFilter;
import com.mirenia.android.ui.RotateTextToast;
import com.mirenia.android.ui.ThumbnailsScrollBar;
import com.mirenia.android.ui.ToastDismissListener;
import com.mirenia.android.utils.AccountHelper;
import com.mirenia.android.utils.Analytics;
import com.mirenia.android.utils.ImageKind;
import com.obmelio.phidias.ResultCallback;
import com.obmelio.phidias.ResultHolder;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("ViewConstructor")
class CameraControlsView extends FrameLayout implements View.OnClickListener,
		View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, CameraAvailabilityListener, CameraEventListener, ToastDismissListener, ResultCallback {

	protected static final String TAG = CameraControlsView.class.getSimpleName();
	CameraActivity camera;
	private Activity activity;
	private final CameraFragment callback;
	public static boolean enabled=false;

	/**
	 * Read only by onClick and onLongClick; while false, taps on shutter, gallery and settings do
	 * nothing, but the zoom bar and the switch's change listener still act.
	 */
	private boolean controlsEnabled = true;
	/**
	 * While true, showHint shows nothing; set through setLocked.
	 */
	private boolean locked;

	/**
	 * Last seek bar value from a user touch, which onStopTrackingTouch snaps to a zoom step.
	 */
	private int progress;

	/**
	 * Current aspect mode, kept so attachCamera can lay out again for it.
	 */
	private int mode = 0;
	
	// Controls and filters buttons
	private ArrayList rotatingViews = new ArrayList();
	
	private ImageButton shutterButton;
	/**
	 * Its checked state decides whether onResult shows hints, and toggling it picks the first or
	 * second available filter.
	 */
	private final Switch backgroundRemoveSwitch;
	private View controlsRoot;
	private ImageStore imageStore;
	private ThumbnailsScrollBar thumbnailsScrollBar;

	private final OrientationEventListener orientationListener;
	/**
	 * Last device orientation snapped to 0, 90, 180 or 270.
	 */
	int orientation;
	/**
	 * Cumulative counter-rotation of the controls, never wrapped to 0–359, so each change is a
	 * quarter or half turn and the rotation animation never spins the long way round.
	 */
	int displayRotation;
	int baseRotation;
	/**
	 * Hint toast now shown, if any; replaced by showHint and cancelled on lock or by result code
	 * 25.
	 */
	RotateTextToast overlay;

	private View topBar;
	private RelativeLayout panel;

	private MarkersView markersView;

	final ProgressBar shutterProgressBar;

	/**
	 * Cleared by setShutterBusy while a capture runs, so taps and long presses on the shutter
	 * don't trigger again.
	 */
	private boolean shutterEnabled = true;

	/**
	 * Set only when the code 23 hint is shown; code 25 cancels the overlay only while it is set.
	 */
	private boolean backgroundAlertShown = false;

	public CameraControlsView(final Activity context,
			final CameraFragment callback, AttributeSet attrs) {
		super(context);
		this.activity = context;
		this.callback = callback;

		// Landscape devices add 90 degrees to every control and hint rotation.
		baseRotation = AccountHelper.isLandscapeDevice(activity) ? 90 : 0;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this view, so controlsRoot.findViewById and
		// findViewById search the same children.
		controlsRoot = inflater.inflate(R.layout.layout_ui_controllers, this,
				true);
		thumbnailsScrollBar = (ThumbnailsScrollBar) controlsRoot.findViewById(R.id.camera_view_thumbnails_layout);
		shutterButton = (ImageButton) findViewById(R.id.shutter);
		shutterButton.setOnClickListener(this);
		shutterButton.setOnLongClickListener(this);
		backgroundRemoveSwitch = (Switch) findViewById(R.id.background_remove_switch);
		backgroundRemoveSwitch.setOnClickListener(this);
		backgroundRemoveSwitch.setScaleX(1.f);
		backgroundRemoveSwitch.setScaleY(1.f);
		// Checked before the change listener is set, so construction does not call enableFilter
		// while no camera exists yet.
		backgroundRemoveSwitch.setChecked(true);
		backgroundRemoveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
				if (enable)
					CameraControlsView.this.enableFilter();
				else
					CameraControlsView.this.disableFilter();
			}
		});

		ImageView imageViewGallery = (ImageView) findViewById(R.id.gallery);
		imageViewGallery.setOnClickListener(this);
		findViewById(R.id.open_settings_menu).setOnClickListener(this);
		topBar = findViewById(R.id.camera_view_top_bar);
		((SeekBar) findViewById(R.id.zoom_bar)).setOnSeekBarChangeListener(this);

		markersView = (MarkersView) findViewById(R.id.markers_view);

		panel = (RelativeLayout) controlsRoot.findViewById(R.id.panel);
		// Consuming every touch keeps taps on the panel from passing to views behind it.
		panel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		shutterProgressBar = (ProgressBar) controlsRoot
				.findViewById(R.id.shutter_progress_bar);

		// Rotating view
		rotatingViews.add(imageViewGallery);
		
		orientationListener = new OrientationEventListener(context) {

			@Override
			public void onOrientationChanged(int rotation) {
				if (ORIENTATION_UNKNOWN != rotation) {
					// Keep it in range
					rotation = (rotation + 45) / 90 * 90;
					rotation = rotation % 360;
					if (rotation != orientation) {
						// diff is brought into -180..180 so the controls turn the short way: going
						// from 0 to 270 gives diff 270, corrected to -90, so displayRotation grows
						// by 90.
						int diff = rotation - orientation;
						if (diff > 180) {
							diff -= 360;
						} else if (diff < -180) {
							diff += 360;
						}
						displayRotation -= diff;
						rotateControls(displayRotation);
						orientation = rotation;
					}
				}
			}
		};
	}

	public ImageButton getShutterButton() {
		return shutterButton;
	}

	/**
	 * Disables events from all controls.
	 */
	@Override
	public void disableControls() {
		controlsEnabled = false;
	}

	/**
	 * Enables events from all controls.
	 */
	@Override
	public void enableControls() {
		controlsEnabled = true;
	}

	@Override
	public void onMessage(String message) {
	}

	/**
	 * Switches the aspect ratio mode (0: 4:3, 1: 1:1, 2: 16:9).
	 */
	public void setMode(int mode) {
		this.mode = mode;
		ImageKind imageKind = AccountHelper.getImageKind(activity);
		// Image kind refines visibility: in mode 0 the top bar shows only for TYPE_A, and in mode
		// 1 the thumbnails hide for TYPE_C.
		switch (mode) {

		case 0:
			panel.setBackgroundColor(activity.getResources().getColor(
					R.color.primary_motive));
			thumbnailsScrollBar.setVisibility(View.GONE);
			topBar.setVisibility(imageKind == ImageKind.TYPE_A ? View.VISIBLE : View.GONE);
			break;
		case 1:
			panel.setBackgroundColor(activity.getResources().getColor(
					R.color.primary_motive));
			thumbnailsScrollBar.setVisibility(imageKind == ImageKind.TYPE_C ? View.GONE : View.VISIBLE);
			topBar.setVisibility(View.VISIBLE);
			break;
		case 2:
			// Mode 2 gets the transparent colour because layoutForMode gives the preview the full
			// screen height, so the panel lies over it.
			panel.setBackgroundColor(activity.getResources().getColor(
					R.color.primary_motive_transparent));
			thumbnailsScrollBar.setVisibility(View.GONE);
			topBar.setVisibility(View.GONE);
			break;
		}
		// A mode other than 0–2 leaves visibility unchanged, but layoutForMode then throws.
		layoutForMode(mode, imageKind);
	}

	public void setThumbnails(ImageStore imageStore) {
		this.imageStore = imageStore;
		// The scroll bar is registered as a store listener here and removed again in
		// releaseCamera.
		imageStore.addListener(thumbnailsScrollBar);
		if (thumbnailsScrollBar != null) {
			thumbnailsScrollBar.loadThumbnails(imageStore, ((FragmentsActivity) activity).getEditController(), true);
		}
	}

	public OrientationEventListener getOrientationListener() {
		return orientationListener;
	}

	/**
	 * Sets the camera to control, registers this view for its availability
	 * and attaches this view to it.
	 */
	public void setCamera(CameraActivity camera) {
		this.camera = camera;
		if (this.camera != null) {
			this.camera.setCameraAvailabilityListener(this);
			// A camera without a device is reported to the callback as an error, but attachCamera
			// still runs.
			if (this.camera.cameraDevice == null) {
				callback.onCameraError(new RuntimeException(
						"null camera instance"));
			}
			attachCamera(); // Try to attach this listener to the camera.
		}
	}

	public void releaseCamera() {
		// Drops the camera reference and unregisters the thumbnail bar that setThumbnails added to
		// the store.
		this.camera = null;
		if (imageStore != null)
			imageStore.removeListener(thumbnailsScrollBar);
	}

	/**
	 * Lays out the panel and the markers for the aspect ratio mode and
	 * notifies the callback to layout the preview.
	 */
	private void layoutForMode(int mode, ImageKind imageKind) {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		int topMargin = 0;
		int bottomMargin = 0;
		// A quarter of the screen width: the gap below the square preview in mode 1 and part of
		// the preview height in mode 2.
		int bottomMarginInit = width / 4;
		int markersHeight;
		int markersY;
		int markersX;
		int adjustedWidth;
		int previewHeight;

		switch (mode) {
		case 0: {
			// width / 0.75 is the 4:3 height for the full width: 1080 px wide gives 1440.
			markersHeight = (int) (width / 0.75);
			if (imageKind == ImageKind.TYPE_A) {
				markersY = (int) activity.getResources().getDimension(
						R.dimen.top_bar_height);
			} else {
				markersY = 0;
			}
			markersX = 0;
			adjustedWidth = width;
			previewHeight = markersHeight;
			topMargin = markersY;
			break;
		}
		case 1: {
			topMargin = (int) activity.getResources().getDimension(
					R.dimen.top_bar_height);
			if (imageKind == ImageKind.TYPE_C) {
				bottomMarginInit = 0;
			}
			bottomMargin = bottomMarginInit;
			previewHeight = width;
			// Center the 4:3 markers over the square preview
			markersY = topMargin + bottomMarginInit - (int) (0.16666666666666666 * width);
			markersX = 0;
			markersHeight = (int) (width / 0.75);
			adjustedWidth = width;
			break;
		}
		case 2: {
			previewHeight = bottomMarginInit + width + (int) activity.getResources().getDimension(
					R.dimen.top_bar_height);
			// Markers extend past the screen: width 1080 gives adjustedWidth 1440 and
			// markersHeight 1920, and markersX -180 shifts them left by a sixth of the width.
			adjustedWidth = (int) (width / 0.75);
			markersHeight = (int) (adjustedWidth / 0.75);
			markersX = (int) (-width * 0.16666666666666666);
			markersY = 0;
			break;
		}
		default:
			// Reached before any view is changed, so a bad mode leaves the layout as it was.
			throw new RuntimeException("wrong aspect ratio");
		}

		// The panel gets whatever height is left: mode 0 with width 1080, height 1920 and no top
		// bar gives 1920 - 1440 = 480, and the panel is moved down 1440.
		int adjustedHeight = height - topMargin - bottomMargin - previewHeight;

		RelativeLayout.LayoutParams panelLayoutParams = new RelativeLayout.LayoutParams(width, adjustedHeight);		
		panel.setLayoutParams(panelLayoutParams);
		panel.setTranslationY(previewHeight + topMargin + bottomMargin);

		RelativeLayout.LayoutParams markersViewLayoutParams = new RelativeLayout.LayoutParams(
				adjustedWidth, markersHeight);
		markersView.setLayoutParams(markersViewLayoutParams);
		markersView.setTranslationY(markersY);
		markersView.setOnTouchListener(callback);
		markersView.setPreviewGeometry(markersHeight, adjustedWidth, markersX, markersY);

		// Requires camera to be set; attachCamera only calls this after setCamera has checked it.
		camera.setPanelSize(adjustedHeight);
		// In mode 2 the panel height is added back, so the preview height passed on is
		// adjustedHeight + previewHeight, which is the full screen height because both margins are
		// 0.
		int compensation = (mode == 2) ? adjustedHeight : 0;
		callback.layoutPreview(width, compensation + previewHeight, topMargin + bottomMargin);
	}

	/**
	 * Reloads thumbnails if setThumbnails already ran, registers this view with the camera, then
	 * redoes the layout, which needs the camera for setPanelSize.
	 */
	private void attachCamera() {
		if (imageStore != null) {
			thumbnailsScrollBar.loadThumbnails(imageStore, ((FragmentsActivity) activity).getEditController(), true);
		}
		camera.attachController(this);
		// Lay out again for the current mode
		layoutForMode(mode, AccountHelper.getImageKind(activity));
	}

	/**
	 * Does nothing until a camera is set. Each LookupFilter gets a square icon view sized by the
	 * filter bar dimension, fully transparent at first and registered for rotation; a tap applies
	 * that filter only while a camera is still set.
	 */
	public void setFilters(final ArrayList filters) {
		if (camera != null) {

			for (int i = 0; i < filters.size(); i++) {

				final LookupFilter filter = (LookupFilter) filters
						.get(i);

				ImageView item = new ImageView(activity);

				item.setImageResource(filter
						.getIconResource());
				item.setScaleType(ImageView.ScaleType.FIT_CENTER);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(int) activity.getResources().getDimension(
								R.dimen.filters_bar_icons_height),
						(int) activity.getResources().getDimension(
								R.dimen.filters_bar_icons_height));
				params.rightMargin = (int) activity.getResources()
						.getDimension(R.dimen.filters_bar_icons_margin);
				item.setLayoutParams(params);

				item.setAlpha(0f);
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (camera != null)
							camera.setFilter(filter);
					}
				});

				// Rotating view
				rotatingViews.add(item);
			}
		}
	}

	/**
	 * Both entries go through setGalleryOpen on the pager: false here, true in openGallery.
	 */
	private void openSettings() {
		((FragmentsActivity) activity).getViewPager().setGalleryOpen(false);
	}

	private void openGallery() {
		((FragmentsActivity) activity).getViewPager().setGalleryOpen(true);
		Analytics.trackButtonClick("gallery");
	}

	// View.OnClickListener
	@Override
	public void onClick(View v) {
		// Shutter taps also need shutterEnabled; a tap on the background switch reaches here too
		// but matches no case.
		if (controlsEnabled) {
			switch (v.getId()) {
			case R.id.open_settings_menu:
				openSettings();
				break;
			case R.id.shutter:
				if (shutterEnabled) {
					camera.triggerShutter(false);
				}
				break;
			case R.id.gallery:
				openGallery();
				break;
			}
		}
	}

	// View.OnLongClickListener
	@Override
	public boolean onLongClick(View v) {
		// Only the shutter consumes long presses, calling triggerShutter(true) where a tap passes
		// false.
		boolean handled = true;
		switch (v.getId()) {
		case R.id.shutter:
			if (controlsEnabled && shutterEnabled) {
				camera.triggerShutter(true);
			}
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Needs a camera with at least two available filters: index 0 when the switch turns on, index
	 * 1 when it turns off.
	 */
	public void enableFilter() {
		camera.setFilter(camera.getAvailableFilters()
				.get(0));
	}

	public void disableFilter() {
		camera.setFilter(camera.getAvailableFilters()
				.get(1));
	}

	/**
	 * Rotate all controllers to match the degrees.
	 */
	private void rotateControls(final int degrees) {
		for (Iterator iter = rotatingViews.iterator(); iter.hasNext();) {
			View element = (View) iter.next();
			// Each view animates over 100 ms to an absolute angle, so overlapping calls settle at
			// the latest target.
			element.animate().rotation(baseRotation + degrees).setDuration(100);
		}
		
		thumbnailsScrollBar.rotateChildren(baseRotation + degrees);

		if (activity != null) {
			// Dialogs get degrees without baseRotation, unlike the views, thumbnails and overlay.
			callback.rotateDialogs(degrees);
		}

		if(overlay != null)
			overlay.setRotation(baseRotation + degrees, false);
		
	}

	// OnSeekBarChangeListener

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {
		// setProgress calls made by code arrive with fromTouch false and do not overwrite the
		// stored value.
		if (fromTouch) {
			this.progress = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Snaps the release point to the nearest quarter of 0–100 and maps it to zoom levels -2..2: a
	 * release at 40 falls in 39–63, so the thumb moves to 50 and zoom becomes 0.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Zoom is set only after the user finished touching the bar
		if (progress <= 13) {
			seekBar.setProgress(0);
			camera.setZoomLevel(-2);
		} else if (progress > 13 && progress <= 38) {
			seekBar.setProgress(25);
			camera.setZoomLevel(-1);
		} else if (progress > 38 && progress <= 63) {
			seekBar.setProgress(50);
			camera.setZoomLevel(0);
		} else if (progress > 63 && progress <= 87) {
			seekBar.setProgress(75);
			camera.setZoomLevel(1);
		} else if (progress > 87) {
			seekBar.setProgress(100);
			camera.setZoomLevel(2);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters from the camera when the view leaves the window, undoing attachController in
		// attachCamera.
		super.onDetachedFromWindow();
		if (camera != null)
			camera.detachController(this);
	}

	public MarkersView getMarkersView() {
		return markersView;
	}

	/**
	 * The lock is checked on the calling thread; the toast work is then posted to the UI thread,
	 * where any current hint is cancelled and a new one shows at the current control angle with
	 * this view as its dismiss listener.
	 */
	private void showHint(final Activity activity, final int messageResId, final int durationMilis) {
		if(!locked) {
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					if(overlay != null)
						overlay.cancel();
					overlay = RotateTextToast.create(activity, messageResId, baseRotation + displayRotation, durationMilis, CameraControlsView.this);
					if(overlay != null)
						overlay.show();
				}
			});
		}
	}

	@Override
	public void onDismissed(RotateTextToast toast) {

	}

	@Override
	public void onResult(ResultHolder resultHolder) {
		// Codes 22 to 24 show their hint only while background removal is on, and only 23 sets
		// backgroundAlertShown, so 25 cancels the overlay only if the latest of these hints was
		// 23. Other codes are ignored.
		switch(resultHolder.getCode())
		{
			case 22:
				if(backgroundRemoveSwitch.isChecked()) {
					showHint(activity, R.string.Camera_screen_fit_object_alert, 4000);
					backgroundAlertShown = false;
				}
				break;
			case 23:
				if(backgroundRemoveSwitch.isChecked()) {
					showHint(activity, R.string.Camera_screen_background_alert, 5000);
					backgroundAlertShown = true;
				}
				break;
			case 24:
				if(backgroundRemoveSwitch.isChecked()) {
					showHint(activity, R.string.Camera_screen_object_not_found_alert, 5000);
					backgroundAlertShown = false;
				}
				break;
			case 25:
				if(backgroundAlertShown) {
					backgroundAlertShown = false;
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							if(overlay != null)
								overlay.cancel();
						}
					});
				}
				break;
		}
	}

	public View getGalleryView() {
		return findViewById(R.id.gallery);
	}

	public void setShutterBusy(final boolean busy) {
		// The flag changes at once on the calling thread, while the progress bar visibility is
		// posted to the UI thread.
		shutterEnabled = !busy;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				shutterProgressBar.setVisibility(busy ? View.VISIBLE
						: View.GONE);
			}
		});
		
	}

	public void setLocked(boolean locked){
		this.locked = locked;
		// Locking also cancels a hint already showing; unlocking does not bring it back.
		if(locked && overlay != null){
			overlay.cancel();
		}
	}
}
