package com.sysatro.profootball;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The main content layout object of the activity.
 */
public class SysatroLayout extends RelativeLayout {
    
    /** The singleton object. */
    private static SysatroLayout s_sysatroLayout = null;

    /**
     * Constructor used by the XML resource inflater.
     * @param context an associated context object
     * @param attrs the attributes of the XML tag that is inflating the view
     */
    public SysatroLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The inflated instance is recorded here, so a re-created activity's layout replaces the
        // one of the activity before it.
        s_sysatroLayout = this;
    }
    
    /**
     * Gets the singleton object.  This method is thread-safe.
     * @return the singleton object
     */
    public static synchronized SysatroLayout getInstance() {
        // If null, initialize object
        if (s_sysatroLayout == null) {
            // Only reached when no layout has been inflated; looks up the main layout by id.
            s_sysatroLayout = (SysatroLayout)SysatroActivity.getInstance().
                findViewById(SysatroActivity.getInstance().getMainLayoutId());
        }
        
        return s_sysatroLayout;
    }
}
