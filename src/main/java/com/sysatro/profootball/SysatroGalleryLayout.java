package com.sysatro.profootball;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A layout object that contains an Android gallery widget.
 */
public class SysatroGalleryLayout
                extends RelativeLayout
                implements ISysatroPhotoGallery,
                           AdapterView.OnItemClickListener {

    /** The singleton object. */
    private static SysatroGalleryLayout s_this = null;
    
    /** The SysatroActivity object. */
    private SysatroActivity m_activity;
    
    /** The adapter object. */
    private SysatroGalleryAdapter m_adapter;
    
    /** The old width of the widget.  Used when resizing. */
    private int m_old_width = 0;
    
    /** The old height of the widget.  Used when resizing. */
    private int m_old_height = 0;

    /** The gallery object. */
    private MyGallery m_gallery;
    
    /**
     * A simple class that sets the size of the widget and handles other
     * operations.
     */
    public class MyGallery extends Gallery implements OnItemSelectedListener {
        
        /**
         * Constructor.
         * @param context the SysatroActivity object that is the parent of this
         *                widget; must not be null
         */
        public MyGallery(Context context) {
            super(context);
            
            setOnItemSelectedListener(this);
        }
        
        /**
         * Called when the user performs a fling touch gesture.  We override
         * this to disable the one move type and allow the other type of
         * scrolling.
         * @param e1 the event that started the fling
         * @param e2 the event that terminated the fling
         * @param velocityX the velocity in the x direction
         * @param velocityY the velocity in the y direction
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            // Ignore fling events
            return true;
        }
        
        /**
         * Called when the user performs a scroll touch gesture.
         * @param e1 where the user pressed his finger down
         * @param e2 where the user removed his finger
         * @param distanceX the distance scrolled in the x direction
         * @param distanceY the distance scrolled in the y direction
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
        
        /**
         * Called when a gallery item becomes selected; updates the caption
         * and starts loading the nearby images.
         */
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // Get the caption from the adapter
            SysatroAdapterItem adapterItem =
                m_adapter.m_arrayList.get(position);
            String caption = adapterItem.description;

            // If the selection has changed, update the label control
            if (m_old_selection != position) {
                // Always bring the caption to the front (the caption may
                // have been moved behind the gallery object if user
                // clicked image)
                m_photo_caption_text.setVisibility(View.VISIBLE);
                m_photo_caption_text.bringToFront();
                m_photo_caption_text.setText(caption);
                
                // Update the old selection member
                m_old_selection = position;
            }
            
            System.out.println("Item Selected " + position + ", " + id);
            
            // For each image near the one selected, spawn a thread to
            // load the image if it has yet to be loaded
            for (int i = position - 2; i <= position + 2; i++) {
                // This covers the selection and two items on either side. For selection 0 in a
                // list of 10, positions -2 and -1 are rejected by Loader, and positions 0, 1 and 2
                // each get their own thread.
                new Loader(i);
            }
            
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // intentionally do nothing
        }
        
        /**
         * An inner class that is used to load image resource in a background
         * thread that is near the currently selected image in the gallery.
         */
        class Loader extends Thread {
            /** The position of the image to load. */
            private int m_pos;
            
            /**
             * Constructor.
             * @param pos the position of the image to load
             */
            public Loader(int pos) {
                m_pos = pos;
                
                // If the position is valid, spawn the thread
                if (m_pos >= 0 && m_pos < MyGallery.this.getCount()) {
                    // A Loader built with an out-of-range position is never started; run checks
                    // the index again in case the list shrank before it ran.
                    start();
                }
            }
            
            /**
             * Loads the image at the stored position if it is not loaded yet.
             */
            @Override
            public void run() {
                // Get the adapter object associated with the gallery
                SysatroGalleryAdapter adapter =
                    (SysatroGalleryAdapter)m_gallery.getAdapter();
                
                // Get the adapter item; the gallery may have been cleared or
                // changed on the UI thread since this Loader was started
                SysatroAdapterItem item;
                synchronized (adapter.m_arrayList) {
                    if (m_pos >= adapter.m_arrayList.size())
                        return;
                    item = adapter.m_arrayList.get(m_pos);
                }
                
                // Load the image if it hasn't already been loaded
                if (item.image == null) {
                    // Items that already hold an image are skipped. The drawable is stored on the
                    // shared item, so getView and later selections reuse it.
                    item.image = SysatroActivity.getInstance().
                        loadDrawableResource(item.imageUrl);
                }
                
                // No Runnable was given to this Thread, so the base run does nothing more.
                super.run();
            }
        }
    }
    
    /**
     * -1 never matches a real position, so the first onItemSelected always sets the caption.
     */
    private int m_old_selection = -1;
    SysatroResources m_resources = null;
    TextView m_photo_caption_text = null;
    
    /**
     * Constructor.
     * @param context an associated context object
     * @param attrs the attributes of the XML tag that is inflating the view
     */
    public SysatroGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The inflated instance is recorded here, so getInstance falls back to an id lookup only
        // when none has been inflated.
        s_this = this;
    }
    
    /**
     * Called when the activity is first created.
     * @param icicle if the activity is being re-created from previous state
     *        then this is the state as given in onSaveInstanceState(Bundle)
     * @param activity the SysatroActivity object that is parent to this widget
     */
    public void onCreate(Bundle icicle, SysatroActivity activity) {
        // Get the associated SysatroActivity object
        m_activity = activity;
        m_resources = m_activity.getResourceInterface();
        // The caption is looked up among this layout's own children, so it must be declared inside
        // it.
        m_photo_caption_text = (TextView)findViewById(m_resources.getPhotoCaptionText());
        
        // Create the Android gallery view
        m_gallery = new MyGallery(m_activity);
        
        // Create the gallery adapter object
        m_adapter = new SysatroGalleryAdapter(m_activity);
        
        // Set up the Gallery widget
        m_gallery.setUnselectedAlpha(1.0f);
        // Selection callbacks, and with them caption updates and preloading, wait until a fling
        // settles. onFling returns true without scrolling in any case.
        m_gallery.setCallbackDuringFling(false);
        // The gallery is configured here but not added to this layout. onDraw adds it once a size
        // is known.
        m_gallery.setAdapter(m_adapter);
        m_gallery.setOnItemClickListener(this);
        m_gallery.setSpacing(10);
        
        invalidate();
    }
    
    @Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
    {
    	// Moving the caption to the end of the child list keeps it drawn above the gallery, which
    	// onDraw re-adds as the last child.
    	m_photo_caption_text.bringToFront();
    	super.onLayout(changed, l, t, r, b);
    }

    /**
     * Gets the singleton object.  This method is thread-safe.
     * @return the singleton object
     */
    public static synchronized SysatroGalleryLayout getInstance() {
        // If null, initialize object
        if (s_this == null) {
            // Synchronized so that concurrent first calls do a single lookup. The cast assumes the
            // gallery layout id names a SysatroGalleryLayout.
            SysatroActivity activity = SysatroActivity.getInstance();
            int id = activity.getResourceInterface().getGalleryLayoutId();
            s_this = (SysatroGalleryLayout)activity.
                findViewById(id);
        }
        
        return s_this;
    }
    
    /**
     * Shows the invisible layout.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        

        // Need to bring the widget to the front
        bringToFront();
    }
    
    /**
     * Hides the visible layout.
     */
    public void hide() {
        setVisibility(View.GONE);
    }
    
    /**
     * Gets the number of images in the gallery.
     * @return the number of images in the gallery
     */
    public int getSize() {
        return m_adapter.getCount();
    }

    /**
     * Gets the index of the currently selected image in the gallery.
     * @return the index
     */
    public int getIndex() {
    	return m_gallery.getSelectedItemPosition();
    }
    
    /**
     * Sets the index of the currently selected image in the gallery.
     * @param index the index
     */
    public void setIndex(int index) {
        set_index(index);
    }
    /**
     * Clear out all images from the gallery.
     */
    public void clear() {
        // Clear the adapter
        m_adapter.clear();
        
        // Ask the adapter to reset itself
        m_activity.runOnUiThread(m_adapter);
    }
    
    /**
     * Adds an image to the end of the gallery.
     * @param imageUrl the URL of the image to add; the URL can be found in
     *        the assets directory or on the web
     * @param caption the caption of the image (can be null)
     */
    public void add(String imageUrl, String caption) {
        // Add the image to the adapter
        m_adapter.add(imageUrl, caption);
        
        // Ask the adapter to reset itself
        m_activity.runOnUiThread(m_adapter);
    }
    
    
    /**
     * Sets the index of the image that is current selection for the image and the label control
     * @param index the index
     */
    
    public void set_index(int index){
    	if(m_adapter == null)
    		return;
    	// Out-of-range indexes are ignored, and so is any call made before onCreate has created
    	// the adapter.
    	if(index >= 0 && index < m_adapter.m_arrayList.size())
    		m_gallery.setSelection(index);
    }
    
    /**
     * Called when the size of the view is changed.
     * @param w the current view width
     * @param h the current view height
     * @param oldw the old width
     * @param oldh the old height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // From the next getView on, each item view is given the full size of the layout. Until
        // this runs, item views keep their default layout parameters.
        m_adapter.setGallerySize(w, h);
        
    }

    /**
     * Called when we need to draw the view.
     * @param canvas the Canvas object for drawing
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Find out the width and height of this layout
        int new_width = getWidth();
        // The current size is compared with the last size seen. Both start at 0, so the first draw
        // at a real size is what adds the gallery to this layout.
        int new_height = getHeight();

        // If the size has changed, re-layout
        if (new_width != m_old_width || new_height != m_old_height) {
            // Record the new size
            m_old_width = new_width;
            m_old_height = new_height;

            System.out.println("SIZE = " + getWidth() + ", " + getHeight());
            
            // Reassign the gallery to a gallery layout with the correct width
            removeView(m_gallery);
            // The gallery is removed and re-added with layout parameters equal to this layout's
            // size. For example, a 480x320 layout gives a 480x320 gallery. Re-adding it makes the
            // gallery the last child, so it draws above the caption until onLayout brings the
            // caption forward again.
            RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(m_old_width, m_old_height);
            m_gallery.setLayoutParams(params);
            addView(m_gallery);
        }

        super.onDraw(canvas);
    }
    
    /**
     * Called when an item has been selected in the Android gallery widget.
     * The user clicks on a gallery item to select it.
     * @param parent the parent adapter
     * @param view the view
     * @param position the position of the gallery image that was selected
     * @param id id of the item in the adapter that was selected
     */
    public void onItemClick(AdapterView<?> parent, View view, 
                            int position, long id) {
        // If the source is a gallery object, then handle this case
        if (parent == m_gallery) {
        	
            // Get the caption from the adapter
            SysatroAdapterItem adapterItem =
                m_adapter.m_arrayList.get(position);
            String caption = adapterItem.description;

            // Toggle the caption and always bring it to the front (the
            // caption may have been moved behind the gallery object if user
            // clicked image)
            if(m_photo_caption_text.getVisibility() == View.VISIBLE)
            	m_photo_caption_text.setVisibility(View.INVISIBLE);
            else
            	m_photo_caption_text.setVisibility(View.VISIBLE);
            m_photo_caption_text.bringToFront();
            m_photo_caption_text.setText(caption);
            
        	// Create the instruction to call the onclick handler
            StringBuffer buffer = new StringBuffer();
            // For position 3 this builds javascript:if (widget.ui.control.photogallery.onclick)
            // {widget.ui.control.photogallery.onclick(3);}. Nothing runs if the page defines no
            // handler.
            buffer.append("javascript:");
            buffer.append("if (widget.ui.control.photogallery.onclick) {");
            buffer.append("widget.ui.control.photogallery.onclick(");
            buffer.append(position);
            buffer.append(");");
            buffer.append("}");
            
            // Push the instruction from the gallery to the web view
            SysatroWebLayout.getInstance().getWebView().
            	loadUrl(buffer.toString());
        }
    }

    /**
     * The adapter that supplies the images of the gallery.
     */
    private static class SysatroGalleryAdapter
                    extends BaseAdapter
                    implements Runnable {
        
        /** The context of the widget that uses the adapter. */
        private Context m_context;
        
        /** The items of the gallery. */
        private ArrayList<SysatroAdapterItem> m_arrayList =
            new ArrayList<SysatroAdapterItem>();
        
        /** The layout parameter of the gallery object. */
        private Gallery.LayoutParams m_params;
        
        /**
         * Constructor.
         * @param context the context of the widget that uses the adapter
         */
        public SysatroGalleryAdapter(Context context) {
            m_context = context;
        }
        
        /**
         * Sets the size of the gallery.
         * @param width the width of the gallery
         * @param height the height of the gallery
         */
        public void setGallerySize(int width, int height) {
            // The new parameters reach only views bound after this call. Views already built keep
            // their old parameters until they are rebound.
            m_params = new Gallery.LayoutParams(width, height);
        }
        
        /**
         * Clears out all items in the array list.
         */
        public void clear() {
            // Only the list changes here. run has to be posted afterwards so the widget learns of
            // the change. Loader threads read the list under its lock.
            synchronized (m_arrayList) {
                m_arrayList.clear();
            }
        }

        /**
         * Adds an item to the end of the array list.
         * @param imageUrl the location of the image to add, which can be local
         * @param caption the caption of the image (can be null)
         */
        public void add(String imageUrl, String caption) {
            // The image is left null and loaded on the first getView or by a Loader.
            SysatroAdapterItem item = new SysatroAdapterItem();
            item.imageUrl = imageUrl;
            item.description = caption;
            synchronized (m_arrayList) {
                m_arrayList.add(item);
            }
        }

        /**
         * Gets the number of items in the adapter.
         * @return the number of items in the adapter
         */
        public int getCount() {
            return m_arrayList.size();
        }

        /**
         * Gets the item at the specified index in the array list.
         * @param position the index of the item
         */
        public Object getItem(int position) {
            return m_arrayList.get(position);
        }

        /**
         * Gets the id of the item at the specified index in the array list.
         * @param position the index of the item
         */
        public long getItemId(int position) {
            // Ids are positions, so they do not stay stable across clear and add.
            return position;
        }

        /**
         * Drops the loaded images of all items.
         */
        public void errase_cache(){
        	// Items keep their URLs, so the next getView or Loader for each item loads its image
        	// again.
        	int len = m_arrayList.size();
        	for(int i = 0; i < len; i++){
        		m_arrayList.get(i).image = null;
        	}
        	
        }
        /**
         * Gets a view object that is used to draw the gallery.
         * @param position the item in the adapter that is being drawn
         * @param convertView
         * @param parent
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Create a new Image view if a view has yet to be created, and
            // setup the display options of the view
            ImageView result = null;
            // A recycled view already has FIT_CENTER, so only new views are configured.
            if (convertView == null) {
                // Create a new image view and configure it
                result = new ImageView(m_context);
                result.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else {
                // Reuse an old view
                result = (ImageView)convertView;
            }
            
            // Get the item referenced by this view
            SysatroAdapterItem item = m_arrayList.get(position);
            
            // Load the image resource
            if (item.image == null) {
                // Get the SysatroActivity object
                SysatroActivity activity = SysatroActivity.getInstance();
                
                // Ask the SysatroActivity object to load the bitmap resource
                item.image = activity.loadDrawableResource(item.imageUrl);
            }
            
            // Set the layout parameters of this image view
            if (m_params != null) {
                // Applied on every bind so that recycled views pick up a size set after they were
                // created.
                result.setLayoutParams(m_params);
            }
            
            // Set the drawable for this image view
            result.setImageDrawable(item.image);
            
            return result;
        }

        /**
         * Called when something has changed in the adapter.
         */
        public void run() {
            // clear and add pass this to runOnUiThread, so the change notice reaches the widget on
            // the UI thread.
            notifyDataSetChanged();
        }
    }


    /**
     * A Runnable class for invoking the show and hide method of this class.
     */
    public static class GalleryRunnable implements Runnable {
        
        /** Show action ID. */
        public static final int RUN_SHOW = 0;
        
        /** Hide action ID. */
        public static final int RUN_HIDE = 1;
        
        /** Get size action ID. */
        public static final int RUN_GETSIZE = 2;
        
        /** Get current index action ID */
        public static final int RUN_GETINDEX = 3;
        
        /** Set current index action ID */
        public static final int RUN_SETINDEX = 4;
        
        /** Clear all photos in gallery ID */
        public static final int RUN_CLEAR = 5;
        
        /** Add a photo to gallery ID */
        public static final int RUN_ADD = 6;

        /** The object being acted on. */
        private ISysatroPhotoGallery m_photoGallery;
        
        /** An ID defining the action. */
        private int m_runId;
        
        /** A list of instance of objects passed in. */
        private ArrayList<Object> m_arguments;

        /**
         * Constructor.
         * @param photoGallery the object on which we run the specified action
         */
        public GalleryRunnable(ISysatroPhotoGallery photoGallery, int runID) {
            m_photoGallery = photoGallery;
            m_runId = runID;
            // Arguments are read by position in run, so push order must match the action.
            m_arguments = new ArrayList<Object>();
        }
        
        /**
         * Pushes an argument to the list of arguments.
         * @param arg the argument
         */
        public void pushArg(Object arg) {
            m_arguments.add(arg);
        }
        
        /**
         * Pushes an argument to the list of arguments.
         * @param arg the argument
         */
        public void pushArg(int arg) {
            m_arguments.add(Integer.valueOf(arg));
        }

        /**
         * Runs the specified action.
         */
        public void run() {
            // Ids without a case do nothing.
            switch (m_runId) {
            case RUN_SHOW:
                m_photoGallery.show();
                break;
                
            case RUN_HIDE:
                m_photoGallery.hide();
                break;
                
            case RUN_GETSIZE:
                break;
                
            case RUN_GETINDEX:
            	return;
            	
            case RUN_SETINDEX:
            	System.out.println("In Gallery");
            	// Expects an Integer at argument 0, as pushArg(int) stores it; any other type
            	// fails the cast.
            	Integer index = (Integer)m_arguments.get(0);
                m_photoGallery.setIndex(index.intValue());
                break;
                
            case RUN_CLEAR:
            	m_photoGallery.clear();
            	break;
            	
            case RUN_ADD:
                // Get the URL argument
                String imageUrl = (String)m_arguments.get(0);
                String caption = null;
                // A caption is read only if a second argument was pushed; otherwise it stays null.
                if (m_arguments.size() > 1){
                    // The user specified the caption
                    caption = (String) m_arguments.get(1);
                }
            	// Add the image to the photo gallery
            	m_photoGallery.add(imageUrl, caption);
            	break;
            }
        }
    }
}
