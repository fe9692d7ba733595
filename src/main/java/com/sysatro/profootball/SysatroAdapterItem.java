package com.sysatro.profootball;

import android.graphics.drawable.Drawable;

/**
 * One item of the list, grid and gallery adapters; the image is loaded once from imageUrl.
 */
public class SysatroAdapterItem
{
	public String title;
	public String description;
	public String imageUrl;
	public Drawable image;
}
