package eu.jalvirix.demo.extdashboard;

import eu.jalvirix.dailycompanion.widget.ExtDashboardWidget;

public interface ExtDashListener {
    /** start listening for updates of this property **/
    void startListening();
    /** stop listening for updates of this property **/
    void stopListening(boolean immediate);
    /** add a new widget to be updated **/
    void addWidget(ExtDashboardWidget widget);
    /** if the widget is found in the list, removes it; optionally stops listening when no widget is left **/
    void removeWidget(ExtDashboardWidget widget, boolean stop_listening_if_empty);

    /**
     * Number of widgets currently tracked by this listener.
     */
    int getWidgetCount();
}
