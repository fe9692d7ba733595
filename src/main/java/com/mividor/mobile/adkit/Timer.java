/*
 * Adapts CountDownTimer to a TimerListener, forwarding each tick and the finish along with this
 * timer, so one listener can tell several timers apart.
 */
package com.mividor.mobile.adkit;

import android.os.CountDownTimer;

public class Timer extends CountDownTimer
	{

	private TimerListener mListener;
	
	public Timer(long millisInFuture, long countDownInterval, TimerListener listener)
		{
		super(millisInFuture, countDownInterval);
		mListener = listener;
		}

	@Override
	public void onFinish()
		{
		mListener.onFinish(this);
		}

	@Override
	public void onTick(long millisUntilFinished)
		{
		mListener.onTick(this);
		}

	}
