/*
 * Keeps the splash container as a single static instance: the constructor records each inflated
 * layout, and getInstance falls back to finding the layout in SysatroActivity by id. onCreate must
 * run before getSplashView returns a view. show and hide post their visibility change to this
 * view's queue, so they can be called from any thread and take effect on the UI thread.
 */
package com.sysatro.profootball;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SysatroSplashLayout extends RelativeLayout
{
	/**
	 * Set by the constructor, so the last layout inflated wins, or by getInstance.
	 */
	private static SysatroSplashLayout s_this = null;
	private int m_width;
	private int m_height;
	private SysatroActivity m_activity;
	private SysatroSplashView m_splashView;
	
    public SysatroSplashLayout(Context context, AttributeSet attrs)
    {
	    super(context, attrs);

	    s_this = this;
    }
    
	public void onCreate(Bundle icicle, SysatroActivity activity)
	{
		m_activity = activity;
		
		// Requires SysatroActivity.getInstance() to be ready and the splash view to be a child of
		// this layout.
		m_splashView = (SysatroSplashView)findViewById(SysatroActivity.getInstance().getResourceInterface().getSplashViewId());
		// Passes the same bundle and activity down so the splash view sets itself up along with
		// the layout.
		m_splashView.onCreate(icicle, activity);
	}
	
	/**
	 * When findViewById finds nothing it returns null and s_this stays null, so a later call looks
	 * again.
	 */
	static public synchronized SysatroSplashLayout getInstance()
	{
	    if( s_this != null )
		return s_this;
	    
	    int id = SysatroActivity.getInstance().getResourceInterface().getSplashLayoutId();
 	    s_this = (SysatroSplashLayout)SysatroActivity.getInstance().findViewById(id);
	    
	    return s_this;
	}
	
	public SysatroSplashView getSplashView()
	{
		return m_splashView;
	}
	
	public boolean isSplashMode()
	{
		// GONE and INVISIBLE both count as not in splash mode.
		return (getVisibility() == RelativeLayout.VISIBLE);
	}
	
	public void show()
	{
		this.post( new Runnable() {
			public void run() {
				setVisibility(RelativeLayout.VISIBLE);
				// Raises the layout above its siblings so the splash covers the other content.
				bringToFront();
			}
		});
	}	
	
	public void hide()
	{
		this.post( new Runnable() { 
			public void run() {
    			setVisibility(RelativeLayout.GONE);
			}
		});
	}	
}
