package com.sysatro.profootball;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * A layout object that contains an Android grid widget.
 */
public class SysatroGridLayout
                extends RelativeLayout
                implements ISysatroPhotoGrid,
                           AdapterView.OnItemClickListener {

    /** The singleton object. */
    private static SysatroGridLayout s_this = null;
    
    /** The SysatroActivity object. */
    private SysatroActivity m_activity;

    /** The adapter object. */
    private SysatroGridAdapter m_adapter;

    /** The grid object. */
    private GridView m_gridView;
    
    /**
     * Constructor.
     * @param context an associated context object
     * @param attrs the attributes of the XML tag that is inflating the view
     */
    public SysatroGridLayout(Context context, AttributeSet attrs) {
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
        
        // Get the resource interface for this activity
        SysatroResources resources = m_activity.getResourceInterface();

        // Get the grid view object
        int gridViewId = resources.getGridViewId();
        // The grid is looked up among this layout's own children, so its id must be declared
        // inside it.
        m_gridView = (GridView)findViewById(gridViewId);
        
        // Create the grid adapter
        m_adapter = new SysatroGridAdapter(m_activity);
        
        // Set up the GridView widget
        m_gridView.setAdapter(m_adapter);
        // Below, the adapter is told 4 columns, but only for cell sizing. The GridView's own
        // column count changes only through setColumns, so the two can differ until it is called.
        m_gridView.setOnItemClickListener(this);
        
        // Set the default number of columns
        m_adapter.setGridColumns(4);
    }
    
    /**
     * Gets the singleton object.  This method is thread-safe.
     * @return the singleton object
     */
    public static synchronized SysatroGridLayout getInstance() {
        // If null, initialize object
        if (s_this == null) {
            SysatroActivity activity = SysatroActivity.getInstance();
            // The cast assumes the grid layout id names a SysatroGridLayout.
            int id = activity.getResourceInterface().getGridLayoutId();
            s_this = (SysatroGridLayout)activity.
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
     * Gets the number of images in the grid.
     * @return the number of images in the grid
     */
    public int getSize() {
        return m_adapter.getCount();
    }

    /**
     * Gets the number of columns in the grid.
     * @return the number of columns in the grid
     */
    public int getColumns() {
        return m_adapter.m_gridColumns;
    }
    
    /**
     * Sets the number of columns in the grid.
     * @param columns the number of columns in the grid
     */
    public void setColumns(int columns) {
        // Both must change together. The GridView decides how many cells fit in a row, and the
        // adapter sizes each cell from the same count. Passing 0 makes the adapter's division
        // throw ArithmeticException.
        m_gridView.setNumColumns(columns);
        m_adapter.setGridColumns(columns);
    }
    
    /**
     * Clear out all images from the grid.
     */
    public void clear() {
        // Clear the adapter
        m_adapter.clear();
        
        // Ask the adapter to reset itself
        m_activity.runOnUiThread(m_adapter);
    }
    
    /**
     * Adds an image to the end of the grid.
     * @param imageUrl the URL of the image to add
     */
    public void add(String imageUrl) {
        // Add the image to the adapter
        m_adapter.add(imageUrl);
        
        // Ask the adapter to reset itself
        m_activity.runOnUiThread(m_adapter);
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
        
        // Only the width is needed, because cells are square and sized from the width and the
        // column count.
        m_adapter.setGridWidth(w);
    }

    /**
     * Called when an item has been selected in the Android grid widget.
     * The user clicks on a grid item to select it.
     * @param parent the parent adapter
     * @param view the view
     * @param position the position of the grid image that was selected
     * @param id id of the item in the adapter that was selected
     */
    public void onItemClick(AdapterView<?> parent, View view, 
                            int position, long id) {
        // If the source is a grid object, then handle this case
        if (parent == m_gridView) {
            StringBuffer buffer = new StringBuffer();
            // For position 0 this builds javascript:if (widget.ui.control.photogrid.onclick)
            // {widget.ui.control.photogrid.onclick(0);}. Nothing runs if the page defines no
            // handler.
            buffer.append("javascript:");
            buffer.append("if (widget.ui.control.photogrid.onclick) {");
            buffer.append("widget.ui.control.photogrid.onclick(");
            buffer.append(position);
            buffer.append(");");
            buffer.append("}");
            
            SysatroWebLayout.getInstance().getWebView().
                loadUrl(buffer.toString());
        }
    }

    /**
     * The adapter that supplies the images of the grid.
     */
    private static class SysatroGridAdapter
                    extends BaseAdapter
                    implements Runnable {
        
        /** The context of the widget that uses the adapter. */
        private Context m_context;
        
        /** The width of the grid. */
        private int m_gridWidth;
        
        /** The number of the columns in the grid. */
        private int m_gridColumns;
        
        /** The items of the grid. */
        private ArrayList<SysatroAdapterItem> m_arrayList =
            new ArrayList<SysatroAdapterItem>();
        
        /** The layout parameter of the grid object. */
        private AbsListView.LayoutParams m_params;
        
        /**
         * Constructor.
         * @param context the context of the widget that uses the adapter
         */
        public SysatroGridAdapter(Context context) {
            m_context = context;
        }
        
        /**
         * Sets the width of the grid.
         * @param width the width of the grid
         */
        public void setGridWidth(int width) {
            // Save the width
            m_gridWidth = width;
            
            // Update the parameters
            updateParams();
        }
        
        /**
         * Sets the number of grid columns.
         * @param columns the number of grid columns
         */
        public void setGridColumns(int columns) {
            // Save the number of columns
            m_gridColumns = columns;
            
            // Update the parameters
            updateParams();
        }
        
        /**
         * Updates the view parameters based on the grid width and columns.
         */
        private void updateParams() {
            // Figure out how wide the slot should be in pixels
            int size = m_gridWidth / m_gridColumns;
            // Cell size uses integer division. A width of 480 over 4 columns gives 120x120 cells;
            // 482 also gives 120, and the remainder is unused. Before onSizeChanged the width is
            // 0, so cells are 0x0. A column count of 0 throws ArithmeticException here.
            m_params = new AbsListView.LayoutParams(size, size);
        }
        
        /**
         * Clears out all items in the array list.
         */
        public void clear() {
            // Only the list changes here. run has to be posted afterwards so the widget learns of
            // the change.
            m_arrayList.clear();
        }

        /**
         * Adds an item to the end of the array list.
         * @param imageUrl the location of the image to add, which can be local
         */
        public void add(String imageUrl) {
            SysatroAdapterItem item = new SysatroAdapterItem();
            item.imageUrl = imageUrl;
            m_arrayList.add(item);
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
         * Gets a view object that is used to draw the grid.
         * @param position the item in the adapter that is being drawn
         * @param convertView
         * @param parent
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Create a new Image view if a view has yet to be created, and
            // setup the display options of the view
            ImageView result = null;
            if (convertView == null) {
                // Create a new image view and configure it
                result = new ImageView(m_context);
                // Padding and CENTER_CROP are set only on new views, since recycled views already
                // carry them. The image fills the square cell and is cropped to fit.
                result.setPadding(2, 2, 2, 2);
                
                // Create the cropping option
                result.setScaleType(ImageView.ScaleType.CENTER_CROP);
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
                // Applied on every bind so that recycled views pick up a cell size computed after
                // they were created.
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
    public static class GridRunnable implements Runnable {
        
        /** Show action ID. */
        public static final int RUN_SHOW = 0;
        
        /** Hide action ID. */
        public static final int RUN_HIDE = 1;
        
        /** Get size action ID. */
        public static final int RUN_GETSIZE = 2;
        
        /** Get columns action ID */
        public static final int RUN_GETCOLUMNS = 3;
        
        /** Set columns action ID */
        public static final int RUN_SETCOLUMNS = 4;
        
        /** Clear all photos in grid ID */
        public static final int RUN_CLEAR = 5;
        
        /** Add a photo to grid ID */
        public static final int RUN_ADD = 6;

        /** The object being acted on. */
        private ISysatroPhotoGrid m_photoGrid;
        
        /** An ID defining the action. */
        private int m_runId;
        
        /** A list of instance of objects passed in. */
        private ArrayList<Object> m_arguments;

        /**
         * Constructor.
         * @param photoGrid the object on which we run the specified action
         */
        public GridRunnable(ISysatroPhotoGrid photoGrid, int runID) {
            m_photoGrid = photoGrid;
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
                m_photoGrid.show();
                break;
                
            case RUN_HIDE:
                m_photoGrid.hide();
                break;
                
            case RUN_GETSIZE:
                break;
                
            case RUN_GETCOLUMNS:
            	return;
            	
            case RUN_SETCOLUMNS:
            	// Expects an Integer at argument 0, as pushArg(int) stores it; any other type
            	// fails the cast.
            	Integer columns = (Integer)m_arguments.get(0);
                m_photoGrid.setColumns(columns.intValue());
                break;
                
            case RUN_CLEAR:
            	m_photoGrid.clear();
            	break;
            	
            // Only argument 0, the URL, is read; any further arguments are ignored.
            case RUN_ADD:
                // Get the URL argument
                String imageUrl = (String)m_arguments.get(0);
            	// Add the image to the photo grid
            	m_photoGrid.add(imageUrl);
            	break;
            }
        }
    }
}
