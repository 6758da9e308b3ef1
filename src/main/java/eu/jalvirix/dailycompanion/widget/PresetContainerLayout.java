package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.drive.data.RadioStation;

import com.dorvera.businessup.R;

/**
 * Builds one radio preset slot: a horizontal row with a position label and a stretching,
 * marquee-scrolling name label. It switches between an empty look ("+", empty text colour and
 * background) and a filled look that shows the station's display name. The current RadioStation is
 * kept both in a field and as the view's tag. Selection state is written into the station object
 * and mirrored as the view's activated state.
 */
public class PresetContainerLayout extends LinearLayout {
    private RadioStation preset;
    private TextView positionLabel;
    private TextView presetLabel;
    private ColorStateList textColor;
    private ColorStateList emptyTextColor;

    public PresetContainerLayout(Context context) {
        super(context);
        this.initViews(context);
    }

    private void initViews(Context context) {
        Resources res = this.getResources();
        float density = res.getDisplayMetrics().density;
        // Colour state lists, so enabled, activated and pressed states of the labels can pick
        // different colours.
        this.emptyTextColor = ContextCompat.getColorStateList(context, R.color.radio_presets_empty_txt_color);
        this.textColor = ContextCompat.getColorStateList(context, R.color.radio_presets_txt_color);
        this.setOrientation(HORIZONTAL);
        this.positionLabel = new TextView(context);
        this.positionLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        this.positionLabel.setPadding(5, 0, 5, 0);
        this.positionLabel.setGravity(Gravity.CENTER_VERTICAL);
        this.positionLabel.setTextColor(Color.BLACK);
        // getDimension returns pixels while setTextSize(float) takes scaled pixels. Dividing by
        // density turns the value back into a density-independent number, so at a font scale of
        // 1.0 the result matches the dimension.
        this.positionLabel.setTextSize(res.getDimension(R.dimen.mm_radio_preset_set_txt_size) / density);
        this.addView(this.positionLabel);
        this.presetLabel = new TextView(context);
        // Width 0 with weight 1 makes this label take all the width the position label leaves
        // free.
        this.presetLabel.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
        this.presetLabel.setGravity(Gravity.CENTER);
        this.presetLabel.setText("+");
        this.presetLabel.setPadding(5, 0, 10, 0);
        this.presetLabel.setTextColor(this.emptyTextColor);
        this.presetLabel.setTextSize(res.getDimension(R.dimen.mm_radio_preset_label_txt_size) / density);
        // A negative repeat limit repeats the marquee forever. The label is marked selected
        // because TextView only scrolls a marquee while the view is selected or focused.
        this.presetLabel.setMarqueeRepeatLimit(-1);
        this.presetLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.presetLabel.setSingleLine(true);
        this.presetLabel.setSelected(true);
        this.addView(this.presetLabel);
        this.setBackgroundResource(R.drawable.btn_preset_empty_item);
    }

    /**
     * Returns null while the slot is empty.
     */
    public RadioStation getRds() {
        return this.preset;
    }

    /**
     * Resets the view to the same state that initViews builds, and clears the station and the tag
     * together so they stay in step.
     */
    public void setEmptyPreset() {
        this.presetLabel.setText("+");
        this.presetLabel.setTextColor(this.emptyTextColor);
        this.setBackgroundResource(R.drawable.btn_preset_empty_item);
        this.preset = null;
        this.setTag(null);
    }

    /**
     * The children are enabled as well, so their colour state lists react to the disabled state.
     */
    public void setEnabled(boolean enabled) {
        this.positionLabel.setEnabled(enabled);
        this.presetLabel.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setPresetPositionLabel(String presetPositionLabel) {
        this.positionLabel.setText(presetPositionLabel);
    }

    public PresetContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public PresetContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    /**
     * Stores the station and tags the view with it, then switches text colour and background to
     * the filled look.
     */
    public void setPreset(@NonNull RadioStation preset) {
        this.preset = preset;
        this.setTag(this.preset);
        this.presetLabel.setText(RadioStation.formatDisplayName(preset, true));
        this.presetLabel.setTextColor(this.textColor);
        this.setBackgroundResource(R.drawable.btn_preset_item);
    }

    /**
     * Changes the shared station object's favorite flag. On an empty slot it does nothing, so the
     * activated state cannot be set there.
     */
    public void setPresetSelected(boolean selected) {
        if (this.preset != null) {
            this.preset.favorite = selected;
            this.setActivated(selected);
        }

    }
}
