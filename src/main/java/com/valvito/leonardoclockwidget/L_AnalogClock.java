/*
 * Draws a fixed-size analog clock view with two hands on a 12-hour dial: a "now" hand for the
 * current time and a "step" hand pointing at the next of sunrise, noon or sunset, each paired with
 * a letter drawable placed on a circle. The constructor loads every layer (face, bevel, shadow) as
 * drawables, fixes a 902 px square layout and reads sunrise/sunset hours from shared preferences.
 * onDraw takes the fractional hour from getTime, chooses the step, sets bounds for each layer
 * through getClockCoordinates and getRectangleFromPos, then paints all shadows before all bevels
 * and faces.
 */
package com.valvito.leonardoclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class L_AnalogClock extends View {
	
	/**
	 * Side of the square view in pixels; every drawable is stretched to this full square, so the
	 * hand and letter images are positioned by their artwork within it.
	 */
	final int FULL_SIZE_PX = 902;
	
	/**
	 * Letter radii as fractions of half the view width: 0.36 * 451 puts the now-letter about 162
	 * px from the centre, 0.68 * 451 about 306 px.
	 */
	final float NOWLETTER_RADIUS_FRACTION = 0.36f;
	final float STEPLETTER_RADIUS_FRACTION = 0.68f;
	
	final float SHADOW_OFFSET_SHALLOW = 18.000313f;
	final float SHADOW_OFFSET_DEEP = 35.000305f;
	final float BEVEL_OFFSET = 4.00037f;
	
	/**
	 * Hours of the day as floats compared directly against the fractional hour from getTime;
	 * defaults apply when the preference is absent.
	 */
	private float sunriseTime;
	final float SUNRISE_DEFAULT = 8.0f;
	private float sunsetTime;
	final float SUNSET_DEFAULT = 20.0f;
	private float afternoonTime = 12.0f;
	
	
	private Drawable clockFace;
	private Drawable nowHand;
	private Drawable nowHandBevel;
	private Drawable nowHandShadow;
	
	private Drawable stepHand;
	private Drawable stepHandBevel;
	private Drawable stepHandShadow;
	
	private Drawable nowLetter;
	private Drawable nowLetterBevel;
	private Drawable nowLetterShadow;
	
	private Drawable afternoonLetter;
	private Drawable afternoonLetterBevel;
	private Drawable afternoonLetterShadow;
	
	private Drawable dayLetter;
	private Drawable dayLetterBevel;
	private Drawable dayLetterShadow;
	
	private Drawable eveningLetter;
	private Drawable eveningLetterBevel;
	private Drawable eveningLetterShadow;
	
	int availableWidth, availableHeight, x, y;
	Rect defaultRect;
	
		
	public L_AnalogClock(Context context) {
		this(context, null);
	}

	
	public L_AnalogClock(Context context, AttributeSet attrs){
		this(context, attrs, 0);
		
	}
	
	public L_AnalogClock(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
	    clockFace = getResources().getDrawable(R.drawable.clockface_xxxhdpi);
	    
	    nowHand = getResources().getDrawable(R.drawable.nowhand_xxxhdpi);
	    nowHandBevel = getResources().getDrawable(R.drawable.nowhand_bevel_xxxhdpi);
	    nowHandShadow = getResources().getDrawable(R.drawable.nowhand_shadow_xxxhdpi);
	    
	    stepHand = getResources().getDrawable(R.drawable.stephand_xxxhdpi);
	    stepHandBevel = getResources().getDrawable(R.drawable.stephand_bevel_xxxhdpi);
	    stepHandShadow = getResources().getDrawable(R.drawable.stephand_shadow_xxxhdpi);
	    
	    nowLetter = getResources().getDrawable(R.drawable.letter_n_xxxhdpi);
	    nowLetterBevel = getResources().getDrawable(R.drawable.letter_n_bevel_xxxhdpi);
	    nowLetterShadow = getResources().getDrawable(R.drawable.letter_n_shadow_xxxhdpi);

	    afternoonLetter = getResources().getDrawable(R.drawable.letter_a_xxxhdpi);
	    afternoonLetterBevel = getResources().getDrawable(R.drawable.letter_a_bevel_xxxhdpi);
	    afternoonLetterShadow = getResources().getDrawable(R.drawable.letter_a_shadow_xxxhdpi);
	    
	    dayLetter = getResources().getDrawable(R.drawable.letter_d_xxxhdpi);
	    dayLetterBevel = getResources().getDrawable(R.drawable.letter_d_bevel_xxxhdpi);
	    dayLetterShadow = getResources().getDrawable(R.drawable.letter_d_shadow_xxxhdpi);

	    eveningLetter = getResources().getDrawable(R.drawable.letter_e_xxxhdpi);
	    eveningLetterBevel = getResources().getDrawable(R.drawable.letter_e_bevel_xxxhdpi);
	    eveningLetterShadow = getResources().getDrawable(R.drawable.letter_e_shadow_xxxhdpi);
	    
	    //fixed square layout size
	    setLayoutParams(new RelativeLayout.LayoutParams(FULL_SIZE_PX,FULL_SIZE_PX));
	    
	    // Read back from the params just set, so both are 902; x and y become 451 and defaultRect
	    // spans (0, 0, 902, 902).
	    availableWidth = getLayoutParams().width;
	    availableHeight = getLayoutParams().height;
	    
	    //keeps center in center
	    x = availableWidth / 2;
	    y = availableHeight/2;
	    defaultRect = new Rect ( x - availableWidth/2, y - availableHeight/2, x + availableWidth/2, y + availableHeight/2);	 
	    
	    // Must run after the drawables load and before the first onDraw, which compares the hour
	    // against these times.
	    updateSSTimesFromStorage(context);
	    	    
	}
	
	/**
	 * Returns {hour plus minutes/60, minutes}; at 14:45 this gives {14.75, 45}.
	 */
	private float[] getTime() {
		Log.d("lclock", "getTime called");
		float values[] = new float[2];
		
		GregorianCalendar calNow = new GregorianCalendar();

		float hour, minutes;

		hour = calNow.get(Calendar.HOUR_OF_DAY);
		minutes = calNow.get(Calendar.MINUTE);

		hour = hour + minutes / 60.0f;
		values[0] = hour;
		values[1] = minutes;
		return values;
	}
	
	/**
	 * Reads the "sunrise" and "sunset" floats from the preferences file named by
	 * ClockWidgetProvider.PREF_NAME, falling back to 8 and 20.
	 */
	public void updateSSTimesFromStorage(Context context) {
	    SharedPreferences sunriseSunsetPrefs = context.getSharedPreferences(ClockWidgetProvider.PREF_NAME, Context.MODE_PRIVATE);
	    sunriseTime = sunriseSunsetPrefs.getFloat("sunrise", SUNRISE_DEFAULT);
	    Log.d("lclock", "got " + sunriseTime + " from sunrise pref");
	    sunsetTime = sunriseSunsetPrefs.getFloat("sunset", SUNSET_DEFAULT);
	    Log.d("lclock", "got " + sunsetTime + " from sunset pref");
	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Log.d("lclock", "onDraw called");
		
		float hour = getTime()[0];
						
		clockFace.setBounds(x - availableWidth/2, y - availableHeight/2, x + availableWidth/2, y + availableHeight/2);		
						
		// 30 degrees per hour with minutes included; 15.5 gives 465 degrees, the same position as
		// 105.
		float nowRotation = hour/12*360;
		
		Rect boundsRect = new Rect(defaultRect);
		nowHand.setBounds(boundsRect);
		// The offset is (D*sin(45+r), D*cos(45+r)); after the canvas is rotated by r it becomes
		// (D*sin45, D*cos45), so the shadow always falls down-right whatever the hand angle. At r
		// = 0 with the deep offset both parts truncate to 24.
		boundsRect.offset(  (int) (SHADOW_OFFSET_DEEP*Math.sin(Math.toRadians(45+nowRotation))), (int) -(SHADOW_OFFSET_DEEP*Math.sin(Math.toRadians(nowRotation-45)))  );
		nowHandShadow.setBounds(boundsRect);
		// Subtracts exactly the same truncated values, returning to defaultRect before the bevel
		// offset is applied.
		boundsRect.offset(  -(int) (SHADOW_OFFSET_DEEP*Math.sin(Math.toRadians(45+nowRotation))), -(int) -(SHADOW_OFFSET_DEEP*Math.sin(Math.toRadians(nowRotation-45) ))      );
		boundsRect.offset(  (int) (BEVEL_OFFSET*Math.sin(Math.toRadians(45+nowRotation))), (int) -(BEVEL_OFFSET*Math.sin(Math.toRadians(nowRotation-45)))  );
		nowHandBevel.setBounds(boundsRect);
		
		//sunrise sunset letter switch:
		
		float nextStep;
		Drawable stepLetter;
		Drawable stepLetterBevel;
		Drawable stepLetterShadow;
		
		// Outside daylight the step is the next sunrise. With defaults 8 and 20, hour 10.25 points
		// to noon with the afternoon letter, 15.0 to sunset with the evening letter, and 22.0 or
		// 5.0 to sunrise with the day letter.
		if (hour < sunriseTime || hour >= sunsetTime){
			
			nextStep = sunriseTime;
			stepLetter = dayLetter;
			stepLetterBevel = dayLetterBevel;
			stepLetterShadow = dayLetterShadow;
		}
		
		else {
			if (hour < afternoonTime) {
				nextStep = afternoonTime;
				stepLetter = afternoonLetter;
				stepLetterBevel = afternoonLetterBevel;
				stepLetterShadow = afternoonLetterShadow;
			}
			else {
				nextStep = sunsetTime;
				stepLetter = eveningLetter;
				stepLetterBevel = eveningLetterBevel;
				stepLetterShadow = eveningLetterShadow;
			}
		}
		
		float stepRotation = nextStep/12*360;
		
		Rect stepBoundsRect = new Rect(defaultRect);
		stepHand.setBounds(stepBoundsRect);
		// Same counter-rotated offset as the now hand, but the step hand's shadow uses the shallow
		// distance.
		stepBoundsRect.offset((int) (BEVEL_OFFSET*Math.sin(Math.toRadians(45+stepRotation))), (int) -(BEVEL_OFFSET*Math.sin(Math.toRadians(stepRotation-45))));
		stepHandBevel.setBounds(stepBoundsRect);
		stepBoundsRect.offset(-(int) (BEVEL_OFFSET*Math.sin(Math.toRadians(45+stepRotation))), -(int) -(BEVEL_OFFSET*Math.sin(Math.toRadians(stepRotation-45))));
		stepBoundsRect.offset(  (int) (SHADOW_OFFSET_SHALLOW*Math.sin(Math.toRadians(45+stepRotation))), (int) -(SHADOW_OFFSET_SHALLOW*Math.sin(Math.toRadians(stepRotation-45)))  );
		stepHandShadow.setBounds(stepBoundsRect);
						
		// hour/12 is the fraction of a turn; at 3:00 the point is (0.36, 0), giving x = 162 + 451
		// = 613 and y = 451.
		double[] location = getClockCoordinates(NOWLETTER_RADIUS_FRACTION, hour/12);
		x = (int) (location[0]*availableWidth/2.0) + availableWidth/2;
		y = (int) (location[1]*availableHeight/2.0) + availableHeight/2;
		Rect letterRect = getRectangleFromPos(x, y, availableWidth, availableHeight);		
		
		nowLetter.setBounds(letterRect);
		// Letters are drawn unrotated, so their down-right offset is applied directly: 4.0/sqrt(2)
		// rounds to 3, 35.0/sqrt(2) rounds to 25.
		letterRect.offset((int) Math.rint(BEVEL_OFFSET/Math.sqrt(2)), (int) Math.rint(BEVEL_OFFSET/Math.sqrt(2)));
		nowLetterBevel.setBounds(letterRect);
		letterRect.offset(-(int) Math.rint(BEVEL_OFFSET/Math.sqrt(2)), -(int) Math.rint(BEVEL_OFFSET/Math.sqrt(2)));
		letterRect.offset( (int) Math.rint(SHADOW_OFFSET_DEEP/Math.sqrt(2)), (int) Math.rint(SHADOW_OFFSET_DEEP/Math.sqrt(2)) );
		nowLetterShadow.setBounds(letterRect);
		
		location = getClockCoordinates(STEPLETTER_RADIUS_FRACTION, nextStep/12);
		x = (int) (location[0]*availableWidth/2.0) + availableWidth/2;
		y = (int) (location[1]*availableHeight/2.0) + availableHeight/2;
		letterRect = getRectangleFromPos(x, y, availableWidth, availableHeight);
		
		stepLetter.setBounds(letterRect);
		letterRect.offset((int) Math.rint(BEVEL_OFFSET/Math.sqrt(2)), (int) Math.rint(BEVEL_OFFSET/Math.sqrt(2)));
		stepLetterBevel.setBounds(letterRect);
		letterRect.offset(-(int) Math.rint(BEVEL_OFFSET/Math.sqrt(2)), -(int) Math.rint(BEVEL_OFFSET/Math.sqrt(2)));
		letterRect.offset( (int) Math.rint(SHADOW_OFFSET_SHALLOW/Math.sqrt(2)), (int) Math.rint(SHADOW_OFFSET_SHALLOW/Math.sqrt(2)) );
		stepLetterShadow.setBounds(letterRect);
				
		
		canvas.save();
	
 		// Pivot for every canvas.rotate below.
 		x = availableWidth/2;
		y = availableHeight/2;
		// Layer order is face, all shadows, then bevels and faces, so no shadow covers a hand or
		// letter, and the now items sit above the step items. Each save/restore pair confines a
		// rotation to its hand, and letters are drawn before the rotate in their block so they
		// stay upright.
		clockFace.draw(canvas);
		
		canvas.rotate(stepRotation, x, y);
		stepHandShadow.draw(canvas);
		canvas.restore();
		
		canvas.save();
		stepLetterShadow.draw(canvas);
		canvas.rotate(nowRotation, x, y);
		nowHandShadow.draw(canvas);
		canvas.restore();
		
		canvas.save();
		nowLetterShadow.draw(canvas);
		canvas.rotate(stepRotation, x, y);
		stepHandBevel.draw(canvas);
		stepHand.draw(canvas);
		canvas.restore();
		
		canvas.save();
		stepLetterBevel.draw(canvas);
		stepLetter.draw(canvas);
		canvas.rotate(nowRotation, x, y);
		nowHandBevel.draw(canvas);
		nowHand.draw(canvas);
		canvas.restore();
		
		canvas.save();
		nowLetterBevel.draw(canvas);
		nowLetter.draw(canvas);
	}
	
	/**
	 * Maps a fraction of a turn to a point on a circle of the given radius, clockwise from twelve
	 * o'clock; y is negated because screen y grows downward, so fraction 0 gives (0, -r) and 0.25
	 * gives (r, 0).
	 */
	private double[] getClockCoordinates (float hypotenuseRadius, float fractionRevolution) {
		double x = hypotenuseRadius*Math.sin(Math.toRadians(fractionRevolution*360));
		double y = -hypotenuseRadius*Math.cos(Math.toRadians(fractionRevolution*360));
		return new double[] {x, y};
	}
	
	/**
	 * Builds a full-view-sized rectangle centred on (x, y), which shifts the whole letter image so
	 * its artwork lands at that point.
	 */
	private Rect getRectangleFromPos (int x, int y, int width, int height) {
		return new Rect ( x - width/2, y - height/2, x + width/2, y + height/2);
	}

}
