package com.sysatro.profootball;

/**
 * The photo gallery screen as page script drives it ("ISysatroPhotoGallery").
 */
public interface ISysatroPhotoGallery
{
	public void show();
	public void hide();
	public int getSize();
	public int getIndex();
	public void setIndex(int index);
	public void clear();
	public void add(String imageUrl, String caption);
}
