/*
 * Shows the widget-picker layout, keeps a history of widget links in history.txt under the app's
 * files directory, and hands the chosen link back to the activity. Each history line is a URL,
 * optionally followed by a space and a display name. refresh_list reads the file, lists names or
 * bare URLs newest first, and rebuilds the paths map from name to URL. A click on a row or the Go
 * button goes through process_path_selection, which records the link, probes the URL on a
 * background thread for about a second, hides the layout and passes the URL or null to
 * continueLoadingAfterWidgetSelection.
 */
package com.sysatro.profootball;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.sysatro.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

//This class will activate the widget selection layout and allow the user to choose which widget they want to load
//It will also http load the selected widget and tell the caller whether the loaded link wasn't valid

class SysatroWidgetSelectionManager implements OnClickListener
{
	SysatroActivity m_app;
	/**
	 * Directory of history.txt, with a trailing slash so the file name can be appended directly.
	 */
	private String m_cache_dir;
	private EditText m_txt;
	private Button m_go_btn;
	private ListView m_widget_list;
	/**
	 * Set by setupWidgetSelector and cleared once a selection is processed; read through
	 * running().
	 */
	private boolean m_running = false;
	
	/**
	 * Maps a display name to its URL. It holds only entries that have a name, and refresh_list
	 * rebuilds it, so unnamed rows are treated as URLs themselves.
	 */
	private Hashtable<String,String> paths;
	
	/**
	 * The views are looked up on the activity, so its content view must already contain them, or
	 * the setOnClickListener call fails on a null button.
	 */
	public SysatroWidgetSelectionManager(SysatroActivity app)
	{
		paths = new Hashtable<String,String>();
		m_app = app;
		m_cache_dir = m_app.getFileStreamPath("").getPath() + "/";
		m_txt = (EditText)m_app.findViewById(R.id.widget_select_url_txt);
		m_go_btn = (Button)m_app.findViewById(R.id.widget_select_url_go);
		m_go_btn.setOnClickListener(this);
		m_widget_list = (ListView)m_app.findViewById(R.id.widget_list);
	}//SysatroWidgetSelectionManager constructor
	
	/**
	 * The listeners are registered again on each call; the item-click handler passes the row's
	 * shown text, a name or a URL, to process_path_selection.
	 */
	protected void setupWidgetSelector()
	{
		m_running = true;
		View layout = m_app.findViewById(R.id.selectWidgetLayout);
		layout.setVisibility(View.VISIBLE);
		layout.bringToFront();
		refresh_layout();
		refresh_list();
		
		m_widget_list.setFocusableInTouchMode(true);
		
		m_widget_list.setOnFocusChangeListener(new OnFocusChangeListener()
    	{
        	public void onFocusChange(View v, boolean hasFocus)
        	{
        		Log.e("SampleApp","onFocusChanged() - view="+v);
        	}//onFocusChange(View v, boolean hasFocus)
    	});

    	m_widget_list.setOnItemClickListener(new OnItemClickListener()
    	{
        	public void onItemClick(AdapterView parent, View v, int position, long id)
        	{
        		int selectedPosition = parent.getSelectedItemPosition();
        		Log.e("SampleApp","Click on position" +selectedPosition+", "+ parent.getAdapter().getItem(position));
        		String link = parent.getAdapter().getItem(position).toString();
        		process_path_selection(link);
        	}//onItemClick(AdapterView parent, View v, int position, long id)
    	});	
    
    	m_widget_list.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
    	{
			
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
			{
				AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
				menu.add(0,0,0,"Delete Link");
				menu.add(0,0,0,"Cancel");
			}//onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
			
		});

	}//setupWidgetSelector()
	
	private void refresh_list()
	{
		// Placeholder row shown when there is no history; process_path_selection ignores a click
		// on it.
		String[] items = {"No Recent Widgets"};
		
		paths.clear();
		
		String[] folders = getHistory();
		if(folders != null)
			items = folders;
		
    	ArrayAdapter<String> listViewArrayAdapter =
    	new ArrayAdapter<String>(m_app, android.R.layout.simple_list_item_1, items); 
    
		m_widget_list.setAdapter(listViewArrayAdapter);
	
	}//refresh_list()

	protected void refresh_layout()
	{
		// Screens narrower than 400 pixels get taller rows. For example, at width 320 the text box
		// is 230 by 70 at x 0, and the button is 90 by 70 at x 230.
		int screen_w = m_app.getWindowManager().getDefaultDisplay().getWidth();
		int btn_height = 45;
		if(screen_w < 400)
			btn_height = 70;
		if(m_go_btn != null && m_txt != null)
		{
				m_txt.setLayoutParams(new LayoutParams(screen_w-90, btn_height,0,0));
				m_go_btn.setLayoutParams(new LayoutParams(90, btn_height, screen_w-90,0));
		}
	}//refresh_layout()

	public boolean exists(String urlName) 
	{
		String message = "Could not download widget from the server. Switching to built-in widget.";
		try
		{
			// Ten polls of 100 ms give the connection attempt about one second before the URL is
			// reported as unreachable.
			int counter = 10;
			// Each attempt has its own flag, so a success from an earlier call cannot count for
			// this URL.
			Connect_Attempt_Thread try_connect = new Connect_Attempt_Thread(urlName);
			
			while(counter-- > 0)
			{
				Thread.sleep(100);
				// Returns as soon as the thread has opened the stream, without waiting for it to
				// finish.
				if(try_connect.m_connected)
					return true;
			}
			
			try_connect.interrupt();
			m_app.show_dialog(message);
			return false;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			m_app.show_dialog(message);
			return false;
		}	
	}//exists(String urlName)
	
	class Connect_Attempt_Thread extends Thread
	{
		 private String m_url_str;
		 /**
		  * Volatile so the polling thread in exists sees the write made by this thread.
		  */
		 private volatile boolean m_connected = false;
		 
		 private Connect_Attempt_Thread(String url_str)
		 {
			 m_url_str = url_str;
			 // Starts itself, so constructing the object is enough to begin the attempt.
			 start();
		 }//Connect_Attempt_Thread(String url_str)
		 
		 public void run()
		 {
			 try
				{
					URL url = new URL(m_url_str);
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
					// Success means only that the stream opened; no content is read.
					m_connected = true;
					in.close();
				}//try

				catch (Exception e) 
				{
					e.printStackTrace();
				}//catch
		 }//run()
	}//Connect_Attempt_Thread

	private String[] getHistory()
	{
		String[] res = null;
		String[] links = get_all_links();
		// Both a missing file and an empty one give null, and the caller then shows the
		// placeholder row.
		if(links == null)
			return res;
		
		int len = links.length;
		if(len == 0)
			return res;

		res = new String[len];
		
		for(int i=0; i < len; i++)
		{
			String name = get_name(links[i]);
			String url = get_url(links[i]);
			// Writing from the end reverses the file order, so the newest link, the last line, is
			// listed first.
			if(name == null)
				res[len-i-1] = url;
			else
			{
				res[len-i-1] = name;
				paths.put(name,url);
			}
			
		}//for each link
		
		return res;
	}//getHistory() 

	protected void addHistory(String link)
	{
		String[] links = get_all_links();
		if(links == null)
			links = new String[0];
		
		// Any older entry with the same URL is dropped, whatever its name, before the new link is
		// appended. For example, the file "a" then "b X" plus a new "a" becomes "b X" then "a",
		// listed as "a", "X".
		links = eliminate_url_from_array(get_url(link),links);

		int len = links.length;
		String[] new_arr = new String[len+1];
		for(int i=0; i < len; i++)
			new_arr[i] = links[i];
		links = new_arr;
		
		len++;
		
		links[len-1] = link;
	
		// The history is rewritten even if the URL later proves unreachable.
		write_array_to_file(links);
	}//addHistory(String link)

	private void deleteHistory()
	{
		File f = new File(m_cache_dir + "history.txt");
		try { f.delete(); }
		catch (Exception e) { e.printStackTrace(); }
	}//deleteHistory()
	
	private void deleteLink(String link)
	{
		String[] links = get_all_links();
		if(links == null)
			return;
		
		links = eliminate_url_from_array(get_url(link),links);
		write_array_to_file(links);
		refresh_list();
	}//deleteLink(String link)

	private String[] eliminate_url_from_array(String url, String[] links)
	{
		int len = links.length;
		Vector<String> cleaned_links = new Vector<String>();
		
		for(int i = 0; i < len; i++)
		{
			String item_url = get_url(links[i]);
			// Only the URL part is compared, so named and unnamed entries for one URL count as the
			// same link.
			if(!url.equals(item_url))
				cleaned_links.add(links[i]);
		}
		
		String[] res = string_vector_to_array(cleaned_links);
		return res;
	}//eliminate_url_from_array(String url, String[] links)

	private String[] get_all_links()
	{
		String[] ss = null;
		Vector<String> lines = new Vector<String>();
		
		try
		{
			// Open the history file
			FileInputStream fstream = new FileInputStream(m_cache_dir + "history.txt");
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			// Read File Line By Line
			while ((strLine = br.readLine()) != null)
				lines.add(strLine);
			
			in.close();
			// An unreadable or missing file falls through to the catch and yields null rather than
			// an empty array.
			return string_vector_to_array(lines);
		}//try
		catch (Exception e) {}//catch
		return ss;
	}//get_all_links()
	
	private String[] string_vector_to_array(Vector<String> v)
	{
		int len = v.size();
		String[] res = new String[len];
		for(int i=0; i < len; i++)
			res[i] = v.get(i);
		return res;
	}//string_vector_to_array(Vector<String> v)
	
	private String get_url(String link)
	{
		// The URL is everything before the first space; a line with no space is a bare URL.
		int break_point = link.indexOf(" ");
		if(break_point == -1)
			return link;
		return link.substring(0,break_point);
	}//get_url(String link)

	private String get_name(String link)
	{
		int break_point = link.indexOf(" ");
		if(break_point == -1)
			return null;
		// A space as the last character leaves an empty name, so null is returned: for "u " the
		// space is at index 1 and 1 > 0.
		if(break_point > (link.length() - 2))
			return null;
		return link.substring(break_point+1);
	}//get_name(String link)
	
	private void write_array_to_file(String[] links)
	{
		int len = links.length;		
		try
		{
			// Opening with append false replaces the whole file; lines end in CRLF, which readLine
			// in get_all_links strips. Write errors are ignored.
			FileWriter fstream = new FileWriter(m_cache_dir + "history.txt", false);
			BufferedWriter out = new BufferedWriter(fstream);
			
			for(int i = 0; i < len; i++)
				out.write(links[i] + "\r\n");
			out.close();
		}//try
		catch (Exception e) {}//catch
	}//write_array_to_file(String[] links)
	
	public void onClick(View v)
	{
		if(v == m_go_btn)
		{
			String path = m_txt.getText().toString();
			process_path_selection(path);
		}//if 
	}//onClick(View v)
	
	private void process_path_selection(String name)
	{
		// A shown name maps back to its URL; anything not in paths, typed text or an unnamed row,
		// is used as the URL.
		String path = paths.get(name);
		// A named entry is saved again with its name, so the history keeps it.
		String link = (path == null) ? name : path + " " + name;
		if(path == null)
			path = name;
		
		if(path.equals("No Recent Widgets"))
			return;
		
		addHistory(link);
		
		// The link is saved before the check, and an unreachable URL is passed on as null after a
		// dialog has been shown.
		if(!exists(path))
			path = null;
	
		m_running = false;
		m_app.findViewById(R.id.selectWidgetLayout).setVisibility(View.GONE);
		m_app.continueLoadingAfterWidgetSelection(path);
	}//process_path_selection(String name)
	
	protected boolean running()
	{
		return m_running;
	}//running()

	protected void process_menu_selection(MenuItem item)
	{
		// Reacts only to an item titled exactly "Delete History"; other items are ignored.
		if(item.getTitle().equals("Delete History"))
		{	
			deleteHistory();
			refresh_list();
		}//if
	}//process_menu_selection(MenuItem item)

	protected void process_delete_menu_selection(MenuItem item)
	{
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
		// For an ArrayAdapter the item id equals its position, so it indexes the clicked row's
		// shown text.
		String link = (String)m_widget_list.getAdapter().getItem((int)menuInfo.id);
		String url = paths.get(link);
		// A name is turned into its URL, because deleteLink matches entries by URL only.
		if(url != null)
			link = url;
		deleteLink(link);
	}//process_delete_menu_selection(MenuItem item)
	
}//SysatroWidgetSelectionManager
