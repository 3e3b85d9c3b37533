/*
 * Answers an alarm broadcast by pushing the clock widget layout to the app's home-screen widgets,
 * so they redraw from the layout.
 */
package discarded;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.valvito.leonardoclockwidget.ClockWidgetProvider;
import com.valvito.leonardoclockwidget.R;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(this.toString(), "Alarm broadcast received");
        //get the view
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.clock_widget_layout);
        // The update is addressed by provider class rather than by widget IDs, so it reaches every
        // placed instance of this widget.
        ComponentName thisWidget = new ComponentName(context, ClockWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // No views are set on the RemoteViews first, so each widget shows the layout's own
        // defaults.
        manager.updateAppWidget(thisWidget, remoteViews);
    }
}
