package com.sysatro.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.RemoteException;

import com.sysatro.IWidget;
import com.sysatro.IWidgetManager;
import com.sysatro.IWidgetServiceListener;
import com.sysatro.IXMLHttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;

/**
 * WidgetManager is responsible for loading, installing and uninstalling widgets.
 */
public class WidgetManager
{
	private static final String TAG = "com.sysatro.service.WidgetManager";
	private static WidgetManager s_manager = null;
	private Handler handler;
	private Widget m_currentWidget;
	private Vector<Widget> m_widgets;
	private Hashtable<String, String> m_hashSettings;
	private Context context;
	
	private IWidgetManager m_widgetManagerStub;
	
	/**
	 * Default constructor for a WidgetManager object
	 * @param context Android context used to create widgets and open content
	 * @throws RecordStoreException if the settings store cannot be opened
	 * @throws IOException if the stored settings cannot be read
	 */
	public WidgetManager(Context context) throws RecordStoreException, IOException
	{
		m_widgetManagerStub = new IWidgetManager.Stub()
		{
			private static final String TAG = "com.sysatro.service.WidgetManager.m_IWidgetManager";
			
			/**
			 * Gets a particular widget by its ID
			 * @param widgetId Widget ID
			 * @return Returns a reference to the widget
			 */
			public IWidget getWidgetById(String widgetId)
				throws DeadObjectException
			{
				Widget w = WidgetManager.this.getWidgetById(widgetId);
				return w != null ? w.getWidgetStub() : null;
			}
		
			/**
			 * Gets a string listing the IDs of all widgets
			 * @return Returns a string listing the IDs of all widgets
			 */
			public String listWidgetIds()
				throws DeadObjectException
			{
				JSONArray ja = new JSONArray();
				
				Iterator<Widget> widgetIter = m_widgets.iterator();
				while (widgetIter.hasNext())
				{
					Widget widget = widgetIter.next();				
					ja.put(widget.getPlusId());
				}
				
				return ja.toString();
			}
			
			/**
			 * Installs widget from an update WGZ file
			 */
			public void installFromUpdate()
			    throws RemoteException
			{
			    WidgetManager.this.installFromUpdate();
			}
			
			/**
			 * Installs widget from an asset WGZ file
			 * @param assetName Asset ID
			 */
			public void installFromAsset(String assetName)
				throws DeadObjectException
			{
				WidgetManager.this.installFromAsset(assetName);
			}

			/**
			 * Installs widget from a URL
			 * @param location URL of the WGZ file
			 */
			public void installFromUrl(String location)
				throws DeadObjectException
			{
				WidgetManager.this.installFromUrl(location);
			}

			/**
			 * Uninstalls a widget by its ID
			 * @param widgetId Widget ID
			 * @return Returns a boolean indicating success or failure
			 */
			public boolean uninstall(String widgetId)
				throws DeadObjectException
			{
				return WidgetManager.this.uninstall(widgetId);
			}
			
			/**
			 * Checks for widget updates
			 * @param iWidget A reference to a widget
			 */
			public void checkForUpdate(IWidget iWidget)
			    throws RemoteException
			{
			    WidgetManager.this.checkForUpdate(WidgetManager.this.getWidgetById(iWidget.getPlusId()));			    
			}
			
			/**
			 * Sets an global Sysatro Service setting
			 * @param name Name of the setting
			 * @param value Value of the setting
			 */
			public void setGlobalSetting(String name, String value)
				throws DeadObjectException
			{
				WidgetManager.this.setGlobalSetting(name, value);
			}
			
			/**
			 * Gets an global Sysatro Service setting
			 * @param name Name of the setting
			 * @return Returns a string representing the setting; null if it doesn't exist.
			 */
			public String getGlobalSetting(String name)
				throws DeadObjectException
			{
				return WidgetManager.this.getGlobalSetting(name);
			}
			
			/**
			 * Removes a global Sysatro Service setting
			 * @param name Name of the setting
			 */
			public void removeGlobalSetting(String name)
				throws DeadObjectException
			{
				WidgetManager.this.removeGlobalSetting(name);
			}
			
			/**
			 * Gets a reference to the Sysatro Service XML HTTP request control
			 * @return Returns a reference to the Sysatro Service XML HTTP request control
			 */
			public IXMLHttpRequest getXMLHttpRequest()
				throws DeadObjectException
			{
				return new XMLHttpRequest();
			}
			
			/**
			 * Loads bootstrap wiget from assets
			 */
			public IWidget loadFromBootstrap()
				throws RemoteException
			{
				Widget w = WidgetManager.this.loadFromBootstrap();
				return w != null ? w.getWidgetStub() : null; 
			}
			
			/**
			 * Loads previously unpacked widget from content/config.xml
			 */
			public IWidget loadFromUnpacked()
				throws RemoteException		
			{
				Widget w = WidgetManager.this.loadFromUnpacked();
				return w != null ? w.getWidgetStub() : null;
			}
			
			/**
			 * Installs widget from an external WGZ file
			 */
			public void installFromExternal(String path)
				throws RemoteException
			{
				WidgetManager.this.installFromExternal(path);
			}
			
			/**
			 * Installs widget from a content provider
			 */
			public void installFromContentProvider(String authority)
				throws RemoteException
			{
				WidgetManager.this.installFromContentProvider(authority);
			}
		};
		
		this.context = context;
		
		handler = new Handler();
		
		RecordStore rs = RecordStore.openRecordStore("com.sysatro.settings", true);
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
			ObjectInputStream ois = new ObjectInputStream(bais);
			m_hashSettings = (Hashtable<String, String>)ois.readObject();
		}
		catch (ClassNotFoundException e) {}
		catch (NoSuchElementException e) {}
		
		if (m_hashSettings == null)
			m_hashSettings = new Hashtable<String, String>();
		
		rs.closeRecordStore();
		
		m_widgets = new Vector<Widget>();
	}

	/**
	 * Saves settings 
	 */
	public void save()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("com.sysatro.settings", true);
	
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(m_hashSettings);
			oos.close();
			
			byte[] rsData = baos.toByteArray();
			if (rs.getNumRecords() == 0)
				rs.addRecord(rsData, 0, rsData.length);
			else
				rs.setRecord(1, rsData, 0, rsData.length);
			
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Handles closing a widget manager; called by WidgetService#onDestroy()
	 */
	public void close()
	{
		for (int i = m_widgets.size() - 1; i >= 0; i--)
			m_widgets.get(i).close();
		
		save();
	}
	
	/**
	 * Sets the currently active widget being used 
	 * @param widget Reference to a widget
	 */
	public void setCurrentWidget(Widget widget)
	{
		m_currentWidget = widget;
	}
	
	/**
	 * Gets a reference to the currently active widget being used
	 * @return Returns a reference to the currently active widget being used
	 */
	public Widget getCurrentWidget()
	{
		return m_currentWidget;
	}

	/**
	 * Gets a particular widget by its ID, creating it if it isn't loaded yet
	 * @param wId Widget ID
	 * @return Returns a reference to the widget; null if it couldn't be created
	 */
	public Widget getWidgetById(String wId)
	{
		Widget result = null;
		
		if (m_widgets != null)
		{
			for (int i = m_widgets.size() - 1; i >= 0; i--)
			{
				Widget widget = m_widgets.elementAt(i);
				if (widget.getPlusId().equalsIgnoreCase(wId))
				{
					result = widget;
					break;
				}
			}
		}
		
		if (result == null)
		{
			try
			{
				result = new Widget(context, wId);
				m_widgets.add(result);
			}
			catch (Exception e) {}
		}
		
		return result;
	}
	
	/**
	 * Gets a vector of all widgets thus far
	 * @return Returns a vector of all widgets thus far
	 */
	public Vector<Widget> getWidgets()
	{
		return m_widgets;
	}

	public Widget installFromAsset(String assetName)
	{
		Widget widget = null;
		
		try
		{
			AssetManager asm = WidgetService.getInstance().getAssets();
			BufferedInputStream bis = new BufferedInputStream(asm.open(assetName));
			widget = install(bis);
		}
		catch (IOException e) {}
		
		return widget;
	}
	
	/**
	 * Installs a widget from an external WGZ path
	 * @param path WGZ path
	 */
	public Widget installFromExternal(String path)
	{
		Widget widget = null;
		
		try
		{
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path));
			widget = install(bis);
		}
		catch (IOException err)
		{
			err.printStackTrace();
		}
		
		return widget;
	}
	
	/**
	 * Installs a widget from content provider URI
	 * @param authority Authority of the content provider serving widget.wgz
	 */
	public Widget installFromContentProvider(String authority)
	{
		Widget widget = null;
		
		try
		{
			ContentResolver cr = context.getContentResolver();
			Uri uri = Uri.parse("content://" + authority + "/widget.wgz");
			AssetFileDescriptor afd = cr.openAssetFileDescriptor(uri, "r");
			widget = install(new BufferedInputStream(afd.createInputStream()));
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		
		return widget;		
	}
	
	/**
	 * Loads a widget from bootstrapWidget/config.xml in the assets
	 */
	public Widget loadFromBootstrap()
	{
		Widget widget = null;
		
		try
		{
			InputStream is = context.getAssets().open("bootstrapWidget/config.xml");
			widget = new Widget(context, is);
			m_widgets.add(widget);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return widget;
	}
	
	/**
	 * Loads a previously unpacked widget from content/config.xml
	 */
	public Widget loadFromUnpacked()
	{
		Widget widget = null;
		
		try
		{
			File path = new File(WidgetService.getInstance().getFileStreamPath("").getPath(), "content/config.xml");
			FileInputStream is = new FileInputStream(path);
			widget = new Widget(context, is);
			m_widgets.add(widget);
		}
		catch (IOException e){}
		
		return widget;
	}
	
	/**
	 * Installs a widget from a URL
	 * @param location URL location of the WGZ file
	 */
	public Widget installFromUrl(String location)
	{
		Widget widget = null;
		BufferedInputStream bis;
		
		try
		{
			bis = Fetcher.fetch(
				location,
				null,
				null,
				true,
				false,
				true);
		}
		catch (Exception e)
		{
			return widget;
		}
		widget = install(bis);
		
		return widget;
	}
	
	/**
	 * Installs a widget from update.wgz in the files directory by unpacking its contents
	 */
	public void installFromUpdate()
	{
		try
		{
			File path = new File(WidgetService.getInstance().getFileStreamPath("").getPath(), "update.wgz");
			InputStream is = new FileInputStream(path);
			install(new BufferedInputStream(is));
			path.delete();
		}
		catch (FileNotFoundException e) {}		
	}

	/**
	 * Checks to see if there's an update for a widget and downloads it to update.wgz
	 * @param widget The Sysatro widget to check
	 */
	public void checkForUpdate(final Widget widget)
	{
		Runnable updater = new Runnable()
		{
			public void run()
			{	
				try
				{
					String updateUrl = widget.getWidgetStub().getUpdateUrl();
					if (updateUrl == null || updateUrl.length() == 0)
						return;
					
					String s = updateUrl
						+ "?platform=android&appid=" + URLEncoder.encode(widget.getPlusId(), "UTF-8")
						+ "&vermajor=" + URLEncoder.encode(widget.getWidgetStub().getVerMajor(), "UTF-8")
						+ "&verminor=" + URLEncoder.encode(widget.getWidgetStub().getVerMinor(), "UTF-8");
					
					BufferedInputStream bis;
					try
					{
						bis = Fetcher.fetch(s, null, null, true, false, true);
						if (bis == null)
							return;
					}
					catch (Exception e)
					{
						return;
					}
					byte[] buffer = new byte[8192];
					int totalRead = bis.read(buffer, 0, buffer.length);
					
					File path = new File(WidgetService.getInstance().getFileStreamPath("").getPath(), "update.wgz.tmp");
					path.delete();
					
					OutputStream os = new FileOutputStream(path);
					if (totalRead > 0)
						os.write(buffer, 0, totalRead);
					while (bis.available() > 0)
					{
						int read = bis.read(buffer, 0, buffer.length);
						if (read > 0)
							os.write(buffer, 0, read);
						
						// abandon the partial download when interrupted
						if (Thread.currentThread().isInterrupted())
						{
							os.flush();
							os.close();
							bis.close();
							
							path.delete();
							return;
						}
					}
					
					os.flush();
					os.close();
					bis.close();
					
					path.renameTo(new File(path.getParentFile(), "update.wgz"));
				}
				catch (IOException err)
				{
					err.printStackTrace();
				}
				catch (RemoteException err)
				{
					err.printStackTrace();
				}
			}
		};
		handler.postDelayed(updater, 10000);
	}
	
	/**
	 * Installs and unpacks a WGZ file into the content directory
	 * @param bis BufferedInputStream of WGZ file
	 */
	@SuppressWarnings("resource")
	private Widget install(BufferedInputStream bis)
	{
		try
		{		
			WidgetService.getInstance().getWidgetServiceListener().onWidgetInstallStart();
			
			ZipInputStream zis = new ZipInputStream(bis);
			ZipEntry ze = zis.getNextEntry();
			File path = new File(WidgetService.getInstance().getFileStreamPath("").getPath(), "content");
			path.mkdirs();
			String contentRoot = path.getCanonicalPath() + File.separator;
			
			while (ze != null)
			{
				String filename = ze.getName();
				filename = filename.replace('\\', '/');
				
				// Skip entries that would resolve outside the content directory
				if (!new File(path.getPath(), filename).getCanonicalPath().startsWith(contentRoot))
				{
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}
				
				if (ze.isDirectory())
				{
					File f = new File(path.getPath(), filename);
					f.mkdirs();
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}
				
				File f = new File(path.getPath(), filename);
				// Make sure parent directory exist
				File fParentDir = f.getParentFile();
				fParentDir.mkdirs();
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				byte[] buffer = new byte[4096];
				
				int bytesRead = 0;
				while (true)
				{
					bytesRead = zis.read(buffer, 0, buffer.length);
					if (bytesRead == -1)
					{
						fos.flush();
						fos.close();
						zis.closeEntry();
						ze = zis.getNextEntry();
						
						WidgetService.getInstance().getWidgetServiceListener().onWidgetInstallFile(f.getAbsolutePath());
						break;
					}
					fos.write(buffer, 0, bytesRead);
				}
			}
			
			zis.close();
		}
		catch (IOException err)
		{
			err.printStackTrace();
		}
		catch (RemoteException err)
		{
			err.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Copies an asset to a particular destination
	 * @param assetFilename Name of the asset
	 * @param destinationPath Destination file path
	 * @throws IOException
	 */
	private void copyAssetToFile(String assetFilename, File destinationPath) throws IOException
	{
		AssetManager asm = WidgetService.getInstance().getAssets();
		InputStream is = asm.open(assetFilename);
		
		// Make sure parent directory exists
		File f = new File(destinationPath.getPath(), assetFilename);
		File fParentDir = new File(f.getParent());
		fParentDir.mkdirs();
		
		f.createNewFile();
		
		byte[] buffer = new byte[4096];
		FileOutputStream fos = new FileOutputStream(f);
		int bytesRead = 0;
		while (true)
		{
			bytesRead = is.read(buffer, 0, buffer.length);
			if (bytesRead == -1)
				break;
			fos.write(buffer, 0, bytesRead);
		}
		fos.flush();
		fos.close();
	}
	
	/**
	 * Uninstalls widget from widget manager
	 * @param widgetId WidgetId
	 * @return Returns boolean indicating success (true) or failure (false)
	 */
	public boolean uninstall(String widgetId)
	{
		for (int i = 0; i < m_widgets.size(); i++)
		{
			Widget widget = m_widgets.elementAt(i);
			
			if (widgetId.equalsIgnoreCase(widget.getPlusId()))
			{			
				try
				{
					try
					{
						IWidgetServiceListener wsl = WidgetService.getInstance().getWidgetServiceListener();
						if (wsl != null)
							wsl.onWidgetUninstall(widgetId);
					}
					catch (Exception e) {}
					
					m_widgets.remove(i);
					
					RecordStore rs = RecordStore.openRecordStore("com.sysatro.widgets", true);
					RecordEnumeration re = rs.enumerateRecords(null, null, false);
							
					while (re.hasNextElement())
					{
						int rid = re.nextRecordId();
						String wId = new String(rs.getRecord(rid));
								
						if (widgetId.equalsIgnoreCase(wId))
						{
							rs.deleteRecord(rid);
							break;
						}
					}
							
					rs.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
					return false;
				}
				
				widget.uninstall();
				
				return true;
			}
		}
		
		return true;
	}
	
	/**
	 * Sets a global Sysatro Service setting
	 * @param name Name of the setting
	 * @param value Value of the setting
	 */
	public void setGlobalSetting(String name, String value)
	{
		m_hashSettings.put(name, value);
	}
	
	/**
	 * Gets a global Sysatro Service setting
	 * @param name Name of the setting
	 * @return Returns a string representing the setting; null if it doesn't exist.
	 */
	public String getGlobalSetting(String name)
	{
		return m_hashSettings.get(name);
	}

	/**
	 * Removes a global Sysatro Service setting
	 * @param name Name of the setting
	 */
	public void removeGlobalSetting(String name)
	{
		m_hashSettings.remove(name);
	}
	
	public IWidgetManager getWidgetManagerStub()
	{
		return m_widgetManagerStub;
	}

}
