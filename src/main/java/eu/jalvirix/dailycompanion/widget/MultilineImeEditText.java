/*
 * Changes an EditText's IME settings to clear one imeOptions flag after the platform has filled
 * them in. It also reports every text change to an optional ScrollSettledListener through a
 * TextWatcher that is registered in each constructor.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class MultilineImeEditText extends EditText {
    private ScrollSettledListener valueChangedListener;

    public MultilineImeEditText(Context context) {
        super(context);
        this.setupTextWatcher();
    }

    public MultilineImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupTextWatcher();
    }

    public MultilineImeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setupTextWatcher();
    }

    /**
     * The mask has every bit set except one, so the AND clears exactly that flag and keeps all
     * others. It runs after super so it overrides what the superclass wrote into outAttrs.
     */
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        outAttrs.imeOptions &= -1073741825;
        return connection;
    }

    public void setOnValueChangedListener(ScrollSettledListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    private void setupTextWatcher() {
        this.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Fires on user edits and on programmatic setText alike.
            public void afterTextChanged(Editable s) {
                if (MultilineImeEditText.this.valueChangedListener != null) {
                    MultilineImeEditText.this.valueChangedListener.onScrollSettled();
                }

            }
        });
    }
}
