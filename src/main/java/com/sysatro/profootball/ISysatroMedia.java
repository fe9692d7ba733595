package com.sysatro.profootball;

/**
 * The video screen as page script drives it ("ISysatroMedia").
 */
public interface ISysatroMedia
{
	public void show();
	public void hide();
	public void play(String url);
	public void stop();
}
