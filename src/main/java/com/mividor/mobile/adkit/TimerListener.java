/*
 * Callbacks a Timer makes on each tick and when its countdown ends.
 */
package com.mividor.mobile.adkit;

public interface TimerListener
	{
	public void onFinish(Timer timer);
	public void onTick(Timer timer);
	}
