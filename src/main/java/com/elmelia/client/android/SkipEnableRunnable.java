/*
 * Runs on the UI thread when the skip delay ends. It attaches the touch listener to the video,
 * relabels the skip button from its loading caption to "Skip", makes it clickable and wires its
 * click handler.
 */
package com.elmelia.client.android;

import android.view.View;
import android.widget.Button;

final class SkipEnableRunnable implements Runnable {

	private final View.OnTouchListener touchListener;
	final SkipEnableTask task;

	SkipEnableRunnable(SkipEnableTask task,View.OnTouchListener onTouchListener)
	{
		this.task = task;
		touchListener = onTouchListener;
		
	}
	
	@Override
	public final void run() {
		task.owner.videoView.setOnTouchListener(touchListener);
			((Button) task.owner.views.get("bSkip")).setText("Skip");
			task.owner.views.get("bSkip").setClickable(true);
			

			task.owner.views.get("bSkip")
					.setOnClickListener(new SkipClickListener(this));

	}
}
