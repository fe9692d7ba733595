/*
 * Draws a splash bitmap stretched over the view's whole area. The constructor stores the view as
 * the static instance. onCreate then decodes the bitmap from the splash id that the activity
 * supplies. onLayout records the view's size, and onDraw scales the full bitmap into that size.
 */
package com.sysatro.profootball;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class SysatroSplashView extends View {

	private static final String TAG = SysatroSplashView.class.getName(); 
	/**
	 * The constructor sets this field; when it is still null, getInstance finds the view through
	 * the activity and the splash view id.
	 */
	private static SysatroSplashView s_this = null;
	private SysatroActivity m_activity;
	private Bitmap m_splashBmp;
	private int m_width;
	private int m_height;
	
	public SysatroSplashView(Context context, AttributeSet attr) {
		super (context, attr); 
		s_this = this;
	}
	
    public void onCreate(Bundle icicle, SysatroActivity a) {
    	m_activity = a;
    	try {
    		// get the bitmap
    		Resources r = this.getContext().getResources();
    		// If decoding throws, the bitmap is left null, and onDraw then draws nothing instead
    		// of failing.
    		m_splashBmp = BitmapFactory.decodeResource(r,SysatroActivity.getInstance().getSplashId());
    	} catch (Exception e) {
    		m_splashBmp = null;
    	}
    	
    }
        
	public static synchronized SysatroSplashView getInstance() {
		int id = 0;
		if (s_this != null)
			return s_this;
        SysatroResources resourceInterface = SysatroActivity.getInstance().getResourceInterface();
        id = resourceInterface.getSplashViewId();		
		s_this = (SysatroSplashView)SysatroActivity.getInstance().findViewById(id);
		return s_this;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,int bot) {
		// onDraw uses these sizes for its destination rect, 0,0 to width,height; a 480x800 bitmap
		// in a 240x400 view is drawn at half scale.
		m_width = right - left;
		m_height = bot - top;
		super.onLayout(changed, left, top, right, bot);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_splashBmp != null) {
			Rect src = new Rect(0,0,m_splashBmp.getWidth(),m_splashBmp.getHeight());
			Rect dst = new Rect(0,0,m_width,m_height);
			canvas.drawBitmap(m_splashBmp, src, dst, null);
		}
		
	}
	
	public void setLayout() {
		// Posted so the layout request runs on the view's UI thread, whichever thread calls
		// setLayout.
		post(new Runnable(){
			public void run() {
				requestLayout();
			}
		});
	}
	
}
