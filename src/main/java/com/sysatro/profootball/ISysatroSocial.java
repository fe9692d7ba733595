package com.sysatro.profootball;

/**
 * Social sign-in and posting as page script asks for them ("ISysatroSocial").
 */
public interface ISysatroSocial
{
	public void facebookConnect(String key, String secret);
	public void facebookPost(String key, String message, String attachment);
	public void facebookLogout();
}
