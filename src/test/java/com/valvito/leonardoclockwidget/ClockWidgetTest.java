/*
 * Tests the widget provider under Robolectric by acting as the platform would: creating instances,
 * sending broadcasts, idling the main looper so queued work runs, then reading back alarms,
 * location requests, stored preferences and drawn bitmaps. Most tests start with place(), which
 * creates two instances, and then push more events through broadcast() or drawAt(). Several tests
 * change the JVM's default time zone, because sun times and the drawn hour are read in it, and
 * restoreTimeZone puts it back after each test. Pictures are checked by sampling a pixel's colour
 * along an hour's direction with at().
 */
package com.valvito.leonardoclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What the widget does, run as Android runs it: placed, broadcast to and drawn. */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {
	// Colours of the placeholder art in src/main/res/drawable.
	static final int NOW_HAND = Color.rgb(0x1A, 0x3C, 0x8C);
	static final int LETTER_N = Color.rgb(0x1E, 0x8C, 0x3C);
	static final int LETTER_A = Color.rgb(0xE0, 0x7A, 0x00);
	static final int LETTER_D = Color.rgb(0x7A, 0x1E, 0x8C);
	static final int LETTER_E = Color.rgb(0x00, 0x8C, 0x8C);

	/**
	 * Read when the test instance is built, before any test changes the zone, so restoreTimeZone
	 * has the machine's own zone to return to.
	 */
	final TimeZone machineZone = TimeZone.getDefault();
	final Application app = RuntimeEnvironment.getApplication();
	final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	final LocationManager locations = app.getSystemService(LocationManager.class);
	final AlarmManager alarms = app.getSystemService(AlarmManager.class);
	/**
	 * The provider's own file: positions are kept as raw long bits of doubles, and sun times as
	 * float hours.
	 */
	final SharedPreferences prefs = app.getSharedPreferences(ClockWidgetProvider.PREF_NAME, Context.MODE_PRIVATE);

	@After
	public void restoreTimeZone() {
		// TimeZone.setDefault is JVM-wide, so without this a zone set by one test would carry into
		// the next.
		TimeZone.setDefault(machineZone);
	}

	@Test
	public void placingSetsBothAlarmsAndAsksForPassiveFixes() {
		// Read before placing, so the expected trigger times below are offsets from this moment.
		long now = SystemClock.elapsedRealtime();
		place();
		List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
		assertEquals(2, set.size());
		// The minute alarm fires first after 15 s and then every minute; the sun-times alarm fires
		// first after one hour and then every 1209600000 ms, which is 14 days.
		assertAlarm(set.get(0), ClockWidgetProvider.MINUTE_UPDATE, now + 15000, 60000);
		assertAlarm(set.get(1), ClockWidgetProvider.SS_TIMES_UPDATE, now + 3600000, 1209600000);

		// Passive updates come at most once a minute and only after a move of 150 km.
		LocationRequest request = shadowOf(locations).getLocationRequests(LocationManager.PASSIVE_PROVIDER).get(0);
		assertEquals(60000, request.getMinUpdateIntervalMillis());
		assertEquals(150000, request.getMinUpdateDistanceMeters(), 0);
		assertEquals(ClockWidgetProvider.LOC_UPDATE, shadowOf(shadowOf(locations)
				.getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).get(0)).getSavedIntent().getAction());
	}

	@Test
	public void placingStoresTheLastKnownFix() {
		shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, WidgetHost.fix(48.85, 2.35));
		place();
		assertStoredPosition(48.85, 2.35);
	}

	@Test
	public void withoutAFixTheNewYorkDefaultsGiveTheTimes() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		place();
		// With no fix stored, no latitude key is written and the times come from the defaults; the
		// ranges are wide enough for any season.
		assertFalse(prefs.contains("latitude"));
		assertBetween(4.5, 7.5, prefs.getFloat("sunrise", -1));
		assertBetween(16.5, 21.5, prefs.getFloat("sunset", -1));
	}

	@Test
	public void sunTimesAreCivilHoursAtTheStoredPositionInTheDeviceZoneThenARedraw() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
		// Equator and prime meridian, stored as raw bits as the provider stores them.
		prefs.edit().putLong("latitude", Double.doubleToRawLongBits(0.0))
				.putLong("longitude", Double.doubleToRawLongBits(0.0)).commit();
		// Cleared so that index 0 below is this test's SS_TIMES_UPDATE and index 1 is the redraw
		// the provider sends after it.
		shadowOf(app).clearBroadcastIntents();
		broadcast(new Intent(ClockWidgetProvider.SS_TIMES_UPDATE));
		// At the equator civil sunrise is about 5:20 to 5:50 UTC and civil sunset 18:05 to 18:40.
		assertBetween(8.3, 8.9, prefs.getFloat("sunrise", -1));
		// With the three-hour offset added, sunrise at 5:20 to 5:50 becomes 8.33 to 8.83 h and
		// sunset at 18:05 to 18:40 becomes 21.08 to 21.67 h.
		assertBetween(21.0, 21.7, prefs.getFloat("sunset", -1));
		assertEquals(ClockWidgetProvider.MINUTE_UPDATE, shadowOf(app).getBroadcastIntents().get(1).getAction());
	}

	@Test
	public void aFixMovesTheTimesAndAnUpdateWithoutOneKeepsThePosition() {
		// UTC keeps the compared sunrise values independent of the machine's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		place();
		float newYorkSunrise = prefs.getFloat("sunrise", -1);
		shadowOf(locations).simulateLocation(WidgetHost.fix(48.85, 2.35));
		idle();
		assertStoredPosition(48.85, 2.35);
		// Passes only if sunrise moved by more than an hour; the two places are about 76 degrees
		// of longitude apart, which is roughly five hours of solar time.
		assertNotEquals(newYorkSunrise, prefs.getFloat("sunrise", -1), 1);

		// A provider's change of state arrives as a LOC_UPDATE that carries no fix.
		broadcast(new Intent(ClockWidgetProvider.LOC_UPDATE).putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
		assertStoredPosition(48.85, 2.35);
	}

	@Test
	public void hostUpdatesAndMinuteAlarmsRedrawEveryInstance() {
		int[] ids = place();
		// A host update naming the ids and the provider's own minute alarm must each replace every
		// instance's bitmap.
		for (Intent intent : new Intent[] {
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider())
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
				new Intent(ClockWidgetProvider.MINUTE_UPDATE) }) {
			List<Bitmap> before = new ArrayList<>();
			for (int id : ids) {
				before.add(WidgetHost.picture(widgets, id));
			}
			broadcast(intent);
			for (int i = 0; i < ids.length; i++) {
				Bitmap after = WidgetHost.picture(widgets, ids[i]);
				// Identity check: a new Bitmap object must be set, and the action names the
				// failing case.
				assertNotSame(intent.getAction(), before.get(i), after);
				// 902 pixels square, which is why at() uses 451 as the centre and the radius.
				assertEquals(902, after.getWidth());
				assertEquals(902, after.getHeight());
			}
		}
	}

	@Test
	public void removingTheLastInstanceCancelsBothAlarms() {
		place();
		// DISABLED is what the platform sends when the last instance is removed.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider()));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void theStepLetterShowsTheNextStepOfTheDay() {
		int id = place()[0];
		// Sampled at 0.68 of the radius in the direction of the expected step's hour: sunrise at
		// 10, noon at 12, then sunset at 20.
		assertEquals(LETTER_D, at(drawAt(id, 9.5f, 10, 20), 0.68, 10));
		assertEquals(LETTER_A, at(drawAt(id, 9.5f, 7, 20), 0.68, 12));
		assertEquals(LETTER_E, at(drawAt(id, 15.5f, 7, 20), 0.68, 20));
	}

	@Test
	public void theNowHandAndItsLetterPointAtTheHourTwiceADay() {
		int id = place()[0];
		// at() maps hours onto a 12-hour circle, so 15.5 points the same way as 3:30.
		for (float hour : new float[] {9.5f, 15.5f}) {
			Bitmap picture = drawAt(id, hour, 7, 20);
			assertEquals(NOW_HAND, at(picture, 0.2, hour));
			assertEquals(LETTER_N, at(picture, 0.36, hour));
		}
	}

	/** Places two instances as a launcher does: the first brings APPWIDGET_ENABLED, then onUpdate. */
	private int[] place() {
		int[] ids = shadowOf(widgets).createWidgets(ClockWidgetProvider.class, R.layout.clock_widget_layout, 2);
		// Runs the queued ENABLED and UPDATE broadcasts so that alarms, preferences and pictures
		// exist on return.
		idle();
		return ids;
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ComponentName provider() {
		return new ComponentName(app, ClockWidgetProvider.class);
	}

	/** Redraws with the device's clock showing the given local hour, to the minute. */
	private Bitmap drawAt(int id, float hour, float sunrise, float sunset) {
		// Minutes past midnight UTC right now.
		long utcMinutes = System.currentTimeMillis() / 60000 % (24 * 60);
		// The zone offset in minutes that makes local time equal hour, brought into -720..719. For
		// 9.5 at 14:00 UTC: 570 - 840 + 720 = 450, and 450 - 720 = -270, so GMT-04:30.
		long offset = Math.floorMod((long) (hour * 60) - utcMinutes + 12 * 60, 24 * 60) - 12 * 60;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
				offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
		// Written directly so the redraw uses these times rather than computed ones.
		prefs.edit().putFloat("sunrise", sunrise).putFloat("sunset", sunset).commit();
		broadcast(new Intent(ClockWidgetProvider.MINUTE_UPDATE));
		return WidgetHost.picture(widgets, id);
	}

	/** The colour at a fraction of the dial's radius, in the direction of an hour on the dial. */
	private static int at(Bitmap picture, double radius, double hour) {
		// The angle is clockwise from the top: hour 12 points up and hour 3 points right.
		double angle = Math.toRadians(hour / 12 * 360);
		// Rows grow downward, so the cosine term is subtracted. For hour 3 at radius 0.2 this
		// gives (541, 451).
		return picture.getPixel((int) (451 + radius * 451 * Math.sin(angle)),
				(int) (451 - radius * 451 * Math.cos(angle)));
	}

	private void assertStoredPosition(double latitude, double longitude) {
		// Compares raw bits, so the doubles must match exactly; a missing key reads as 0.
		assertEquals(Double.doubleToRawLongBits(latitude), prefs.getLong("latitude", 0));
		assertEquals(Double.doubleToRawLongBits(longitude), prefs.getLong("longitude", 0));
	}

	private static void assertAlarm(ScheduledAlarm alarm, String action, long first, long interval) {
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(first, alarm.getTriggerAtMs());
		assertEquals(interval, alarm.getIntervalMs());
	}

	private static void assertBetween(double low, double high, float value) {
		assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
	}
}
