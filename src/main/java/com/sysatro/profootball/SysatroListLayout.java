package com.sysatro.profootball;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A layout object that contains an Android list widget.
 */
public class SysatroListLayout
                extends RelativeLayout
                implements ISysatroListView,
                           AdapterView.OnItemClickListener {

    /** The singleton object. */
    private static SysatroListLayout s_this = null;
    
    /** The SysatroActivity object. */
    private SysatroActivity m_activity;

    /** The adapter object. */
    private SysatroListAdapter m_adapter;

    /** The list object. */
    private ListView m_listView;

    /**
     * Constructor.
     * @param context an associated context object
     * @param attrs the attributes of the XML tag that is inflating the view
     */
    public SysatroListLayout(Context context, AttributeSet attrs) {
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

        // Get the list view object
        int listViewId = resources.getListViewId();
        // The list is looked up among this layout's own children, so its id must be declared
        // inside it.
        m_listView = (ListView)findViewById(listViewId);
        
        // Create the list adapter
        m_adapter = new SysatroListAdapter(m_activity);
        
        // Set up the ListView widget
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(this);
    }
    
    /**
     * Gets the singleton object.  This method is thread-safe.
     * @return the singleton object
     */
    public static synchronized SysatroListLayout getInstance() {
        // If null, initialize object
        if (s_this == null) {
            SysatroActivity activity = SysatroActivity.getInstance();
            int id = activity.getResourceInterface().getListLayoutId();
            // The cast assumes the list layout id names a SysatroListLayout.
            s_this = (SysatroListLayout)activity.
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
     * Gets the number of items in the list.
     * @return the number of items in the list
     */
    public int getSize() {
        return m_adapter.getCount();
    }

    /**
     * Clears out all items in the list.
     */
    public void clear() {
        // Clear the adapter
        m_adapter.clear();
    }

    /**
     * Adds an item to the end of the list.
     * @param title will be used as the thumbnail caption (can be null)
     * @param description will be used as the thumbnail description (can be null)
     * @param imageUrl will be used as the thumbnail image (can be null)
     */
    public void add(String title, String description, String imageUrl) {
        // Add the thumbnail item to the adapter
        m_adapter.add(title, description, imageUrl);
    }

    /**
     * Called when an item has been selected in the Android list widget.
     * @param parent the parent adapter
     * @param view the view
     * @param position the position of the list item that was selected
     * @param id id of the item in the adapter that was selected
     */
    public void onItemClick(AdapterView<?> parent, View view, 
                            int position, long id) {
        // If the source is a list object, then handle this case
        if (parent == m_listView) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("javascript:");
            // For position 2 this builds javascript:if (widget.ui.control.list.onclick)
            // {widget.ui.control.list.onclick(2);}. Nothing runs if the page defines no handler.
            buffer.append("if (widget.ui.control.list.onclick) {");
            buffer.append("widget.ui.control.list.onclick(");
            buffer.append(position);
            buffer.append(");");
            buffer.append("}");

            SysatroWebLayout.getInstance().getWebView().
                loadUrl(buffer.toString());
        }
    }

    /**
     * The adapter that supplies the thumbnail items of the list.
     */
    private static class SysatroListAdapter
                    extends BaseAdapter {
        /** The context of the widget that uses the adapter. */
        private Context m_context;
        
        /** The items of the list. */
        private ArrayList<SysatroAdapterItem> m_arrayList =
            new ArrayList<SysatroAdapterItem>();
        
        /**
         * Constructor.
         * @param context the context of the widget that uses the adapter
         */
        public SysatroListAdapter(Context context) {
            m_context = context;
        }
        
        /**
         * Clears out all items in the array list.
         */
        public void clear() {
            m_arrayList.clear();
            // Unlike the gallery and grid adapters, this adapter notifies immediately on the
            // calling thread. clear and add should therefore run on the UI thread.
            notifyDataSetChanged();
        }

        /**
         * Adds an item to the end of the array list.
         * @param title will be used as the thumbnail caption (can be null)
         * @param description will be used as the thumbnail description (can be null)
         * @param imageUrl will be used as the thumbnail image (can be null)
         */
        public void add(String title, String description, String imageUrl) {
            SysatroAdapterItem item = new SysatroAdapterItem();
            item.title = title;
            item.description = description;
            item.imageUrl = imageUrl;
            
            m_arrayList.add(item);
            notifyDataSetChanged();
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
         * Gets a view object that is used to draw the list.
         * @param position the item in the adapter that is being drawn
         * @param convertView
         * @param parent
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the item referenced by this view
            SysatroAdapterItem item = m_arrayList.get(position);
            
            // Create a layout object to store the views
            LinearLayout textLayout = new LinearLayout(m_context);
            // A new view tree is built on every call and convertView is never reused. Loaded
            // images stay cached on the item, but views are not kept.
            textLayout.setOrientation(LinearLayout.VERTICAL);
            
            // Create the text layout (can containa title and/or a description)
            if (item.title != null) {
                // There is a title, so create a view for it
                TextView titleView = new TextView(m_context);
                titleView.setText(item.title);
                textLayout.addView(titleView);
            }
            
            // Insert the description if one exists
            if (item.description != null) {
                // There is a description, so create a view for it
                TextView descriptionView = new TextView(m_context);
                descriptionView.setText(item.description);
                textLayout.addView(descriptionView);
            }
            
            // Without an image URL, the text column alone is the row. If all three fields are
            // null, the row is an empty padded layout.
            View result = textLayout;
            
            // Insert the image Url if one exists
            if (item.imageUrl != null) {
                // Load the image resource
                if (item.image == null) {
                    // Get the SysatroActivity object
                    SysatroActivity activity = SysatroActivity.getInstance();
                    
                    // Ask the SysatroActivity object to load the bitmap resource
                    item.image = activity.loadDrawableResource(item.imageUrl);
                }
                
                // There is a thumbnail image, so create a view for it
                ImageView imageView = new ImageView(m_context);
                imageView.setImageDrawable(item.image);
                // Leaves a 2 pixel gap between the image and the text.
                imageView.setPadding(0, 0, 2, 0);
                
                // Create a layout object to store the image view and text views
                LinearLayout imageLayout = new LinearLayout(m_context);
                imageLayout.setOrientation(LinearLayout.HORIZONTAL);
                // The image goes on the left and the text column on the right.
                imageLayout.addView(imageView);
                imageLayout.addView(textLayout);
                
                result = imageLayout;
            }
            
            // Set the padding to make the layout look good
            result.setPadding(2, 2, 2, 2);
            
            return result;
        }
    }

    /**
     * A Runnable class for invoking the show and hide method of this class.
     */
    public static class ListRunnable implements Runnable {
        
        /** Show action ID. */
        public static final int RUN_SHOW = 0;
        
        /** Hide action ID. */
        public static final int RUN_HIDE = 1;
        
        /** Get size action ID. */
        public static final int RUN_GETSIZE = 2;
        
        /** Clear all items in list ID */
        public static final int RUN_CLEAR = 3;
        
        /** Add an item to list ID */
        public static final int RUN_ADD = 4;

        /** The object being acted on. */
        private ISysatroListView m_listView;
        
        /** An ID defining the action. */
        private int m_runId;
        
        /** A list of instance of objects passed in. */
        private ArrayList<Object> m_arguments;

        /**
         * Constructor.
         * @param listView the object on which we run the specified action
         */
        public ListRunnable(ISysatroListView listView, int runId) {
            m_listView = listView;
            m_runId = runId;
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
                m_listView.show();
                break;
                
            case RUN_HIDE:
                m_listView.hide();
                break;
                
            case RUN_GETSIZE:
                break;
                
            case RUN_CLEAR:
            	m_listView.clear();
            	break;
            	
            // Arguments are positional: title, then description, then image URL. To pass an image
            // URL without a description, push null as argument 1.
            case RUN_ADD:
                // Get the title
                String title = (String)m_arguments.get(0);
                
                // Get the (optional) description argument
                String description = null;
                if (m_arguments.size() > 1) {
                    description = (String)m_arguments.get(1);
                }

                // Get the (optional) imageUrl
                String imageUrl = null;
                if (m_arguments.size() > 2) {
                    imageUrl = (String)m_arguments.get(2);
                }
                
            	// Add the item to the list
            	m_listView.add(title, description, imageUrl);
            	
            	break;
            }
        }
    }

}
