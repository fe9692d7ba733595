package com.mividor.mobile.adkit.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Hard-codes access to the image resource files.
 */
public class ImageResources
{
	// Configuration
	private static Hashtable<String, BitmapDrawable> sImageResources = null;
	/**
	 * Each pair maps a lookup key to an image path on the class loader's classpath.
	 */
	private static StringPair[] sImageNames = { new StringPair("rating0", "com/mividor/mobile/adkit/ui/star0.png"),
										 		new StringPair("rating1", "com/mividor/mobile/adkit/ui/star1.png"),
										 		new StringPair("rating2", "com/mividor/mobile/adkit/ui/star2.png"),
										 		new StringPair("rating3", "com/mividor/mobile/adkit/ui/star3.png"),
										 		new StringPair("rating4", "com/mividor/mobile/adkit/ui/star4.png"),
										 		new StringPair("rating5", "com/mividor/mobile/adkit/ui/star5.png"),
										 		new StringPair("logo",    "com/mividor/mobile/adkit/ui/logo.png"),
										 		new StringPair("logoHead", "com/mividor/mobile/adkit/ui/logo_head.png"),
										 		new StringPair("button", "com/mividor/mobile/adkit/ui/button.png"),
										 		new StringPair("bannerBg", "com/mividor/mobile/adkit/ui/banner_bg_alt.png"),
								                new StringPair("mbuttonNormal", "com/mividor/mobile/adkit/ui/mbutton_normal.png"),
								                new StringPair("mbuttonPressed", "com/mividor/mobile/adkit/ui/mbutton_pressed.png"),
								                new StringPair("mbuttonDisable", "com/mividor/mobile/adkit/ui/mbutton_disable.png"),
								                new StringPair("ed", "com/mividor/mobile/adkit/ui/ed.9.png")
										 		};
	
	
	/**
	 * Will cause the image resources to be loaded (if they haven't been loaded already.).
	 */
	public static synchronized void loadImageResources(Context context)
	{
		// Images are loaded once per process. Synchronization keeps concurrent callers from
		// loading twice.
		if (sImageResources == null)
		{
			// Load the image resources
			ClassLoader loader = ImageResources.class.getClassLoader();
			try
			{
				// The table is assigned before the loop. If one image throws, later entries stay
				// missing, and the non-null table means no later call retries.
				sImageResources = new Hashtable<String, BitmapDrawable>();
				for (int i=0; i<sImageNames.length; i++)
				{
					StringPair pair = sImageNames[i];
					InputStream is = loader.getResourceAsStream(pair.path);
					BitmapDrawable bd = new BitmapDrawable(is);
					if (is != null)
						is.close();
					sImageResources.put(pair.key, bd);
				}
			}
			catch (Exception e)
			{
				Log.d("AdKit", "Exception loading the image resource" + e.toString());
			}
		}
	}
	
	
	/**
	 * Given an image name, returns the corresponding BitmapDrawable resource object.
	 */
	public static BitmapDrawable getImage(String imageName)
	{
		// loadImageResources must have run first, or the table is null here. An unknown name
		// returns null.
		return sImageResources.get(imageName);
	}
	
	
	/**
	 * For internal use only.
	 */
	private static class StringPair
	{
		public final String key, path;
		public StringPair(String key, String path)
		{
			this.key = key; this.path = path;
		}
	}
}
