package app.help2;

import android.view.View;

/**
 * Callbacks for a selection UI: toggle, showing and hiding progress, text and views.
 */
public interface SelectionListener {

    void onToggle(boolean open);

    void onShowProgress();

    void onHideProgress();

    void onTextChanged(String key);

    void onViewSelected(View source, boolean selected);
}
