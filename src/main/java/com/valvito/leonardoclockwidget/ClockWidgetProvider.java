/*
 * A home-screen clock widget that redraws itself as a bitmap once a minute and keeps today's
 * sunrise and sunset hours in shared preferences. onEnabled schedules a one-minute MINUTE_UPDATE
 * alarm and a two-week SS_TIMES_UPDATE alarm, and registers for passive location fixes delivered
 * as LOC_UPDATE broadcasts; onDisabled cancels all three. onReceive chains the broadcasts:
 * LOC_UPDATE stores the fix and sends SS_TIMES_UPDATE, which recomputes the times and sends
 * MINUTE_UPDATE, which renders an L_AnalogClock into every widget instance. Coordinates are stored
 * as raw long bits of doubles, because SharedPreferences has no double type.
 */
package com.valvito.leonardoclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ClockWidgetProvider extends AppWidgetProvider {
	
	static final String MINUTE_UPDATE = "com.valvito.leonardoclockwidget.MINUTE_UPDATE";
	static final String SS_TIMES_UPDATE = "com.valvito.leonardoclockwidget.SS_TIMES_UPDATE";
	static final String LOC_UPDATE = "com.valvito.leonardoclockwidget.LOC_UPDATE";
	
	static final String PREF_NAME = "com.valvito.leonardoclockwidget.PREFERENCES";
	
	/**
	 * Coordinates used until a location has been stored. They are encoded the same way as stored
	 * values so they can be passed straight to getLong as defaults.
	 */
	static final long DEFAULT_LATITUDE = Double.doubleToRawLongBits(40.7134);
	static final long DEFAULT_LONGITUDE = Double.doubleToRawLongBits(-74.0055);
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d("widget", "onEnabled called");
		
		//--Set the repeating alarm to update the time on this widget
		AlarmManager
	    	mAlarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent mAlarmIntent = new Intent(MINUTE_UPDATE);
	    // Request code 0 and flags 0 are reused for all three PendingIntents, which stay distinct
	    // only through their actions; onDisabled rebuilds identical ones to cancel them.
	    PendingIntent mAlarmPendingIntent = PendingIntent.getBroadcast(context, 0, mAlarmIntent, 0);
	    // The first redraw comes 15 seconds after enabling, then every 60000 ms. ELAPSED_REALTIME
	    // alarms do not wake the device, so while asleep the redraw waits until it wakes.
	    mAlarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15000,
	    				60000, mAlarmPendingIntent);

		//--Set a repeating alarm to refresh the sunrise and sunset times used to display the hands
	    //--every two weeks
	    Intent ssTimesIntent = new Intent(SS_TIMES_UPDATE);
	    mAlarmPendingIntent = PendingIntent.getBroadcast(context, 0, ssTimesIntent, 0);
	    // 1209600000 ms is 14 days of 86400000 ms each; the first run is one hour after enabling.
	    mAlarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
	    				1209600000, mAlarmPendingIntent);
	    
	    //--Find the current location to calculate sunrise and sunset times (background, not GPS, update):
	    Intent updateServiceIntent = new Intent(LOC_UPDATE);
	    mAlarmPendingIntent = PendingIntent.getBroadcast(context, 0, updateServiceIntent, 0);	   
	    LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	    // The passive provider only relays fixes other apps request, here at least 60 s apart and,
	    // since minDistance is in metres, 150 km apart.
	    lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
	    									60 * 1000, 150 * 1000, mAlarmPendingIntent);	    
	    					
    	   //Try getting a Last Location value from the passive provider so a location is stored
    	   //before the first location update arrives.
    	   Location lastKnownLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    	   // storeLocation ignores null, so without a last known fix the default coordinates stay
    	   // in effect.
    	   storeLocation(context, lastKnownLocation);
    	   Log.d("widget", "last known location retrieved: " + lastKnownLocation);
	
		//--Broadcast the update of the sunrise and sunset times
		Log.d("widget", "sending a SS_TIMES_UPDATE at the end of onEnabled");
		Intent ssTimesUpdateIntent = new Intent(SS_TIMES_UPDATE);
		// Sent now so the times are computed without waiting an hour for the alarm; its handler
		// then triggers the first redraw.
		context.sendBroadcast(ssTimesUpdateIntent);	    
	}

	@Override 
	public void onDisabled(Context context) {
		Log.d("widget", "onDisabled():last widget instance removed");
		
		//Clear the minute and time update broadcast event alarms
		Intent intent = new Intent(MINUTE_UPDATE);
		// Built with the same action, request code and flags as in onEnabled so it matches the
		// registered PendingIntent and cancel removes that alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		
		intent = new Intent(SS_TIMES_UPDATE);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		alarmManager.cancel(pendingIntent);
		
		//Stop the passive location updates requested in onEnabled
		intent = new Intent(LOC_UPDATE);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(pendingIntent);
		
		super.onDisabled(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("widget", "onReceive" + intent.getAction());
		
		// Intent uses to update the Widget.
		//
		if(intent.getAction().equals(MINUTE_UPDATE)) {
		
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			// Every instance of this provider on any home screen gets the same freshly drawn
			// bitmap.
			ComponentName thisWidget = new ComponentName(context.getPackageName(), this.getClass().getName()); 
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			for(int widgetId : allWidgetIds) {
	    		//create a view
	    		RemoteViews remoteViews = new RemoteViews(
	    				context.getPackageName(), R.layout.clock_widget_layout);
	    		//create a bitmap
	    		L_AnalogClock clock = new L_AnalogClock(context);
	    		// loadBitmapFromView sizes the bitmap from the clock's layout params, so the clock
	    		// view must set them.
	    		Bitmap bitmap = loadBitmapFromView(clock);
	    		remoteViews.setImageViewBitmap(R.id.imageView, 
	    				bitmap);
	    		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	    	}
		} else if (intent.getAction().equals(LOC_UPDATE)) {
			// When the location manager fires the PendingIntent, this extra holds the new
			// Location; it may be null, which storeLocation tolerates.
			Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			storeLocation(context, location);
			if (location != null) {
				Log.d("widget", "location reported: " + location.getLatitude() + "'" + location.getLongitude());
			}
			Log.d("widget", "sending a SS_TIMES_UPDATE at the end of the LOC_UPDATE receipt");
			Intent ssTimesUpdateIntent = new Intent(SS_TIMES_UPDATE);
			context.sendBroadcast(ssTimesUpdateIntent);
		} else if (intent.getAction().equals(SS_TIMES_UPDATE)) {
			// Times are written before MINUTE_UPDATE is sent, so the redraw sees the new values.
			updateSunriseSunsetTimes(context);	
			Log.d("widget", "sending a MINUTE_UPDATE at the end of the SS_TIMES_UPDATE receipt");
			Intent minuteUpdateIntent = new Intent(MINUTE_UPDATE);
			context.sendBroadcast(minuteUpdateIntent);
		} else {
			//Perform base implementation in the case that no recognized widget updating Intents were received.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("widget", "onUpdate called");
		
		Log.d("widget", "sending a MINUTE_UPDATE at the end of the SS_TIMES_UPDATE receipt");
		Intent minuteUpdateIntent = new Intent(MINUTE_UPDATE);
		// The MINUTE_UPDATE handler redraws every instance, not only those in appWidgetIds.
		context.sendBroadcast(minuteUpdateIntent);
	}

	/**
	 * Reads the stored location, or the defaults, computes civil sunrise and sunset for today in
	 * the device's default time zone, and stores each as fractional hours.
	 */
	public void updateSunriseSunsetTimes(Context context) {
		//--Recalculate the sunrise and sunset times for today from the last stored location.
		//Get the current time zone
		String myTimeZoneString = TimeZone.getDefault().getID();
		
		//Get the last recorded location
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		double latitude = 
			Double.longBitsToDouble(
			settings.getLong("latitude", DEFAULT_LATITUDE));
		double longitude = 
			Double.longBitsToDouble(
			settings.getLong("longitude", DEFAULT_LONGITUDE));		
		
			//set the new locations
		com.luckycatlabs.sunrisesunset.dto.Location loc = 
			new com.luckycatlabs.sunrisesunset.dto.Location(latitude, longitude); 
			Log.d("widget", 
				"updating times with location: " + loc.getLatitude() + "'" + loc.getLongitude());

			//set up the calculator
			SunriseSunsetCalculator calc = new SunriseSunsetCalculator(loc, myTimeZoneString);
				
		//use the calculator 
		GregorianCalendar calNow = new GregorianCalendar();
		Calendar calNowRise = calc.getCivilSunriseCalendarForDate(calNow);
		Calendar calNowSet = calc.getCivilSunsetCalendarForDate(calNow);
			
		// Seconds are dropped: a sunrise at 6:45 gives 6 + 45 / 60.0 = 6.75.
		float srise = calNowRise.get(Calendar.HOUR_OF_DAY) +
					  calNowRise.get(Calendar.MINUTE) / 60.0f;
		Log.d("widget", " calculated sunrise is " + srise);
		float sset  = calNowSet.get(Calendar.HOUR_OF_DAY) +
					  calNowSet.get(Calendar.MINUTE) / 60.0f;
		Log.d("widget", " calculated sunset is " + sset);
			
		//save the new calculator values
		SharedPreferences.Editor ed = settings.edit();
		ed.putFloat("sunrise", srise);
		ed.putFloat("sunset", sset);
		// commit writes synchronously, so the values are saved before this method returns and the
		// caller broadcasts MINUTE_UPDATE.
		ed.commit();	
	}

	
	/**
	 * A null location leaves the previously stored coordinates, or the defaults, unchanged.
	 */
	private void storeLocation(Context context, Location location) {
		if(location != null) {
			SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);		
			SharedPreferences.Editor ed = settings.edit();
			// Raw long bits round-trip the double exactly through putLong and longBitsToDouble.
			ed.putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()));
			ed.putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()));			
			ed.commit();
		}
	}
	
	/**
	 * The bitmap takes the view's layout-param width and height, which must be positive pixel
	 * sizes, since createBitmap rejects zero or negative dimensions.
	 */
	public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width,
                v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The view has not been attached to any window, so layout gives it bounds here; draw would
        // otherwise render at zero size.
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);
        return b;
    }
}
