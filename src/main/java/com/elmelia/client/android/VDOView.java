/*
 * Shows rotating image ads in a strip 48 pixels high. A java.util.Timer calls requestAd off the UI
 * thread. requestAd takes an ad from AdPool, loads its image through a static bitmap cache, and
 * posts the view work to a Handler. There the whole layout flips out, then AdSwapper flips the new
 * image in and removes the old one. The timer polls every second until the first ad arrives, then
 * restarts on each ad's remaining time and repeats at the refresh interval. Window visibility and
 * focus changes stop and restart the timer, and detaching returns the current ad to the pool;
 * currentAd, adTimer and lastShownTime are the state these paths share.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VDOView extends RelativeLayout {

	/**
	 * The ad now on screen, read by the click handlers and by pauseAdTimer; null before the first
	 * ad arrives and after it is released.
	 */
	AdInfo currentAd = null;
	private Context context;
	/**
	 * True until the first ad is acquired; while true, timers are set up as one-second polling
	 * instead of using the refresh interval.
	 */
	private boolean firstAd;
	/**
	 * Null whenever no requests are scheduled; scheduleAdRequests only creates a timer when this
	 * is null, so callers cancel and clear it before rescheduling.
	 */
	private Timer adTimer;
	/**
	 * Bound to the looper of the thread that built the view, so posted runnables run there and not
	 * on the Timer thread.
	 */
	private Handler handler = new Handler();
	/**
	 * The image that finished flipping in last; AdSwapper hides it and removes it when the next
	 * one arrives.
	 */
	private ImageView currentImage;

	Bitmap adBitmap;
	/**
	 * Time the current ad was shown or its timer was resumed; pauseAdTimer subtracts the time
	 * since then from remainingMs.
	 */
	long lastShownTime;
	/**
	 * Shared by all instances, created lazily in loadBitmap and keyed by ad file name.
	 */
	private static Logger<String, Bitmap> bitmapCache;

	private long currentTime;

	public VDOView(Context context) {
		this(context, null);
	}

	public VDOView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * If VDO.initialize was not called first, the view is hidden and never schedules requests,
	 * since scheduleAdRequests also checks the flag.
	 */
	public VDOView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!VDO.isInitialized) {
			setVisibility(View.GONE);
		} else {
			Logger.debug(this, "VDOView contructor");

			this.context = context;
			firstAd = true;
			setFocusable(true);
			setClickable(true);
			// Polls once a second until the pool yields the first ad.
			scheduleAdRequests(1000, 1000);
		}
	}

	/**
	 * Runs on the Timer thread. It returns quietly when the view is hidden or no ad is available,
	 * so polling simply continues.
	 */
	public void requestAd() {

		if (getVisibility() != View.VISIBLE) {
			Logger.warn(this, "View is not visible so aborting the ad request");
		} else {
			Logger.debug(this, "VIEW DIMENSION:Width = " + getWidth()
					+ "\tHeight = " + getHeight());
			// Locks against pauseAdTimer and scheduleAdRequests, which read and replace currentAd
			// and adTimer.
			synchronized (this) {
				currentAd = AdPool.acquire(context);
				if (null != currentAd) {
					adBitmap = loadBitmap(currentAd.fileName);
					if (null == adBitmap) {
						// An ad whose image can't be read is passed over, as when no ad is found.
						currentAd = null;
						return;
					}
					Logger.debug(this, "lastAd = " + currentAd.toString());
					Logger.debug(this, "IMAGE INFO: Width = "
							+ adBitmap.getWidth() + "\t Height = "
							+ adBitmap.getHeight());
					final ImageView view = new ImageView(context);
					// View changes must happen on the handler's thread, so everything in this
					// runnable runs later, after requestAd has returned.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// Height 48 matches the height forced in onMeasure.
								LayoutParams params = new LayoutParams(
										VDOView.this.getMeasuredWidth(),
										48);
								view.setLayoutParams(params);

								view.setScaleType(ImageView.ScaleType.FIT_CENTER);

								view.setImageBitmap(adBitmap);
								view.setId(1);
								// Reset here so that remainingMs is measured from the moment the
								// ad is actually added.
								lastShownTime = System.currentTimeMillis();
								addView(view);
								// Added hidden; AdSwapper makes it visible once this view is
								// edge-on, at the end of the first half of the flip.
								view.setVisibility(View.GONE);

								// Find the center of image
								final float centerX = getWidth() / 2.0f;
								final float centerY = getHeight() / 2.0f;
								final float distanceZratio = -0.4f;
								// For example, a view 320 pixels wide gives a depth of -128.
								float depthZ = distanceZratio * getWidth();

								// Rotate the view out; when done the new image
								// is swapped in
								final Rotate3dAnimation rotation = new Rotate3dAnimation(
										0, -90, centerX, centerY, depthZ, true);
								// Animation Settings
								rotation.setDuration(700);
								rotation.setFillAfter(true);
								rotation
										.setInterpolator(new AccelerateInterpolator());
								rotation
										.setAnimationListener(new Animation.AnimationListener() {

											@Override
											public void onAnimationStart(
													Animation animation) {
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {
											}

											@Override
											public void onAnimationEnd(
													Animation animation) {
												// The second half of the flip starts in a new
												// runnable on the handler's thread.
												handler.post(new AdSwapper(view));
											}
										});

								startAnimation(rotation);
								// The view tracker is sent when the flip starts, not when it ends.
								AdPool.sendTrackers(currentAd,
										AdUtil.TrackEvent.tvi);
							} catch (Exception e) {
								Logger.debug(this, "SIGHHHHHHHHHHHHHHHH!!!!");
							}
						}
					});
					// After the first ad, the one-second polling timer is replaced by one starting
					// at the ad's remainingMs and repeating at the refresh interval.
					if (firstAd) {
						firstAd = false;
						if (null != adTimer) {
							adTimer.cancel();
						}
						adTimer = null;
						Logger.debug(this, "THis was the first AD:");
						// remainingMs comes from the ad just acquired; a value of zero or less
						// falls back to the refresh interval inside scheduleAdRequests.
						scheduleAdRequests(currentAd.remainingMs,
								AdUtil.getRefreshInterval());
					}
				}
			}
		}
	}

	/**
	 * Starts a repeating timer only if the view is visible, VDO is initialized and no timer
	 * exists; otherwise the call does nothing. An initial delay of zero or less is replaced by the
	 * period, so remainingMs of -200 with a 30000 ms period waits 30000 ms.
	 */
	private void scheduleAdRequests(final long initInterval,
			final long periodInterval) {
		if (VISIBLE != getVisibility() || !VDO.isInitialized) {
			Logger.debug(this,
					"View is not visible so ignoring the ad request timer setup");
		} else {
			synchronized (this) {
				Logger.debug(this, "Setting up Timer:" + initInterval + "\t"
						+ periodInterval);
				if (null == adTimer) {

					adTimer = new Timer();
					// Starting the clock here lets pauseAdTimer charge the displayed time from the
					// moment the timer was resumed.
					lastShownTime = System.currentTimeMillis();
					adTimer.schedule(new TimerTask() {
						@Override
						public final void run() {
							Logger.debug(this, "Requesting new AD");
							requestAd();
						}
					}, initInterval > 0 ? initInterval : periodInterval,
							periodInterval);
				}

			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is always 48 pixels whatever the parent asks for; width keeps the value the
		// superclass measured.
		this.setMeasuredDimension(getMeasuredWidth(),
				48);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		Logger.debug(this, "onFocusChanged");
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Centre or Enter opens the ad only while this view holds focus; the event is still passed
		// to the superclass.
		if (hasFocus() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
			Logger.debug(this,
					"Key " + keyCode + " has been clicked... so bye bye kansas!!!");
			openAdLink();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Any finger release opens the ad link, and the event still reaches the superclass.
		if (action == MotionEvent.ACTION_UP) {
			openAdLink();
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Below 160 by 24 pixels the view hides itself, which also makes requestAd and
		// scheduleAdRequests skip their work. Growing back restores it, so a size of 320 by 48
		// makes it visible again.
		if (w < 160 || h < 24) {
			if (VISIBLE == getVisibility()) {
				setVisibility(View.GONE);
			}
		} else {
			if (View.GONE == getVisibility()) {
				setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (View.GONE == visibility) {
			// Passing false keeps currentAd, so its shortened remainingMs is used when the window
			// is shown again.
			pauseAdTimer(false);
		} else if (View.VISIBLE == visibility && null == adTimer) {
			// When the window is shown again, polling resumes if no ad was ever shown. Otherwise
			// the current ad runs for its remaining time, or, with no current ad, a full refresh
			// interval is waited.
			if (!firstAd) {
				if (null != currentAd) {
					scheduleAdRequests(currentAd.remainingMs,
							AdUtil.getRefreshInterval());
				} else {
					scheduleAdRequests(AdUtil.getRefreshInterval(),
							AdUtil.getRefreshInterval());
				}
			} else {
				scheduleAdRequests(1000, 1000);
			}
		}
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	public int getVisibility() {
		return super.getVisibility();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		Logger.debug(this, "Windows Focus has been changed to "
				+ hasWindowFocus);
		// Unlike the visibility path, when an ad has been shown but none is current, no timer is
		// restarted here.
		if (hasWindowFocus) {
			if (null == adTimer) {
				if (firstAd) {
					scheduleAdRequests(1000, 1000);
				} else if (null != currentAd) {
					scheduleAdRequests(currentAd.remainingMs,
							AdUtil.getRefreshInterval());
				}
			} 

		} else {
			pauseAdTimer(false);
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}

	private void openAdLink() {
		// nothing to open before an ad has been loaded
		if (null == currentAd) {
			return;
		}
		// The click tracker is sent before the view intent is started.
		AdPool.sendTrackers(currentAd, AdUtil.TrackEvent.tcl);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(currentAd.canvasUrl));
		context.startActivity(intent);
	}

	/**
	 * Second half of the flip: shows the new image while this view is edge-on, rotates it from 90
	 * to 0 degrees, then removes the image that was shown before.
	 */
	final class AdSwapper implements Runnable {
		private ImageView oldImage;
		private ImageView newImage;

		public AdSwapper(ImageView newImage) {
			this.newImage = newImage;
		}

		@Override
		public final void run() {

			// Read when the runnable runs, so the old image is whichever one finished its flip
			// last.
			oldImage = currentImage;

			if (null != oldImage) {
				oldImage.setVisibility(View.GONE);
			}
			newImage.setVisibility(View.VISIBLE);
			// Find the center of image
			final float centerX = getWidth() / 2.0f;
			final float centerY = getHeight() / 2.0f;
			final float distanceZratio = -0.4f;
			float depthZ = distanceZratio * getWidth();

			// Rotate the new image in; the old one is removed when done
			final Rotate3dAnimation rotation = new Rotate3dAnimation(90, 0,
					centerX, centerY, depthZ, false);
			// Animation Settings
			rotation.setDuration(700);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public final void onAnimationStart(Animation animation) {
				}

				@Override
				public final void onAnimationRepeat(Animation animation) {
				}

				@Override
				public final void onAnimationEnd(Animation animation) {
					if (null != oldImage) {
						outerView().removeView(oldImage);
					}
					// The new image becomes current only here; a swap that starts before this
					// point sees the older image.
					currentImage = newImage;
				}

			});

			startAnimation(rotation);

		}

		final VDOView outerView() {
			return VDOView.this;
		}

	};

	@Override
	protected void onDetachedFromWindow() {
		Logger.debug(this, "onDetachedFromWindows");
		// Passing true also returns the ad to AdPool and clears currentAd, so after reattaching
		// the visibility handler waits a full refresh interval.
		pauseAdTimer(true);
		super.onDetachedFromWindow();
	}

	private synchronized void pauseAdTimer(boolean bRelease) {
		// Only a running timer means the ad was on screen since it was shown or resumed.
		boolean running = null != adTimer;
		if (running) {
			adTimer.cancel();
			adTimer = null;
		}

		if (currentAd != null) {
			currentTime = System.currentTimeMillis();
			// remainingMs shrinks by the time the ad was on screen and is then used as the next
			// initial delay. For example, 30000 with 5000 ms shown becomes 25000.
			if (running) {
				currentAd.remainingMs -= currentTime - lastShownTime;
			}
			if (bRelease) {
				AdPool.release(currentAd);
				currentAd = null;
			}
		}
	}

	/**
	 * Returns the cached bitmap for fileName, or decodes it from the stream AdUtil.openFile gives.
	 * Any failure is logged and yields null, which requestAd treats as no ad. A null fileName
	 * skips the disk read.
	 */
	private Bitmap loadBitmap(final String fileName) {
		if (null == bitmapCache) {
			bitmapCache = new Logger<String, Bitmap>(10);
		}
		Bitmap ret = bitmapCache.get(fileName);
		if (null == ret && null != fileName) {
			Logger
					.debug(this,
							"Unable to find the Image in the cache so reading it from the disk");
			FileInputStream fin = null;
			try {
				fin = AdUtil.openFile(context, fileName);
				ret = BitmapFactory.decodeStream(fin);
				// Whatever decodeStream returns is cached under the file name, so later calls skip
				// the disk.
				bitmapCache.put(fileName, ret);
			} catch (final Throwable tr) {
				Logger.warn(this, "Problem getting image:  " + fileName);
			} finally {
				// The stream is closed on every path, including decode failures.
				if (null != fin) {
					try {
						fin.close();
					} catch (IOException e) {
						// No ops
					}
				}
			}
		}
		return ret;
	}

}
