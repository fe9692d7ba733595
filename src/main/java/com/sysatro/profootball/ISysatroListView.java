package com.sysatro.profootball;

/**
 * The list screen as page script drives it ("ISysatroListView").
 */
public interface ISysatroListView
{
	public void show();
	public void hide();
	public int getSize();
	public void clear();
	public void add(String title, String description, String imageUrl);
}
