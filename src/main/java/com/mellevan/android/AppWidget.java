/*
 * Renders a home-screen widget from two counts, the extras "untrusted" and "all", and opens
 * MainActivity when tapped. onReceive copies the counts from each broadcast into fields before
 * handing the broadcast to the base provider. For update broadcasts, the base provider calls
 * onUpdate, which draws every widget id through updateWidget with those fields.
 */
package com.mellevan.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider {
	/**
	 * Both counts start at 0, which updateWidget treats as the inactive state.
	 */
	private int untrustedCount=0;
	private int allCount=0;


	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
								int appWidgetId, int untrustedCount, int allCount) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

		// Zero for both counts selects the inactive look: only the middle text shows, holding a
		// short not-active message, and both status images are hidden.
		if ((untrustedCount==0)&&(allCount==0)){
			views.setViewVisibility(R.id.appwidget_text_1, View.GONE);
			views.setViewVisibility(R.id.appwidget_text_3, View.GONE);
			views.setTextViewText(R.id.appwidget_text_2, context.getString(R.string.add_widget_notactive_short));
			views.setViewVisibility(R.id.appwidget_img_ok, View.GONE);
			views.setViewVisibility(R.id.appwidget_img_nok, View.GONE);
		}else{
			views.setTextViewText(R.id.appwidget_text_1, String.valueOf(untrustedCount));
			views.setTextViewText(R.id.appwidget_text_2, "/");
			views.setTextViewText(R.id.appwidget_text_3, String.valueOf(allCount));

			views.setViewVisibility(R.id.appwidget_text_1, View.VISIBLE);
			views.setViewVisibility(R.id.appwidget_text_3, View.VISIBLE);
			// Any untrusted count above zero picks img_nok. For example, 2 of 5 shows "2 / 5" with
			// img_nok, while 0 of 5 shows img_ok.
			if (untrustedCount>0){
				views.setViewVisibility(R.id.appwidget_img_ok, View.GONE);
				views.setViewVisibility(R.id.appwidget_img_nok, View.VISIBLE);
			}
			else{
				views.setViewVisibility(R.id.appwidget_img_nok, View.GONE);
				views.setViewVisibility(R.id.appwidget_img_ok, View.VISIBLE);
			}
		}
		Intent intentActivity = new Intent(context, MainActivity.class);
		// Tapping the widget root launches MainActivity through this PendingIntent, built with
		// request code 0 and no flags.
		PendingIntent pendingIntentActivity = PendingIntent.getActivity(context, 0, intentActivity, 0);
		views.setOnClickPendingIntent(R.id.app_widget, pendingIntentActivity);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing bundle or non-Integer value throws, and the exception is ignored. If only
			// "untrusted" is present, it is stored, and unboxing the absent "all" fails and leaves
			// allCount unchanged.
			untrustedCount=(Integer)intent.getExtras().get("untrusted");
			allCount=(Integer)intent.getExtras().get("all");
		} catch (Exception e){}

		// Must run after the counts are read, since this dispatch is what invokes onUpdate.
		super.onReceive(context, intent);
	}


	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateWidget(context, appWidgetManager, appWidgetId, untrustedCount, allCount);

		}
	}

}
