package com.elmelia.client.android;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Defines the type of AD that will be requested, supported and displayed.
 */
public enum AdType {
	/**
	 * Each type carries a weight held in an AtomicInteger, so it can change after creation.
	 */
	preapp(2), inapp(2), banner(10), preinter(20), ininter(40);
	AtomicInteger weight;

	private AdType(int weight) {
		this.weight = new AtomicInteger(weight);
	}

};
