/*
 * Runs the widget provider once under Robolectric as a command-line tool and shows the result.
 * System properties can set the default zone, a last known passive fix and a later move. The tool
 * then places two instances and idles the main looper so the queued broadcasts run. It prints the
 * stored position, sun times and scheduled alarms, and writes each instance's picture as a PNG.
 * ClockWidgetTest reuses its picture and fix helpers.
 */
package com.valvito.leonardoclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: does the Android system's and the launcher's part for the widget under Robolectric.
 * mvn -q test -Dtest=WidgetHost [-Dlatitude=.. -Dlongitude=..] [-Dtimezone=..] [-DmoveTo=lat,lon]
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

	@Test
	public void run() throws Exception {
		// When absent, the machine's zone stays the default.
		String timezone = System.getProperty("timezone");
		if (timezone != null) {
			TimeZone.setDefault(TimeZone.getTimeZone(timezone));
		}
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = app.getSystemService(LocationManager.class);
		String latitude = System.getProperty("latitude"), longitude = System.getProperty("longitude");
		// Both properties are needed and one alone is ignored; a value that is not a number makes
		// parseDouble throw and ends the run.
		if (latitude != null && longitude != null) {
			shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER,
					fix(Double.parseDouble(latitude), Double.parseDouble(longitude)));
		}
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// The last known fix is set before this, so placement can find it.
		int[] ids = shadowOf(manager).createWidgets(ClockWidgetProvider.class, R.layout.clock_widget_layout, 2);
		shadowOf(Looper.getMainLooper()).idle();
		String moveTo = System.getProperty("moveTo");
		if (moveTo != null) {
			// Expects "lat,lon"; without a comma, at[1] is out of bounds.
			String[] at = moveTo.split(",");
			shadowOf(lm).simulateLocation(fix(Double.parseDouble(at[0]), Double.parseDouble(at[1])));
			// Delivers the simulated fix to the provider's passive request and runs the resulting
			// broadcast.
			shadowOf(Looper.getMainLooper()).idle();
		}

		SharedPreferences prefs = app.getSharedPreferences(ClockWidgetProvider.PREF_NAME, Context.MODE_PRIVATE);
		System.out.println("time zone: " + TimeZone.getDefault().getID());
		// Without a stored key, the provider's defaults are read in the same raw-bit form, so
		// longBitsToDouble decodes either case.
		System.out.println("stored position: "
				+ Double.longBitsToDouble(prefs.getLong("latitude", ClockWidgetProvider.DEFAULT_LATITUDE)) + ", "
				+ Double.longBitsToDouble(prefs.getLong("longitude", ClockWidgetProvider.DEFAULT_LONGITUDE))
				+ (prefs.contains("latitude") ? "" : " (New York default)"));
		// -1 means no time was stored.
		System.out.println("sunrise: " + prefs.getFloat("sunrise", -1) + " h, sunset: " + prefs.getFloat("sunset", -1) + " h");
		for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			System.out.println("alarm " + shadowOf(alarm.operation).getSavedIntent().getAction()
					+ ": first at " + alarm.getTriggerAtMs() + " ms, every " + alarm.getIntervalMs() + " ms");
		}
		for (int id : ids) {
			Bitmap picture = picture(manager, id);
			// Relative to the working directory; FileOutputStream does not create the target
			// folder.
			String file = "target/widget-" + id + ".png";
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality argument has no effect.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("widget " + id + ": " + picture.getWidth() + " x " + picture.getHeight() + " picture in " + file);
		}
	}

	/** The picture that the widget's last update put in the layout's ImageView. */
	static Bitmap picture(AppWidgetManager manager, int id) {
		// Assumes the layout's root view is an ImageView holding a BitmapDrawable; any other view
		// or drawable throws ClassCastException.
		return ((BitmapDrawable) ((ImageView) shadowOf(manager).getViewFor(id)).getDrawable()).getBitmap();
	}

	static Location fix(double latitude, double longitude) {
		// Only position and wall-clock time are set, with no accuracy, altitude or speed.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
