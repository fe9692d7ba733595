/*
 * Hosts a VideoView with a media controller and plays http or https streams in it. The constructor
 * stores the layout as the static instance. onCreate must run before play, stop or hide, because
 * it finds the VideoView and attaches the controller. VideoRunnable wraps a single show, hide,
 * play or stop call on an ISysatroMedia so that it can be handed to anything that runs Runnables.
 * For play, it takes the URL from the first argument pushed.
 */
package com.sysatro.profootball;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.ArrayList;

public class SysatroVideoLayout extends RelativeLayout implements ISysatroMedia {
	
	private static SysatroVideoLayout s_this = null;
	private SysatroActivity m_activity;
	private VideoView m_videoView;
	private MediaController m_mediaControl;
	
	public SysatroVideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		s_this = this;
	}
	
	public void onCreate(Bundle icicle, SysatroActivity a) {
		m_activity = a;
		SysatroResources ri = a.getResourceInterface();
        int id = ri.getVideoViewId();
        // The lookup searches inside this layout rather than the activity, so the video view must
        // be a descendant of this layout.
        m_videoView = (VideoView)findViewById(id);
        m_mediaControl = new MediaController(m_activity);
        m_videoView.setMediaController(m_mediaControl);
	}
	
    public static synchronized SysatroVideoLayout getInstance() {
    	if (s_this != null)
    		return s_this;
        SysatroActivity a = SysatroActivity.getInstance();
        SysatroResources ri = a.getResourceInterface();
        int id = ri.getVideoLayoutId();
        s_this = (SysatroVideoLayout)a.findViewById(id);
        return s_this;
    }	
    
    public void show() {
    	setVisibility(View.VISIBLE);
    	bringToFront();
    }
	
    public void hide() {
    	// Playback is stopped before the layout is hidden, so a gone layout is not left playing.
    	stop();
    	setVisibility(View.GONE);
    }
    
	public void play(String url) {
		try {
			Uri u = Uri.parse(url);
			// Schemes other than http and https are ignored silently. A URL with no scheme gives a
			// null getScheme, and the resulting exception is only printed.
			if (u.getScheme().equalsIgnoreCase("http") || 
				u.getScheme().equalsIgnoreCase("https")) {
		        m_videoView.setVideoURI(u);
		        m_videoView.start();
		        show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void stop() {
		m_videoView.stopPlayback();
	}

	public static class VideoRunnable implements Runnable {
		
		public static final int RUN_SHOW = 0;
		public static final int RUN_HIDE = 1;
		public static final int RUN_PLAY = 2;
		public static final int RUN_STOP = 3;

		private ISysatroMedia m_videoView;
		private int m_runId;
		private ArrayList<Object> m_arguments;
		
		public VideoRunnable(ISysatroMedia v,int id) {
			m_videoView = v;
			m_runId = id;
			m_arguments = new ArrayList<Object>();
		}
		
		public void pushArg(Object o) {
			m_arguments.add(o);
		}
		public void pushArg(int i) {
			m_arguments.add(Integer.valueOf(i));
		}
		
		public void run() {
			// An id outside the four constants makes run do nothing.
			switch (m_runId) {
			case RUN_SHOW:
				m_videoView.show();
				break;
			case RUN_HIDE:
				m_videoView.hide();
				break;
			case RUN_PLAY:
				// RUN_PLAY needs a String pushed first with pushArg. Index 0 is cast directly, so
				// a missing or non-String argument throws here.
				String url = (String)m_arguments.get(0);
				m_videoView.play(url);
				break;
			case RUN_STOP:
				m_videoView.stop();
				break;
			};
		}
	}
	
}
