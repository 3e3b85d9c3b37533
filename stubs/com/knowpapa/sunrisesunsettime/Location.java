/*
 * Stand-in for the sunrise/sunset library's Location, which no registry serves: it hands on to
 * com.luckycatlabs:SunriseSunsetCalculator, which does the work.
 */
package com.knowpapa.sunrisesunsettime;

public class Location extends com.luckycatlabs.sunrisesunset.dto.Location {
	public Location(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
