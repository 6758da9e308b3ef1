/*
 * Callbacks for a panel being reset, shown or hidden, and its section closing.
 */
package app.help2;

public interface PanelListener {

    void onReset();

    void onVisibilityChanged(boolean visible);

    void onSectionClosing();
}
