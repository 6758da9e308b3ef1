package app.help2;

import android.view.View;

/**
 * Callbacks for a selection UI: toggle, confirm, cancel, text and views.
 */
public interface SelectionListener {

    void onToggle(boolean open);

    void onConfirm();

    void onCancel2();

    void onTextChanged(String key);

    void onViewSelected(View source, boolean selected);
}
