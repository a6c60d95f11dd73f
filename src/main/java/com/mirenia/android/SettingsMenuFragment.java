/*
 * Shows the settings menu page: aspect ratio choice, tutorial, licence dialog, bug report, sharing
 * and a way to the gallery. onCreateView loads AppSettings before bindViews, because bindViews
 * reads the stored aspect ratio and credit flag from it, and then reads the app version for the
 * version label and the bug report. Aspect ratio changes go through a radio group whose listener
 * tracks the choice and passes 0, 1 or 2 to the capture controller of the hosting
 * FragmentsActivity. The other entries start system choosers, a dialog or the tutorial player.
 */
package com.mirenia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirenia.android.AppSettings;
import com.mirenia.android.utils.AccountHelper;
import com.mirenia.android.utils.Analytics;
import com.mirenia.android.utils.ViewClickForwarder;

public class SettingsMenuFragment extends Fragment implements View.OnTouchListener {

	private LinearLayout settingsLayout;
	RadioGroup aspectRatioGroup;
	private TextView tutorialView;
	private AppSettings settings;
	/**
	 * Read once in onCreateView; the bug report click uses whatever it holds at click time.
	 */
	String versionName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching; the fragment returns it and the framework adds it to the
		// container.
		settingsLayout = (LinearLayout) inflater.inflate(R.layout.settings_menu, container, false);
		settings = AppSettings.getInstance(getActivity());
		bindViews(settingsLayout);
		versionName = readVersionName();
		showVersion(versionName);
		setShareText();
		settingsLayout.setOnTouchListener(this);
		return settingsLayout;
	}

	private void bindViews(LinearLayout root) {
		aspectRatioGroup = (RadioGroup) root
				.findViewById(R.id.aspect_ratio_group);
		tutorialView = (TextView) root.findViewById(R.id.tutorial);
		TextView license = (TextView) root.findViewById(R.id.license);
		TextView bugReport = (TextView) root.findViewById(R.id.report_bug);
		TextView share = (TextView) root.findViewById(R.id.share);
		ImageButton openGallery = (ImageButton) root
				.findViewById(R.id.settings_menu_forward);
		View openGalleryForward = root.findViewById(R.id.settings_view_forward);
		// Taps on the forward area go to a ViewClickForwarder built around the gallery button.
		openGalleryForward.setOnClickListener(new ViewClickForwarder(
				openGallery));
		// A stored ratio of 1 picks 1:1 and 0 picks 4:3; any other value falls back to 16:9.
		int aspectId = R.id.aspect_ratio_16_9; 
		if (settings.getAspectRatio() == 1){
			aspectId = R.id.aspect_ratio_1_1;
		}
		else if (settings.getAspectRatio() == 0){
			aspectId = R.id.aspect_ratio_4_3;
		}
		// Checked before the listener below is set, so restoring the saved choice sends no
		// analytics and no setAspectRatio call.
		aspectRatioGroup.check(aspectId);
		
		aspectRatioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Ids map to controller values 1, 0 and 2; analytics labels 4:3 as 3_4 and
						// 16:9 as 9_16.
						if (checkedId == R.id.aspect_ratio_1_1){
							Analytics.trackButtonClickWithLabel(
									"select aspect ratio", "1_1");
							((FragmentsActivity) getActivity()).getCaptureController()
									.setAspectRatio(1);
						}
						else if (checkedId == R.id.aspect_ratio_4_3){
							Analytics.trackButtonClickWithLabel(
									"select aspect ratio", "3_4");
							((FragmentsActivity) getActivity()).getCaptureController()
									.setAspectRatio(0);
						}
						else if (checkedId == R.id.aspect_ratio_16_9){
							Analytics.trackButtonClickWithLabel(
									"select aspect ratio", "9_16");
							((FragmentsActivity) getActivity()).getCaptureController()
									.setAspectRatio(2);
						}
					}
				});
		root.findViewById(R.id.aspect_ratio).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the row cycles 1:1 to 4:3 to 16:9 and back to 1:1; each check
						// fires the listener above, so the change is applied as if that button was
						// picked. With nothing checked it does nothing.
						int checked = aspectRatioGroup
								.getCheckedRadioButtonId();
						if (checked == R.id.aspect_ratio_1_1)
							aspectRatioGroup
									.check(R.id.aspect_ratio_4_3);
						else if (checked == R.id.aspect_ratio_4_3)
							aspectRatioGroup
									.check(R.id.aspect_ratio_16_9);
						else if (checked == R.id.aspect_ratio_16_9)
							aspectRatioGroup
									.check(R.id.aspect_ratio_1_1);
					}
				});

		
		tutorialView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTutorial();
			}
		});

		license.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEula();
			}
		});

		bugReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reportBug(versionName);
			}
		});
		
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareApp();
			}
		});

		openGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((FragmentsActivity) getActivity()).getViewPager().setGalleryOpen(true);
			}
		});
		
		// With credits available, the tutorial label gets a second line.
		if (settings!=null && settings.hasCredits()){
			tutorialView.setText(getString(R.string.watch_tutorial_video)+"\n"+getString(R.string.get_10_picture_credits));
		}
		else{
			tutorialView.setText(R.string.watch_tutorial_video);
		}
	}

	private String readVersionName() {
		// Stays empty when the package lookup throws or returns null.
		String versionName = "";
		try {
			Context context = getActivity().getApplicationContext();
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			if (packageInfo != null) {
				versionName = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		}
		return versionName;
	}

	private void showVersion(String version) {
		TextView versionView = (TextView) settingsLayout
				.findViewById(R.id.about_version);
		// The version string fills the placeholder in the version format resource.
		versionView.setText(String.format(getString(R.string.version), version));
	}

	private void setShareText() {
		String appName = getString(R.string.app_name);
		TextView share = (TextView) settingsLayout
				.findViewById(R.id.share);
		// The app name is upper-cased before it fills the share label format.
		share.setText(String.format(getString(R.string.settings_share_app), appName.toUpperCase()));
	}

	private void reportBug(String appVersion) {
		// The body starts with a prompt line, then a bracketed list of app version, SDK level,
		// device model, device id and whether an external storage directory exists.
		StringBuilder builder = new StringBuilder();
		builder.append(">> PLEASE EXPLAIN BUG HERE <<").append("\n\n");
		builder.append("[App version: ").append(appVersion).append(", ");
		builder.append("Android version: ").append(Build.VERSION.SDK_INT)
				.append(", ");
		builder.append("Device model: ").append(android.os.Build.MODEL).append(", ");
		builder.append("id: ").append(AccountHelper.getDeviceId(getActivity()))
				.append(", ");
		builder.append("SD card: ")
				.append(AccountHelper.getExternalStorageDir() != null ? "yes" : "no")
				.append("]");
		// Only spaces are percent-encoded before the whole string is parsed as a mailto URI.
		String mailUrl = ("mailto:support@mail.example?"
				+ "subject=reporting a bug in Sample App&body=" + builder)
				.replace(" ", "%20");
		Uri mailto = Uri.parse(mailUrl);
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme.
		Intent email = new Intent(Intent.ACTION_SENDTO, mailto);
		startActivity(Intent.createChooser(email, "send using:"));
	}

	final void showEula() {
		Analytics.trackButtonClick("show EULA");
		FragmentActivity activity = getActivity();
		// Inflated with no parent because the dialog holds it; no buttons are set on the dialog.
		View eulaView = activity.getLayoutInflater().inflate(
				R.layout.eula_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(eulaView);
		builder.show();

	}

	final void shareApp() {
		Analytics.trackButtonClick("share app");
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				getString(R.string.share_app_link));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.share_app_text));
		startActivity(Intent.createChooser(sendIntent,
				getString(R.string.share_using)));
		// Sent once the chooser has started, whether or not the user goes on to share.
		Analytics.sendEvent("share application");
	}
	
	final void showTutorial() {
		Analytics.trackButtonClick("show tutorial");
		Intent intent = new Intent(getActivity(), PlayerViewActivity.class);
		intent.putExtra("tutorial_from_main_activity", true);
		intent.putExtra("video_for_credit", settings.hasCredits());
		// Started with request code 1123; after launching the player, the pager switches to item
		// 1.
		startActivityForResult(intent, 1123);
		((FragmentsActivity) getActivity()).getViewPager().setCurrentItem(1);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touches on the menu unconsumed, so other handlers still get them.
		return false;
	}

}
