/*
 * Builds and runs a navigation bar from a JSON array of element descriptions, and sends button
 * clicks back to script callbacks in a web view. setup sorts elements into left, middle and right
 * buckets around flexible spaces. setListToViewGroup then turns each element into a View through
 * convertJSONtoView and the create helpers, and records buttons and images that carry an id in
 * m_buttonIds, which onClick reads. setTextColor, setTextSize and setFont only change fields read
 * while views are built, so they must come before setup to take effect. Button backgrounds switch
 * between normal, focused and pressed drawables through the focus, touch and key listeners, and
 * NavBarRunnable wraps one navbar call with its arguments so it can run later.
 */
package com.sysatro.profootball;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for every button it creates, so one set of handlers covers all navbar
 * buttons.
 */
public class SysatroNavigationBarLayout extends RelativeLayout implements ISysatroNavigationBar,
                                                                         View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, View.OnKeyListener {

    /**
     * Holds the last instance constructed or found by getInstance; a second inflated layout
     * replaces the first.
     */
    private static SysatroNavigationBarLayout s_this = null;

    private SysatroActivity m_activity;
    /**
     * Filled from SysatroResources in onCreate; createButtonView and updateBackgroundDrawable read
     * these, so onCreate must run before setup.
     */
    private int m_buttonResourceId;
    private int m_buttonFocusedResourceId;
    private int m_buttonPressedResourceId;
    /**
     * Maps each created button or image view to its script callback id; it is created lazily and
     * cleared at the start of each setup, so ids from an earlier layout do not linger.
     */
    private Hashtable<View, String> m_buttonIds;

    /**
     * Read only in createTextView, so a change applies to text views built by later setup calls,
     * not to ones already shown.
     */
    private int m_textColor = 0xffffffff;
    private int m_textSize = 18;
    private Typeface m_font = Typeface.SANS_SERIF;

    public SysatroNavigationBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a SysatroActivity, otherwise this cast throws ClassCastException.
        this.m_activity = (SysatroActivity) context;
        // Registers itself so getInstance can skip the view lookup.
        s_this = this;
    }

    /**
     * The icicle argument is not read; only the three background ids are cached.
     */
    public void onCreate(Bundle icicle, SysatroActivity activity) {
        SysatroResources resources = activity.getResourceInterface();
        m_buttonResourceId = resources.getButtonId();
        m_buttonFocusedResourceId = resources.getButtonFocusedId();
        m_buttonPressedResourceId = resources.getButtonPressedId();
    }

    /**
     * When no instance was registered, looks the view up by the navbar layout id in the current
     * activity; findViewById returns null if that id is absent, and the result is cached either
     * way.
     */
    public static synchronized SysatroNavigationBarLayout getInstance() {
        if (s_this != null) {
            return s_this;
        }
        SysatroActivity activity = SysatroActivity.getInstance();
        int id = activity.getResourceInterface().getNavbarLayoutId();
        s_this = (SysatroNavigationBarLayout) activity.findViewById(id);
        return s_this;
    }

    @Override
    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        // GONE frees the bar's space in the layout instead of leaving a blank area.
        this.setVisibility(View.GONE);
    }

    @Override
    public void setColor(String color) {
        // Accepts "#RRGGBB" or "#AARRGGBB" hex, or a decimal string.
        int colorValue;
        // Color.parseColor throws on a malformed hex string and parseInt throws
        // NumberFormatException; neither is caught here, so the background stays unchanged.
        if (color.startsWith("#") == true) {
            colorValue = Color.parseColor(color);
        }
        else {
            colorValue = Integer.parseInt(color);
            // Decimal values without an alpha byte are made opaque: 3368601 (0x336699) gives
            // 0xff336699.
            if ((colorValue & 0xff000000) == 0) {
                colorValue |= 0xff000000;
            }
        }
        this.setBackgroundColor(colorValue);
    }

    @Override
    public void setTextColor(String color) {
        // Hex only, with no decimal form as in setColor; invalid input throws and keeps the
        // previous color.
        m_textColor = Color.parseColor(color);
    }

    @Override
    public void setTextSize(int size) {
        // Zero or negative sizes are ignored, keeping the previous value (18 by default);
        // TextView.setTextSize treats the value as scaled pixels.
        if (size > 0) {
            m_textSize = size;
        }
    }

    @Override
    public void setFont(String font) {
        // Matching ignores case; any other name leaves m_font unchanged.
        if (font.equalsIgnoreCase("sans") == true) {
            m_font = Typeface.SANS_SERIF;
        }
        else if (font.equalsIgnoreCase("serif") == true) {
            m_font = Typeface.SERIF;
        }
        else if (font.equalsIgnoreCase("monospace") == true) {
            m_font = Typeface.MONOSPACE;
        }
    }

    @Override
    public void setBackgroundImage(String url) {
        Drawable d = m_activity.loadDrawableResource(url);
        SysatroResources resources = m_activity.getResourceInterface();
        int backgroundId = resources.getNavbarBackgroundImageId();
        // The image goes on a separate view group found by its own resource id, not on this
        // layout.
        ViewGroup viewGroup = (ViewGroup) m_activity.findViewById(backgroundId);
        viewGroup.setBackgroundDrawable(d);
    }

    @Override
    public void setup(String arrayJSON) {
        // Any exception, from JSON parsing to view building, is caught below and printed; a
        // failure before the first setListToViewGroup call leaves the bar as it was.
        try {
            JSONArray jsonArray = new JSONArray(arrayJSON);

            ArrayList<JSONObject> spaceList = new ArrayList<JSONObject>();
            ArrayList<JSONObject> elementList = new ArrayList<JSONObject>();
            // separate the flexible spaces (no width) from the other elements
            for (int i = 0, size = jsonArray.length(); i < size; ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String type = jsonObject.getString("theType");
                boolean hasWidth = jsonObject.has("width");
                if (("space".equals(type) == true) && (hasWidth == false)) {
                    spaceList.add(jsonObject);
                }
                else {
                    elementList.add(jsonObject);
                }
            }
            ArrayList<JSONObject> leftBucket = new ArrayList<JSONObject>();
            ArrayList<JSONObject> middleBucket = new ArrayList<JSONObject>();
            ArrayList<JSONObject> rightBucket = new ArrayList<JSONObject>();
            // only 1..2 flexible spaces and at most 3 elements can be split into buckets
            if ((spaceList.size() == 0) || (spaceList.size() > 2) || (elementList.size() > 3)) {
                // put everything in the middle
                for (int i = 0, size = jsonArray.length(); i < size; ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    middleBucket.add(jsonObject);
                }
            }
            else if (spaceList.size() == 1) {
                // Elements before the space go left and elements after it go to the middle; the
                // checks below then decide the final placement.
                ArrayList<JSONObject> currentBucket = leftBucket;
                for (int i = 0, size = jsonArray.length(); i < size; ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String type = jsonObject.getString("theType");
                    boolean hasWidth = jsonObject.has("width");
                    if (("space".equals(type) == true) && (hasWidth == false)) {
                        currentBucket = middleBucket;
                    }
                    else {
                        currentBucket.add(jsonObject);
                    }
                }
                // Example: [button A, space, text T] gives left [A] and middle [T], which stay as
                // they are.
                if ((middleBucket.size() == 1) && ("text".equals(middleBucket.get(0).getString("theType")))) {
                    // a single text after the space stays in the middle
                }
                else if ((leftBucket.size() == 1) && ("text".equals(leftBucket.get(0).getString("theType")))) {
                    ArrayList<JSONObject> temp = rightBucket;
                    rightBucket = middleBucket;
                    middleBucket = leftBucket;
                    leftBucket = temp;
                }
                else {
                    // move middle to right
                    ArrayList<JSONObject> temp = rightBucket;
                    // Example: [button A, space, button B] ends with A left, B right and an empty
                    // middle.
                    rightBucket = middleBucket;
                    middleBucket = temp;
                }
            }
            else if (spaceList.size() == 2) {
                // Each flexible space moves to the next bucket: [A, space, T, space, B] gives left
                // A, middle T, right B.
                ArrayList<JSONObject> currentBucket = leftBucket;
                for (int i = 0, size = jsonArray.length(); i < size; ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String type = jsonObject.getString("theType");
                    boolean hasWidth = jsonObject.has("width");
                    if (("space".equals(type) == true) && (hasWidth == false)) {
                        if (currentBucket == leftBucket) {
                            currentBucket = middleBucket;
                        }
                        else {
                            currentBucket = rightBucket;
                        }
                    }
                    else {
                        currentBucket.add(jsonObject);
                    }
                }
            }

            // Must exist before setListToViewGroup, because convertJSONtoView writes button ids
            // into it.
            if (m_buttonIds == null) {
                m_buttonIds = new Hashtable<View, String>();
            }
            else {
                m_buttonIds.clear();
            }

            int leftId = m_activity.getResourceInterface().getNavbarLeftId();
            int middleId = m_activity.getResourceInterface().getNavbarMiddleId();
            int rightId = m_activity.getResourceInterface().getNavbarRightId();
            // Each call empties its container first, so a new setup fully replaces the old
            // contents, and a side given an empty bucket ends up empty.
            setListToViewGroup(leftId, leftBucket);
            setListToViewGroup(middleId, middleBucket);
            setListToViewGroup(rightId, rightBucket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds views in list order; elements that convertJSONtoView cannot build return null and are
     * skipped.
     */
    private void setListToViewGroup(int viewId, ArrayList<JSONObject> list) {
        ViewGroup viewGroup = (ViewGroup) m_activity.findViewById(viewId);
        viewGroup.removeAllViews();
        for (int i = 0, size = list.size(); i < size; ++i) {
            JSONObject jsonObject = list.get(i);

            try {
                String type = jsonObject.getString("theType");
                if ("text".equals(type) == true) {
                    // Shortening rewrites the label in the JSON object, so the view built just
                    // below shows the truncated text.
                    shorten_text(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            View elementView = convertJSONtoView(jsonObject);
            if (elementView != null) {
                viewGroup.addView(elementView);
            }
        }
    }

    /**
     * Builds throwaway TextViews to measure the label, one per character removed; when it is wider
     * than 200 pixels, it drops one character at a time and adds an ellipsis until it fits or the
     * text runs out. Example: a too-wide "Championship" becomes "Championshi...", then
     * "Championsh...", and so on, and an empty label ends as "...".
     */
    private void shorten_text(JSONObject jsonObject) {
        try {
            View elementView;
            elementView = convertJSONtoView(jsonObject);
            elementView.measure(1000, 1000);
            if (elementView.getMeasuredWidth() > 200) {
                int maxWidth = 200;
                String txt = jsonObject.getString("label");
                while (txt.length() > 0) {
                    txt = txt.substring(0, txt.length() - 1);
                    jsonObject.put("label", txt + "...");
                    elementView = convertJSONtoView(jsonObject);
                    elementView.measure(1000, 1000);
                    if (elementView.getMeasuredWidth() <= maxWidth) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an unknown type, a missing required key (width for space, label for text,
     * label or url for button, buttons for segmentedButtons, url for image), or a caught JSON
     * error. It writes ids into m_buttonIds as a side effect, so that map must be non-null.
     */
    private View convertJSONtoView(JSONObject jsonObject) {
        try {
            View rv;
            String type = jsonObject.getString("theType");
            // A space without width falls through to return null.
            if ("space".equals(type) == true) {
                if (jsonObject.has("width") == true) {
                    rv = createSpaceView(jsonObject);
                    return rv;
                }
            }
            else if ("text".equals(type) == true) {
                if (jsonObject.has("label") == true) {
                    rv = createTextView(jsonObject);
                    return rv;
                }
            }
            else if ("button".equals(type) == true) {
                String id;
                // A label wins over a url, so a button with both becomes a text Button.
                if (jsonObject.has("label") == true) {
                    rv = createButtonView(jsonObject);
                    if (jsonObject.has("id") == true) {
                        id = jsonObject.getString("id");
                        m_buttonIds.put(rv, id);
                    }
                    return rv;
                }
                else if (jsonObject.has("url") == true) {
                    rv = createImageButtonView(jsonObject);
                    if (jsonObject.has("id") == true) {
                        id = jsonObject.getString("id");
                        m_buttonIds.put(rv, id);
                    }
                    return rv;
                }
            }
            else if ("segmentedButtons".equals(type) == true) {
                if (jsonObject.has("buttons") == true) {
                    JSONArray jsonArray = jsonObject.getJSONArray("buttons");
                    String segmentType, id;
                    View v;
                    // Segments sit side by side in the LinearLayout's default horizontal
                    // orientation; segments of other types are skipped, and a segment without
                    // theType throws, so the whole group returns null.
                    LinearLayout layout = new LinearLayout(m_activity);
                    layout.setGravity(Gravity.CENTER);
                    for (int i = 0, size = jsonArray.length(); i < size; ++i) {
                        JSONObject segmentedButton = jsonArray.getJSONObject(i);
                        segmentType = segmentedButton.getString("theType");
                        if ("button".equals(segmentType)) {
                            v = createButtonView(segmentedButton);
                            if (segmentedButton.has("id")) {
                                id = segmentedButton.getString("id");
                                m_buttonIds.put(v, id);
                            }
                            layout.addView(v);
                        }
                        else if ("image".equals(segmentType)) {
                            v = createImageButtonView(segmentedButton);
                            if (segmentedButton.has("id")) {
                                id = segmentedButton.getString("id");
                                m_buttonIds.put(v, id);
                            }
                            layout.addView(v);
                        }
                    }
                    rv = layout;
                    return rv;
                }
            }
            else if ("image".equals(type) == true) {
                if (jsonObject.has("url") == true) {
                    // Images are clickable with this as listener, so an image with an id fires its
                    // callback like a button, but without the pressed and focused backgrounds.
                    rv = createImageView(jsonObject);
                    if (jsonObject.has("id") == true) {
                        String id = jsonObject.getString("id");
                        m_buttonIds.put(rv, id);
                    }
                    return rv;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private View createSpaceView(JSONObject jsonObject) throws JSONException {
        int width = jsonObject.getInt("width");
        View view = new View(m_activity);
        // Width and height are minimums on a wrap-content view, so the space takes at least that
        // size.
        view.setMinimumWidth(width);
        view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (jsonObject.has("height") == true) {
            int height = jsonObject.getInt("height");
            view.setMinimumHeight(height);
        }
        return view;
    }

    private View createTextView(JSONObject jsonObject) throws JSONException {
        String label = jsonObject.getString("label");
        TextView textView = new TextView(m_activity);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(label);
        textView.setTextColor(m_textColor);
        textView.setTextSize(m_textSize);
        textView.setTypeface(m_font);
        if (jsonObject.has("width") == true) {
            int width = jsonObject.getInt("width");
            textView.setWidth(width);
        }
        if (jsonObject.has("height") == true) {
            int height = jsonObject.getInt("height");
            textView.setHeight(height);
        }
        return textView;
    }

    private View createImageView(JSONObject jsonObject) throws JSONException {
        String url = jsonObject.getString("url");
        Drawable drawable = m_activity.loadDrawableResource(url);
        ImageView imageView = new ImageView(m_activity);
        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener(this);
        imageView.setClickable(true);

        // A missing width or height keeps WRAP_CONTENT, sizing the view to its drawable.
        int width = LayoutParams.WRAP_CONTENT;
        if (jsonObject.has("width") == true) {
            width = jsonObject.getInt("width");
        }
        int height = LayoutParams.WRAP_CONTENT;
        if (jsonObject.has("height") == true) {
            height = jsonObject.getInt("height");
        }
        LayoutParams params = new LayoutParams(width, height);
        imageView.setLayoutParams(params);
        return imageView;
    }

    private View createButtonView(JSONObject jsonObject) throws JSONException {
        String label = jsonObject.getString("label");
        Button button = new Button(m_activity);
        button.setBackgroundResource(m_buttonResourceId);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // Button text is always white and bold, apart from setTextColor and setFont, which only
        // style text elements.
        button.setTextColor(0xffffffff);
        button.setText(label);
        // Focus, touch and key events go to updateBackgroundDrawable, and clicks go to onClick.
        button.setOnFocusChangeListener(this);
        button.setOnTouchListener(this);
        button.setOnClickListener(this);
        button.setOnKeyListener(this);
        if (jsonObject.has("width") == true) {
            int width = jsonObject.getInt("width");
            button.setWidth(width);
        }
        if (jsonObject.has("height") == true) {
            int height = jsonObject.getInt("height");
            button.setHeight(height);
        }
        return button;
    }

    private View createImageButtonView(JSONObject jsonObject) throws JSONException {
        String url = jsonObject.getString("url");
        Drawable drawable = m_activity.loadDrawableResource(url);
        ImageButton imageButton = new ImageButton(m_activity);
        // Shares the text buttons' background states, with the image drawn on top.
        imageButton.setBackgroundResource(m_buttonResourceId);
        imageButton.setImageDrawable(drawable);
        imageButton.setOnFocusChangeListener(this);
        imageButton.setOnTouchListener(this);
        imageButton.setOnClickListener(this);
        imageButton.setOnKeyListener(this);

        int width = LayoutParams.WRAP_CONTENT;
        if (jsonObject.has("width") == true) {
            width = jsonObject.getInt("width");
        }
        int height = LayoutParams.WRAP_CONTENT;
        if (jsonObject.has("height") == true) {
            height = jsonObject.getInt("height");
        }
        LayoutParams params = new LayoutParams(width, height);
        imageButton.setLayoutParams(params);
        return imageButton;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Re-checks the background after focus moves, keeping the pressed look while the view is
        // still pressed.
        updateBackgroundDrawable(v, v.isPressed());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // DOWN shows the pressed drawable; any other action, such as move, up or cancel, falls
        // back to focused or normal. Returning false lets the view go on handling the touch, so
        // clicks still arrive.
        updateBackgroundDrawable(v, (event.getAction() == MotionEvent.ACTION_DOWN) ? true : false);
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Key down shows pressed and key up restores the focused or normal look, mirroring
            // touch; other keys leave the background alone.
            updateBackgroundDrawable(v, (event.getAction() == KeyEvent.ACTION_DOWN) ? true : false);
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Pressed beats focused, and focused beats normal.
     */
    private void updateBackgroundDrawable(View view, boolean pressed) {
        if (pressed == true) {
            view.setBackgroundResource(m_buttonPressedResourceId);
        }
        else if (view.isFocused() == true) {
            view.setBackgroundResource(m_buttonFocusedResourceId);
        }
        else {
            view.setBackgroundResource(m_buttonResourceId);
        }
    }

    @Override
    public void onClick(View v) {
        // Views with no registered id, such as images without an id, do nothing.
        String id = m_buttonIds.get(v);
        if (id != null) {
            // Builds a javascript: URL that calls the page's navbar callback at that index only if
            // it is defined; the id goes in as written, so id 3 gives callbacks[3].
            // SysatroWebLayout's instance and web view must exist.
            StringBuffer buffer = new StringBuffer();
            buffer.append("javascript:");
            buffer.append("if (widget.ui.control.navbar.callbacks[");
            buffer.append(id);
            buffer.append("]) {");
            buffer.append("widget.ui.control.navbar.callbacks[");
            buffer.append(id);
            buffer.append("]();");
            buffer.append("}");
            SysatroWebLayout.getInstance().getWebView().loadUrl(buffer.toString());
        }
    }

    /**
     * Stores one ISysatroNavigationBar call: the run id picks the method and pushArg stores its
     * arguments, to be applied when run is called.
     */
    public static class NavBarRunnable implements Runnable {
        public static final int RUN_SHOW                   = 0;
        public static final int RUN_HIDE                   = 1;
        public static final int RUN_SETCOLOR               = 2;
        public static final int RUN_SETBACKGROUNDIMAGE     = 3;
        public static final int RUN_SETUP                  = 4;
        public static final int RUN_SETTEXTCOLOR           = 5;
        public static final int RUN_SETTEXTSIZE            = 6;
        public static final int RUN_SETFONT                = 7;

        private ISysatroNavigationBar m_navbar;
        private int m_runId;
        /**
         * Kept in push order; run reads only the first.
         */
        private ArrayList<Object> m_arguments;

        public NavBarRunnable(ISysatroNavigationBar navbar, int runId) {
            m_navbar = navbar;
            m_runId = runId;
            m_arguments = new ArrayList<Object>();
        }

        public void pushArg(Object arg) {
            m_arguments.add(arg);
        }

        /**
         * Boxes the value so RUN_SETTEXTSIZE can unbox it as an Integer in run.
         */
        public void pushArg(int arg) {
            m_arguments.add(Integer.valueOf(arg));
        }

        @Override
        public void run() {
            // The first argument must match the run id: a String for color, background image,
            // setup, text color and font, and an Integer for text size. A wrong type throws
            // ClassCastException, no argument throws IndexOutOfBoundsException, and an unknown id
            // does nothing.
            switch (m_runId) {
            case RUN_SHOW:
                m_navbar.show();
                break;
            case RUN_HIDE:
                m_navbar.hide();
                break;
            case RUN_SETCOLOR:
            {
                String color = (String) m_arguments.get(0);
                m_navbar.setColor(color);
                break;
            }
            case RUN_SETBACKGROUNDIMAGE:
            {
                String url = (String) m_arguments.get(0);
                m_navbar.setBackgroundImage(url);
                break;
            }
            case RUN_SETUP:
            {
                String objectsJSON = (String) m_arguments.get(0);
                m_navbar.setup(objectsJSON);
                break;
            }
            case RUN_SETTEXTCOLOR:
            {
                String color = (String) m_arguments.get(0);
                m_navbar.setTextColor(color);
                break;
            }
            case RUN_SETTEXTSIZE:
            {
                int size = (Integer) m_arguments.get(0);
                m_navbar.setTextSize(size);
                break;
            }
            case RUN_SETFONT:
            {
                String font = (String) m_arguments.get(0);
                m_navbar.setFont(font);
                break;
            }
            default:
                break;
            }
        }
    }
}
