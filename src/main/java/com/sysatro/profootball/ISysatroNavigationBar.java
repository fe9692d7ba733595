package com.sysatro.profootball;

/**
 * The navigation bar as page script drives it ("ISysatroNavigationBar").
 */
public interface ISysatroNavigationBar
{
	public void show();
	public void hide();
	public void setColor(String color);
	public void setBackgroundImage(String url);
	public void setup(String arrayJSON);
	public void setTextColor(String color);
	public void setTextSize(int size);
	public void setFont(String font);
}
