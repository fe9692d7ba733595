package com.sysatro.profootball;

/**
 * Geolocation as page script asks for it ("ISysatroLocation"); answers arrive through
 * widget.geolocation._notifyGetCurrentPosition and _notifyWatchPosition.
 */
public interface ISysatroLocation
{
	public String getLastKnownPosition();
	public void getCurrentPosition(String optionsJSON);
	public void watchPosition(int subscriptionId, String optionsJSON);
	public void clearWatch(int subscriptionId);
}
