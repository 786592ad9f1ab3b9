/*
 * Abstract AppWidgetProvider that adds hooks taking a Service to update widgets by path or by
 * widget ids, set them active or handle their disabling.
 */
package app.media3;

import android.app.Service;
import android.appwidget.AppWidgetProvider;

public abstract class WidgetProviderBase extends AppWidgetProvider {

    public abstract void onWidgetDisabled(Service context);

    public abstract void updateWidget(Service context, String path);

    public abstract void setWidgetActive(Service context, boolean active);

    public abstract void updateWidgets(Service context, int[] widgetIds);

}
