/*
 * Runs the video ad screen. show either displays an ad found at once, or puts up the loading
 * dialog and polls through AdCheckTask. showLayout builds the buttons and video view, schedules
 * the skip button and opens the ad's local file. Playback is then started from the MediaPlayer
 * callbacks through small runnables posted to the UI thread. Completion, skip, Home, player errors
 * and a missing file all end by finishing the activity, and trackEvents fires each event's tracker
 * URLs.
 */
package com.elmelia.client.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.elmelia.client.android.AdUtil.TrackEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Displays the Video ad and associated information about the video ad.
 * 
 * This class is available only within this package.
 * 
 */
final class VideoAd extends AdActivityHandler implements OnCompletionListener,
		OnErrorListener, OnPreparedListener,  OnTouchListener {

	VideoPlayer videoView;
	/**
	 * Buttons created by createButton, keyed by the names showLayout gives them; the skip
	 * runnables look them up here.
	 */
	Map<String, View> views = new HashMap<String, View>();
	AdInfo adInfo = null;
	private FileInputStream videoStream = null;
	/**
	 * Total milliseconds AdCheckTask has waited without finding an ad; once this passes 2000 the
	 * activity finishes.
	 */
	long elapsedMs = 0;
	/**
	 * True from prepareVideo until onPrepared; ResumeRunnable refuses to start playback while it
	 * is set.
	 */
	final AtomicBoolean preparing = new AtomicBoolean(false);


	VideoAd(VDOActivity activity, AdType adType) {
		super(activity, adType);
	}


	private void createButton(String caption, String name, boolean enabled) {
		Button button = new Button(activity);

		// set text
		button.setText(caption);

		// create a linear gradient as normal state background
		GradientDrawable gdButton = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { 0xAA888888, 0xAA333333 });
		gdButton.setCornerRadius(10.0f);

		// create a linear gradient as pressed state background
		GradientDrawable gdButtonP = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { 0xFF333333, 0xFF888888 });
		gdButtonP.setCornerRadius(10.0f);

		// create press effect for the button
		StateListDrawable sl = new StateListDrawable();
		// The empty state set matches any state, so it is added after the pressed state; otherwise
		// it would win every lookup.
		int[] state_sel = { android.R.attr.state_pressed };
		int[] state_unsel = {};
		sl.addState(state_sel, gdButtonP);
		sl.addState(state_unsel, gdButton);

		// set the background drawable for the button
		button.setBackgroundDrawable(sl);
		button.setTextSize(15);
		button.setPadding(10, 00, 10, 00);
		button.setTextColor(0xAAFFFFFF);

		views.put(name, button);

		// disable/enable button according to caller
		button.setClickable(enabled);

	}

	/*
	 * Populate the window with the objects to display to the user
	 */
	@Override
	final void show() {

		// Window features must be requested before content is set, which happens later in
		// showLayout, so these calls come first.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		activity.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		adInfo = PlistParser.findRandomAd(activity.getApplicationContext(),
				adType, false);

		if (adInfo == null) {
			activity.showDialog(7);
			// Polls every 300 ms; AdCheckTask reschedules itself until an ad appears or about 2 s
			// have passed.
			scheduleAdCheck(300L);
		} else {
			showLayout();
		}
	}

	final void showLayout() {
		// Create a list of widgets to display and then initialize
		LinearLayout outerLayout = new LinearLayout(activity);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		outerLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Ads label
		createButton("Ads by AdNet", "bElmelia", false);

		// Skip Scene
		createButton("Loading app ...", "bSkip", false);

		// Learn More
		createButton("Learn more", "bLearnMore", true);
		// Fires the tcl trackers at the current position, then opens the ad's canvas URL with a
		// view intent.
		this.views.get("bLearnMore")
		.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// start a new action View the current URL
				VideoAd.trackEvents(adInfo,videoView,TrackEvent.tcl);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse(adInfo.canvasUrl));
				activity.startActivity(i);
			}
		});

		// table row for skip and ads label
		LinearLayout tr = new LinearLayout(activity);
		tr.setOrientation(LinearLayout.HORIZONTAL);

		// Header Area
		TableLayout tableLayout = new TableLayout(activity);
		tableLayout.setStretchAllColumns(true);
		// Header Table
		tableLayout
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		// Row for headers
		TableRow tableRow = new TableRow(activity);
		tableRow.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		tableRow.addView(views.get("bElmelia"));
		tableRow.addView(views.get("bSkip"));

		tableLayout.addView(tableRow);

		outerLayout.addView(tableLayout);

		// video view
		videoView = new VideoPlayer(activity);

		// A height of 10 with weight 1 lets the video take all the vertical space left after the
		// header and the learn-more button.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 10);
		lp.setMargins(1, 2, 1, 2);
		lp.weight = 1;
		videoView.setLayoutParams(lp);

		videoView.setOnPreparedListener(this);

		videoView.setOnCompletionListener(this);

		videoView.setOnErrorListener(this);

		outerLayout.addView(videoView);

		outerLayout.addView(views.get("bLearnMore"));

		activity.setContentView(outerLayout);

		// schedule enabling of skip button
		int delayMsec = AdUtil.skipDelaySeconds.get() * 1000;
		// A daemon timer, so it does not keep the process alive.
		Timer skipTimer = new Timer("ChangeSkipButton", true);
		skipTimer.schedule(new SkipEnableTask(this,this), delayMsec);

		Logger.debug(this, "Allow skip after "
				+ (AdUtil.skipDelaySeconds.get() * 1000) + "ms.");

		// A false result means the file could not be opened, and the ad closes.
		if (!prepareVideo()) {
			activity.finish();
		}
	}

	void scheduleAdCheck(long delayMs) {

		Timer adCheckTimer = new Timer("AdCheckTimer", true);
		adCheckTimer.schedule(new AdCheckTask(this,delayMs), delayMs);

	}

	@Override
	final void start() {
		playVideo();
	}

	@Override
	final void pause() {
		// Stop playing video (happens when someone receives a call or sms when
		// playing vido)
		activity.runOnUiThread(new PauseRunnable(this));
	}

	// assume this runs in UI thread
	private boolean prepareVideo() {
		boolean success = true;

		// Set before any work so that ResumeRunnable holds off until onPrepared clears it.
		preparing.set(true);
		try {
			if (adInfo.fileName != null) {
				videoStream = AdUtil.openFile(activity, adInfo.fileName);
			}
			
			// A null fileName also ends here, because videoStream is then still null, and the ad
			// is reported as not prepared.
			if (videoStream == null) {
				throw new FileNotFoundException(adInfo.fileName);
			}
			
			// The stream stays in videoStream so that destroy can close it after playback.
			activity.runOnUiThread(new VideoStartRunnable(this, videoStream, adInfo.lowQualityUrl));
			
		} catch (Exception e) {
			Logger.info(this, "Error setting up video to run. " + e.toString());
			success = false;
		}

		return success;

	}

	/** MediaPlayer callback on an error. */
	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true reports the error as handled; the activity is finished either way.
		boolean error = true;
		Log.e("VDO", AdUtil.describe(this) + ":" + "OnError called");
		activity.finish();

		return error;
	}

	/** MediaPlayer callback when the video is ready for playback. */
	@Override
	public final void onPrepared(MediaPlayer mediaplayer) {

		Logger.verbose(this, "Prepared called");
		// The flag must be cleared before playVideo, because ResumeRunnable skips start while it
		// is set.
		preparing.set(false);
		playVideo();

	}

	/** MediaPlayer callback on video completion. */
	@Override
	public final void onCompletion(MediaPlayer mp) {

		Logger.verbose(this, "Completion called");

		// finish the ad after a short delay
		Timer waitForABit= new Timer("WaitForABitAtEnd", true);
		// CompletionTask fires the tae trackers and finishes the activity 1000 ms after the video
		// ends.
		waitForABit.schedule(new CompletionTask(this), 1000);
		

	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean stopPropagation = false;

		// Mute and volume keys return false, so they keep their normal effect. Home finishes the
		// ad. Every other key, Back included, returns true and is treated as consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MUTE:
			stopPropagation = false;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			stopPropagation = false;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			stopPropagation = false;
			break;
		case KeyEvent.KEYCODE_HOME:
			activity.finish();
			stopPropagation = false;
			break;
		default:
			Logger.verbose(this, "Ignoring " + msg.toString() + "button");
			stopPropagation = true;
			break;
		}
		return stopPropagation;
	}

	/*
	 * Stop playing video
	 */
	@Override
	final void destroy() {
		// Playback is stopped before the stream is closed, because the player reads from the
		// stream's file descriptor.
		if (videoView != null && videoView.isPlaying()) {
			videoView.stopPlayback();
		}

		// close the stream
		if (videoStream != null) {
			try {
				videoStream.close();
			} catch (Exception e) {
				Logger.info(this,
						"Error while closing the ad's file input stream: " + e);
			}
			// Nulling the stream makes a second destroy skip the close.
			videoStream = null;
		}

	}

	@Override
	final void release() {
		// user initiated close
		Logger.debug(this, "User exit hint");
	}


	// Resume video playback

	private void playVideo() {
		activity.runOnUiThread(new ResumeRunnable(this));

	}


	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// Toggle Paused Audio
		try {
			activity.runOnUiThread(new TouchToggleRunnable(this));
		} catch (Exception e) {
			Logger.info(this, "caught expception:" + e.toString());
		}
		// Returning false leaves the touch unconsumed, so it keeps propagating.
		return false;
	}

	static void trackEvents(AdInfo ad,VideoPlayer videoplayer,TrackEvent event) {
		// Events without a tracker list send nothing.
		if (ad.trackers.get(event) != null) {
			// The position is in milliseconds; for example, 12,345 ms becomes 12 s. A negative
			// value such as -1500 ms gives -1, which is clamped to 0.
			int currentPosition = videoplayer.getCurrentPosition() / 1000;
			if (currentPosition < 0) {
				currentPosition = 0;
			}

			for (String tracker : ad.trackers.get(event)) {

				// Each template has its position macro replaced with the formatted seconds, is
				// encoded, and is sent by its own TrackerClient in the background.
				String url = AdUtil.encodeUrl(AdUtil.replaceMacro(tracker, AdUtil
						.formatSeconds(currentPosition)));
				new TrackerClient().execute(url);
			}
		}
	}
	

	@Override
	public final Dialog createDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 7 is the non-cancelable loading dialog shown while AdCheckTask waits for an ad; other
		// ids get null.
		case 7:
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	
}
