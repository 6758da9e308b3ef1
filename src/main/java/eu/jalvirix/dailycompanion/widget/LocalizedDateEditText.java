/*
 * Turns an EditText into a date field that follows the device locale's date pattern and shows
 * placeholder letters for digits not yet typed. A TextWatcher collects the typed digits, rebuilds
 * the text by pouring them into the pattern's tokens, sets the cursor, and reports validity to a
 * SwipeCallback (onSwipeEnd for valid or incomplete, onSwipeStart for a full but invalid date). A
 * wrapping focus listener shows the placeholder pattern when the empty field gains focus and
 * clears it again on blur. Validation on focus changes only runs while the radio-button flag is
 * set. The watcher is created in every constructor, so the setters can use it right away.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import base.app.core.storage.DatePatterns;

import com.dorvera.businessup.R;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class LocalizedDateEditText extends EditText implements SnapMarker {
    private DateTextWatcher dateWatcher;
    /**
     * Notified when the field gains focus and on every reformat pass, including passes caused by
     * setText.
     */
    private ScrollSettledListener valueListener;
    private boolean radioButtonSelected = false;
    /**
     * Holds every listener passed to setOnFocusChangeListener; the single platform slot is taken
     * by the dispatcher in setupWatcher.
     */
    private List<OnFocusChangeListener> focusListeners = new LinkedList();

    public LocalizedDateEditText(Context context) {
        super(context);
        this.setupWatcher();
    }

    public LocalizedDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupWatcher();
    }

    public LocalizedDateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setupWatcher();
    }

    /**
     * Parses the current text against the locale's raw format pattern through DatePatterns.
     */
    public Date getDate() {
        return DatePatterns.parseDate(this.getText().toString(), this.dateWatcher.format.getFormat());
    }

    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && this.valueListener != null) {
            this.valueListener.onScrollSettled();
        }

    }

    /**
     * Only sets the watcher's lenient flag, which is later passed to DatePatterns.isValidDate.
     */
    public void setDateMustBeGraterThenNow(boolean gte) {
        this.dateWatcher.setLenient(gte);
    }

    /**
     * Unselecting reports an end state straight away, so an earlier invalid result does not stay
     * visible.
     */
    public void setIsRadioButtonSelected(boolean isRadioButtonSelected) {
        this.radioButtonSelected = isRadioButtonSelected;
        if (!isRadioButtonSelected) {
            this.dateWatcher.validationListener.onSwipeEnd();
        }

    }

    /**
     * Adds the listener instead of replacing earlier ones, and null is ignored, so listeners
     * cannot be removed this way.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        if (onFocusChangeListener != null) {
            this.focusListeners.add(onFocusChangeListener);
        }

    }

    public void setOnValidationCompletedListener(SwipeCallback validationCompletedListener) {
        this.dateWatcher.setValidationListener(validationCompletedListener);
    }

    public void setOnValueChangedListener(ScrollSettledListener valueChangedListener) {
        this.valueListener = valueChangedListener;
    }

    /**
     * The first character of each localized resource string replaces y, M and d in the displayed
     * pattern.
     */
    private void setupWatcher() {
        DatePatterns.DatePattern pattern = DatePatterns.getDatePattern(Locale.getDefault());
        char year_char = this.getContext().getString(R.string.vehic_maint_add_year_character_in_date).charAt(0);
        char month_char = this.getContext().getString(R.string.vehic_maint_add_month_character_in_date).charAt(0);
        char day_char = this.getContext().getString(R.string.vehic_maint_add_day_character_in_date).charAt(0);
        this.dateWatcher = new DateTextWatcher(pattern, year_char, month_char, day_char);
        this.addTextChangedListener(this.dateWatcher);
        // Uses the superclass setter, because the override in this class only appends to the list.
        super.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                Iterator iterator = LocalizedDateEditText.this.focusListeners.iterator();

                while(iterator.hasNext()) {
                    OnFocusChangeListener listener = (OnFocusChangeListener)iterator.next();
                    listener.onFocusChange(v, hasFocus);
                }

                // An empty field gets the placeholder on focus with the cursor at the start. A
                // field that still shows only the placeholder on blur is emptied, so nothing but
                // typed dates remains.
                if (hasFocus && LocalizedDateEditText.this.getText().toString().equals("")) {
                    LocalizedDateEditText.this.setText(LocalizedDateEditText.this.dateWatcher.getLocalizedPattern());
                    LocalizedDateEditText.this.setSelection(0);
                } else if (!hasFocus && LocalizedDateEditText.this.getText().toString().equals(LocalizedDateEditText.this.dateWatcher.getLocalizedPattern())) {
                    LocalizedDateEditText.this.setText("");
                }

                // With the flag set and text present, focus gain checks completeness first, while
                // blur checks validity directly. In every other case the listener gets an end
                // signal.
                if (LocalizedDateEditText.this.radioButtonSelected && !LocalizedDateEditText.this.getText().toString().equals("")) {
                    String str = LocalizedDateEditText.this.getText().toString();
                    if (hasFocus) {
                        LocalizedDateEditText.this.dateWatcher.validate(str, LocalizedDateEditText.this.dateWatcher.normalize(str));
                    } else {
                        LocalizedDateEditText.this.dateWatcher.updateValidation(str);
                    }
                } else if (LocalizedDateEditText.this.dateWatcher.validationListener != null) {
                    LocalizedDateEditText.this.dateWatcher.validationListener.onSwipeEnd();
                }

            }
        });
    }

    /**
     * Keeps the state between edits: digits is what onTextChanged extracted, pendingDigits is
     * consumed while reformatting, and lastText with previousDigits remember the last text it
     * wrote, to spot its own echo and deletions.
     */
    private class DateTextWatcher implements TextWatcher {
        private DatePatterns.DatePattern format;
        private String lastText = "";
        private String previousDigits = "";
        private String pendingDigits = "";
        private String digits = "";
        private boolean lenient = false;
        private SwipeCallback validationListener;
        private char yearChar;
        private char monthChar;
        private char dayChar;

        DateTextWatcher(DatePatterns.DatePattern format, char yearChar, char monthChar, char dayChar) {
            this.format = format;
            this.yearChar = yearChar;
            this.monthChar = monthChar;
            this.dayChar = dayChar;
        }

        public void afterTextChanged(Editable s) {
            this.reformat(s.toString());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                if (before == 0) {
                    // On an insertion as many characters as were inserted are dropped right after
                    // the inserted range, so typing overwrites. Example: typing "1" at 0 in
                    // "dd/MM/yyyy" keeps "1" + "d/MM/yyyy", giving digits "1".
                    this.digits = TextUtils.substring(s, 0, start + count) + TextUtils.substring(s, Math.min(start + count + count, s.length()), s.length());
                } else {
                    // On a replacement or deletion the whole new text is used as it is.
                    this.digits = s.toString();
                }
            } else {
                this.digits = s.toString();
            }

            // Only digits survive, so letters from the placeholder and separators are dropped.
            this.digits = this.digits.replaceAll("[^0-9]", "");
        }

        @NonNull
        private String localize(String pattern) {
            // Only the raw letters y, M and d are swapped; separators pass through unchanged.
            return pattern.replace('y', this.yearChar).replace('M', this.monthChar).replace('d', this.dayChar);
        }

        /**
         * Cuts extra digits to the pattern's digit count. If the text got shorter without losing a
         * digit, it also drops one digit per removed character. Example: lastText "12/3M/yyyy" and
         * text "123M/yyyy" (a separator deleted) with previousDigits "123" gives deletedChars 1,
         * no deletion mode, and result "12".
         */
        @NonNull
        public String normalize(String text) {
            String digits = text.replaceAll("[^0-9]", "");
            if (digits.length() > this.format.getDigitCount()) {
                digits = digits.substring(0, this.format.getDigitCount());
            }

            int deletedChars = this.lastText.length() - text.length();
            boolean deletionMode = this.previousDigits.length() > digits.length();
            if (deletedChars > 0 && digits.length() > 0 && !deletionMode) {
                digits = digits.substring(0, digits.length() - deletedChars);
            }

            return digits;
        }

        /**
         * Fewer digits than the pattern needs counts as unfinished and gets the end signal, not an
         * error; only a full date is checked.
         */
        public void validate(String text, String digits) {
            if (this.validationListener != null) {
                if (digits.length() < this.format.getDigitCount()) {
                    this.validationListener.onSwipeEnd();
                } else {
                    this.updateValidation(text);
                }

            }
        }

        /**
         * Called directly on blur as well, and it needs validationListener to be non-null.
         */
        private void updateValidation(String text) {
            if (this.isValid(text)) {
                this.validationListener.onSwipeEnd();
            } else {
                this.validationListener.onSwipeStart();
            }

        }

        /**
         * Rebuilds the text from the collected digits. Each element token takes digits one by one
         * and falls back to its own placeholder letters, and separators are copied. The cursor is
         * placed after the last typed digit, counting the separators that precede it.
         */
        private void reformat(String text) {
            if (LocalizedDateEditText.this.valueListener != null) {
                LocalizedDateEditText.this.valueListener.onScrollSettled();
            }

            // Deleting everything brings the placeholder back while the field has focus, and the
            // reformat stops there.
            if (text.equals("")) {
                if (LocalizedDateEditText.this.hasFocus()) {
                    LocalizedDateEditText.this.setText(LocalizedDateEditText.this.dateWatcher.getLocalizedPattern());
                    LocalizedDateEditText.this.setSelection(0);
                }

            } else if (!text.equals(this.lastText)) {
                String output = "";
                int position = 0;
                this.pendingDigits = this.digits;
                boolean cyclesPerformed = false;
                Iterator iterator = this.format.tokens.iterator();

                while(true) {
                    while(true) {
                        while(iterator.hasNext()) {
                            DatePatterns.PatternToken mask = (DatePatterns.PatternToken)iterator.next();
                            String nextDigit;
                            switch(mask.type) {
                                case ELEMENT:
                                    int maskLength = mask.text.length();
                                    // Marks that this element will use up exactly the remaining
                                    // digits, so the next separator still moves the cursor.
                                    // Example: digits "12" with dd/MM/yyyy gives position 1 and
                                    // cursor 3, just after "12/".
                                    if (maskLength == this.pendingDigits.length()) {
                                        cyclesPerformed = true;
                                    }

                                    for(int i = 0; i < maskLength; ++i) {
                                        nextDigit = this.nextDigit();
                                        if (nextDigit != null) {
                                            output = output + nextDigit;
                                        } else {
                                            output = output + mask.text.substring(i, i + 1);
                                        }
                                    }
                                    break;
                                case SEPARATOR:
                                    output = output + mask.text;
                                    // A separator moves the cursor only when digits follow it or
                                    // when the element before it was filled. Example: digits "123"
                                    // build "12/3M/yyyy" with position 1, so the cursor is at 4,
                                    // right after the 3.
                                    if (this.pendingDigits.length() > 0 || cyclesPerformed) {
                                        position += mask.text.length();
                                        cyclesPerformed = false;
                                    }
                            }
                        }

                        // Capped because the digit count can exceed the visible length.
                        int cursorPosition = position + this.digits.length();
                        if (cursorPosition > output.length()) {
                            cursorPosition = output.length();
                        }

                        String localizedText = this.localize(output);
                        this.validate(localizedText, this.digits);
                        // Stored before setText so the nested afterTextChanged call sees the same
                        // text and returns.
                        this.lastText = localizedText;
                        this.previousDigits = this.digits;
                        LocalizedDateEditText.this.setText(localizedText);
                        LocalizedDateEditText.this.setSelection(cursorPosition);
                        return;
                    }
                }
            }
        }

        /**
         * Returns null once no pending digits remain, which makes the caller print the mask
         * letter.
         */
        private String nextDigit() {
            String character = null;
            int l = this.pendingDigits.length();
            if (l > 0) {
                character = this.pendingDigits.substring(0, 1);
                this.pendingDigits = this.pendingDigits.substring(1, l);
            }

            return character;
        }

        public void setLenient(boolean lenient) {
            this.lenient = lenient;
        }

        public void setValidationListener(SwipeCallback validationListener) {
            this.validationListener = validationListener;
        }

        public String getLocalizedPattern() {
            return this.localize(this.format.getFormat());
        }

        public boolean isValid(String text) {
            return DatePatterns.isValidDate(text, this.format.getFormat(), this.lenient);
        }
    }
}
