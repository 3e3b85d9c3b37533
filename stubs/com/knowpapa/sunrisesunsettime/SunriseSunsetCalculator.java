/*
 * Stand-in for the sunrise/sunset library's calculator, which no registry serves: it hands on to
 * com.luckycatlabs:SunriseSunsetCalculator, which does the work.
 */
package com.knowpapa.sunrisesunsettime;

public class SunriseSunsetCalculator extends com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator {
	public SunriseSunsetCalculator(Location location, String timeZoneId) {
		super(location, timeZoneId);
	}
}
