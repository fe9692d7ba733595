package com.sysatro.profootball;

/**
 * The photo grid screen as page script drives it ("ISysatroPhotoGrid").
 */
public interface ISysatroPhotoGrid
{
	public void show();
	public void hide();
	public int getSize();
	public int getColumns();
	public void setColumns(int columns);
	public void clear();
	public void add(String imageUrl);
}
