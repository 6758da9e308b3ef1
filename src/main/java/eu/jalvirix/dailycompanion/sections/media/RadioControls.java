/*
 * Binds a radio screen's seek bar, frequency and station texts, band labels and buttons to the
 * shared RadioManager. The constructor finds the views, wires listeners, loads the frequency range
 * and calls setActive, which runs refresh. Refresh calls updateRange, which sets minFreq,
 * freqStep, freqRange, the display format and the seek bar maximum. It then builds frequency
 * labels, or the info panel for DAB, and shows the radio's current frequency and station. Progress
 * maps to a frequency as minFreq + progress * freqStep. The trackingTouch flag stops radio updates
 * from moving the thumb while the user drags it, and releasing the thumb tunes the radio.
 */
package eu.jalvirix.dailycompanion.sections.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.drive.data.BadgeInfo;
import app.drive.data.RadioStation;
import app.log.Logger;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.multimedia.presets.PresetFragment;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;
import eu.jalvirix.dailycompanion.sections.radio.list.StationListFragment;
import eu.jalvirix.dailycompanion.widget.ScalableImageButton;

import java.util.ArrayList;
import java.util.Locale;

public class RadioControls  implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private Context	mContext;
	private RadioManager radio;
	private RadioManager.Band band = RadioManager.Band.FM;
	private String	freqUnit;
	private String	valueFmt;
	/**
	 * Held in display units: MHz for FM and kHz for AM.
	 */
	private float minFreq, freqStep, freqRange;
	private SeekBar	freqSeekBar;
	private TextView freqText, stationLabel;
	private TextView infoText;
	private ScrollView infoScroll;
	private Drawable labelBg;
	private ImageButton	volMinusBtn, volPlusBtn;
	private ScalableImageButton	volMuteBtn;
	private ImageView stationBtn, nextFreqBtn, prevFreqBtn, stationListBtn, favBtn, audioSettingsBtn;

	private LinearLayout bandLabels;
	private ArrayList<TextView>	freqLblViewList;
	private LinearLayout.LayoutParams	freqLblViewParams;
	private Space rxSpace, lxSpace;

	private FrequencyRange frequencies;
	
	/**
	 * True between touch start and touch stop on the seek bar. Volatile makes the latest value
	 * visible to any thread that calls setFrequency.
	 */
	private volatile boolean trackingTouch;

	private View	freqLayout;
	private float	textSize;
	private float	freqTxtSize;
	private float scale;

	/**
	 * Opens the station list for stationListBtn and the preset screen for the current band for any
	 * other view, which in practice is favBtn.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.stationListBtn)
			{
				BroadcastSender.openSection(mContext, StationListFragment.class, null);
			} else
			{
				BroadcastSender.openSection(mContext, PresetFragment.class, PresetFragment.Companion.newArguments(band));
			}
		}
	};

	/**
	 * Tags each control with a BadgeInfo for the help overlay. Call it only after the constructor
	 * has assigned the views.
	 */
	public void setHelpTags()
	{
		Logger.logSilent("HELP", "SET HELP");
		Resources r = mContext.getResources();
		nextFreqBtn.setTag(new BadgeInfo(R.string.help_lbl_multimedia_radio_nextfreq, 0, false, 5));
		prevFreqBtn.setTag(new BadgeInfo(R.string.help_lbl_multimedia_radio_prevfreq, 0, false, 5));
		stationListBtn.setTag(new BadgeInfo(R.string.help_lbl_multimedia_radio_stationlist, 0, false, r.getInteger(R.integer.help_lbl_multimedia_radio_stationlist)));
		favBtn.setTag(new BadgeInfo(R.string.help_lbl_multimedia_radio_preset, R.string.help_lbl_multimedia_radio_preset_desc, true, r.getInteger(R.integer.help_lbl_multimedia_radio_preset)));
		audioSettingsBtn.setTag(new BadgeInfo(R.string.help_lbl_mm_media_audio_set, 0, false, r.getInteger(R.integer.help_lbl_multimedia_radio_audio_settings)));
		Logger.logSilent("HELP", "Current band: " + band.toString());
		freqSeekBar.setTag(new BadgeInfo(R.string.help_lbl_multimedia_radio_seekbar, 0, false, 2));
		stationBtn.setTag(new BadgeInfo(R.string.help_lbl_multimedia_radio_stationbtn, R.string.help_lbl_multimedia_radio_stationbtn_desc, true, r.getInteger(R.integer.help_lbl_multimedia_radio_audio_source)));
	}

	public RadioControls(View v, Context ctx, boolean enabled)
	{
		mContext = ctx;
		radio = RadioManager.getInstance(ctx);
		freqLayout = v.findViewById(R.id.freqSeekBarGroup);
		freqSeekBar = (SeekBar)freqLayout.findViewById(R.id.freqSeekBar);
		bandLabels = (LinearLayout)freqLayout.findViewById(R.id.freqBandLabels);
		Resources res = ctx.getResources();
		scale = res.getDisplayMetrics().density;
		// Divides pixel dimensions by the density to get values that setTextSize(float) later
		// takes as scaled pixels.
		freqTxtSize = res.getDimension(R.dimen.mm_radio_station_freq_txt_size)/scale;
		textSize = res.getDimension(R.dimen.mm_radio_dab_label_txt_size)/scale;
		freqText = (TextView)v.findViewById(R.id.stationFreq);
		stationLabel = (TextView)v.findViewById(R.id.stationlabel);
		if (DailyApplication.tablet && !ctx.getResources().getBoolean(R.bool.landscape))
		{
			// Unit 0 is pixels, so the frequency text shrinks to 80% on portrait tablets: 50 px
			// becomes 40 px.
			freqText.setTextSize(0, (int)(freqText.getTextSize()*0.8f));
		}
		labelBg = ContextCompat.getDrawable(ctx, R.drawable.mm_frequencies_bg);

		stationLabel.setSelected(true);
		freqText.setSelected(true);
		nextFreqBtn = (ImageView)v.findViewById(R.id.nextFreqBtn);
		prevFreqBtn = (ImageView)v.findViewById(R.id.prevFreqBtn);
		stationListBtn = (ImageView)v.findViewById(R.id.stationListBtn);
		favBtn = (ImageView)v.findViewById(R.id.favStationBtn);
		audioSettingsBtn = (ImageView)v.findViewById(R.id.audioSettingsBtn);

		volMinusBtn = (ImageButton)v.findViewById(R.id.volume_minus);
		volPlusBtn = (ImageButton)v.findViewById(R.id.volume_plus);
		volMuteBtn = (ScalableImageButton)v.findViewById(R.id.volume_mute);
		volMuteBtn.setTag(R.drawable.btn_media_mute_off);
		volMinusBtn.setOnClickListener(this);
		volPlusBtn.setOnClickListener(this);
		volMuteBtn.setOnClickListener(this);

		volMinusBtn.setEnabled(enabled);
		volMuteBtn.setEnabled(enabled);
		volPlusBtn.setEnabled(enabled);

		stationBtn = (ImageView)v.findViewById(R.id.stationBtn);
		// The two edge spaces weigh 0.5 and each label weighs 1. With nLabel labels the strip
		// totals nLabel + 1, which puts label n's centre at n/(nLabel + 1) of the width. That
		// matches the value buildLabels writes into it.
		freqLblViewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .5f);
		lxSpace = new Space(ctx);
		lxSpace.setLayoutParams(freqLblViewParams);
		rxSpace = new Space(ctx);
		rxSpace.setLayoutParams(freqLblViewParams);
		freqLblViewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		freqLblViewList = new ArrayList<>(6);

		stationBtn.setOnClickListener(this);
		nextFreqBtn.setOnClickListener(this);
		prevFreqBtn.setOnClickListener(this);
		audioSettingsBtn.setOnClickListener(this);

		stationListBtn.setOnClickListener(buttonClickListener);
		favBtn.setOnClickListener(buttonClickListener);

		// The range must be loaded before setActive, which reads frequencies.enabled. The seek bar
		// listener is attached only after that first refresh.
		frequencies = radio.getFrequencyRange();
		setActive(enabled);
		freqSeekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * Reuses the scroll view but replaces its text view each time. The height follows the label
	 * background so the panel fills the label strip.
	 */
	private void createInfoText()
	{
		if (infoScroll==null)
		{
			infoScroll  = new ScrollView(mContext);
		}
		infoScroll.removeAllViews();
		infoText = new TextView(mContext);
		int orientation = LinearLayout.LayoutParams.MATCH_PARENT;
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(orientation, labelBg.getIntrinsicHeight());
		infoScroll.setLayoutParams(llp);
		infoScroll.addView(infoText);
		infoText.setGravity(Gravity.CENTER);
		// Repeats the marquee forever. Selecting the text is what lets the marquee run.
		infoText.setMarqueeRepeatLimit(-1);
		infoText.setSelected(true);
		infoText.setText(R.string.multimedia_radio_dab_info);
		infoText.setTextSize(mContext.getResources().getDimension(R.dimen.mm_radio_seekbar_freq_label_txt_size) / scale);
		// -1 is opaque white as an ARGB int.
		infoText.setTextColor(-1);
	}

	// FM -> AM -> DAB -> FM; other bands keep the current one
	private void cycleBand()
	{
		// Only radio.setBand is called; the band field is left unchanged here.
		RadioManager.Band nextCycleBand = band;
		switch (band)
		{
			case FM:
			{
				nextCycleBand = RadioManager.Band.AM;
			}
			break;

			case AM:
			{
				nextCycleBand = RadioManager.Band.DAB;
			}
			break;

			case DAB:
			{
				nextCycleBand = RadioManager.Band.FM;
			}
			break;

			default:
			{
			}
			break;
		}

		radio.setBand(nextCycleBand);
	}

	private void updateLabels()
	{
		// DAB has no frequency to show, and updateDabInfo fills its texts.
		if (band == RadioManager.Band.DAB)
		{
			return;
		}
		// the thumb goes to the frequency too, not only the text
		setFrequency(radio.getCurrentFrequency());
		setStationLabel(radio.getRdsStation());
	}

	/**
	 * AM example: min 531, step 9, max 1602 give freqRange 1071 and a maximum progress of 119. MW
	 * and LW keep the previous values, and DAB changes only the format.
	 */
	private void updateRange()
	{
		switch (band)
		{
			case FM:
			{
				freqUnit = "MHz";
				minFreq = frequencies.startFreq / 1000f;
				freqStep = frequencies.stepFreq / 1000f;
				// 107950 gives 107.95.
				float maxFreq = frequencies.endFreq / 1000f;
				valueFmt = "%.2f %s";
				freqRange = maxFreq - minFreq;
				freqSeekBar.setMax((int)(freqRange / freqStep));
			}
			break;

			case AM:
			{
				freqUnit = "kHz";
				minFreq = frequencies.minValue;
				freqStep = frequencies.valueStep;
				int maxFreq = frequencies.maxValue;
				valueFmt = "%.0f %s";
				freqRange = maxFreq - minFreq;
				freqSeekBar.setMax((int)(freqRange / freqStep));
			}
			break;

			case MW:
			{
			}
			break;

			case LW:
			{
			}
			break;

			case DAB:
			{
				valueFmt = "%.0f %s";
			}
			break;

		}

	}

	private void updateDabInfo()
	{
		// Falls back to "---" when the preset has no custom name and to a default string when it
		// has no genre.
		RadioStation station = RadioManager.getInstance(mContext).getCurrentPreset();
		if (station.customName == null)
		{
			stationLabel.setText("---");
		} else
		{
			stationLabel.setText(station.customName);
		}

		if (station.genre != null)
		{
			freqText.setText(station.genre);
		} else
		{
			freqText.setText(R.string.multimedia_radio_dab_news_entertainment);
		}

		freqText.setTextSize(textSize);

		// Clearing the strip first detaches a reused infoScroll, so adding it again does not find
		// it already attached to a parent.
		bandLabels.removeAllViews();
		if (infoText==null)
		{
			createInfoText();
		}
		else
		{
			infoText.setTextSize(mContext.getResources().getDimension(R.dimen.mm_radio_seekbar_freq_label_txt_size) / scale);
		}

		bandLabels.addView(infoScroll);
		if (station.imageUrl != null)
		{
			infoText.setText(station.imageUrl);
		} else
		{
			infoText.setText(R.string.multimedia_radio_dab_info);
		}

		// INVISIBLE, not GONE, keeps the bar's space in the layout.
		freqSeekBar.setVisibility(View.INVISIBLE);

		bandLabels.setBackgroundResource(R.drawable.background_round_corners);
	}

	private void refresh()
	{
		updateRange();
		int nLabel = 0; // number of frequency labels under the seek bar
		switch (band)
		{
			case FM:
			{
				nLabel = 6;
				stationBtn.setImageResource(R.drawable.btn_media_freq_fm_bg);
			}
			break;

			case AM:
			{
				nLabel = 5;
				stationBtn.setImageResource(R.drawable.btn_media_freq_am_bg);
			}
			break;

			case MW:
			{
				nLabel = 0;
			}
			break;

			case LW:
			{
				nLabel = 0;
			}
			break;

			case DAB:
			{
				nLabel = 0;
				stationBtn.setImageResource(R.drawable.btn_media_freq_dab_bg);
			}

		}
		// For FM and AM, updateLabels below writes the station label again from RDS.
		stationLabel.setText("---");

		switch (band)
		{
			case DAB:
			{
				// The DAB case is last, so it needs no break.
				updateDabInfo();
			}
			break;
			default:
			{
				freqText.setText("---");
				buildLabels(nLabel);
			}
		}
		updateLabels();

	}

	// OnClickListener interface
	@Override
	public void onClick(View v)
	{
		// Volume and audio buttons use this handler; the list and preset buttons use
		// buttonClickListener.
		if (v.equals(stationBtn))
		{
			cycleBand();
		}
		else if (v.equals(nextFreqBtn))
		{
			radio.seekUp();
		}
		else if (v.equals(prevFreqBtn))
		{
			radio.seekDown();
		}
		else if (v.equals(audioSettingsBtn))
		{
			BroadcastSender.openAudioSettings(mContext);
		}
		else if (v.equals(volMinusBtn))
		{
			Logger.logSilent("TAT", "Tap volume minus");
			radio.setVolume(false);
		}
		else if (v.equals(volPlusBtn))
		{
			radio.setVolume(true);
			Logger.logSilent("TAT", "Tap volume plus");
		}
		else if (v.equals(volMuteBtn))
		{
			Logger.logSilent("TAT", "Tap volume mute");
			radio.muteOn();
		}
	}

	// OnSeekBarChangeListener interface
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only a user drag updates the shown frequency. Calls to setProgress from setFrequency
		// pass false, and the radio is retuned only on release.
		if (fromUser)
		{
			applyProgress(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		trackingTouch = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		trackingTouch = false;
		// AM example: progress 10 tunes 531 + 10 × 9 = 621 kHz.
		radio.setFrequency(seekBar.getProgress() * freqStep + minFreq);
	}

	private int progressFor(double mhz)
	{
		// Rounds to the nearest step (88.05 is 10.999... steps above 87.5 in float). Frequencies
		// below minFreq give a negative value, which SeekBar clamps to 0.
		return Math.round((float)((mhz - minFreq) / freqStep));
	}

	/**
	 * The band comes from the radio, not the field. The seek bar's state comes from the range, and
	 * refresh runs before setControlsEnabled, so disabling clears what refresh just wrote.
	 */
	public void setActive(boolean enabled)
	{
		band = radio.getBand();
		freqSeekBar.setEnabled(frequencies.enabled);
		refresh();
		setControlsEnabled(enabled);
	}

	/**
	 * Enabling does not turn the seek bar back on; only setActive and reloadBand set that.
	 * Disabling resets the texts, progress and labels.
	 */
	public void setControlsEnabled(boolean enabled)
	{
		stationBtn.setEnabled(enabled);
		nextFreqBtn.setEnabled(enabled);
		prevFreqBtn.setEnabled(enabled);
		stationListBtn.setEnabled(enabled);
		favBtn.setEnabled(enabled);
		if (!enabled)
		{
			freqSeekBar.setEnabled(enabled);
		}
		audioSettingsBtn.setEnabled(enabled);
		if (!enabled)
		{
			freqText.setText("---");
			stationLabel.setText("---");
			freqSeekBar.setProgress(0);
			bandLabels.removeAllViews();
		}

		setVolumeEnabled(enabled);
	}

	/**
	 * Inverse of progressFor.
	 */
	private float progressToFrequency(int progress)
	{
		return minFreq + progress * freqStep;
	}

	public void setFrequency(double f)
	{
		// Skipped while dragging so radio updates do not pull the thumb away from the finger.
		if (!trackingTouch)
		{
			showFrequency((float)f);
			int newProgr = progressFor(f);
			freqSeekBar.setProgress(newProgr);
		}
	}

	private void setVolumeEnabled(boolean enabled)
	{
		volMinusBtn.setEnabled(enabled);
		volMuteBtn.setEnabled(enabled);
		volPlusBtn.setEnabled(enabled);
	}

	/**
	 * Unlike setActive, enables the seek bar whatever the range's enabled flag says.
	 */
	public void reloadBand()
	{
		frequencies = radio.getFrequencyRange();
		freqSeekBar.setEnabled(true);
		refresh();
	}

	private void buildLabels(int nLabel)
	{
		freqSeekBar.setVisibility(View.VISIBLE);
		freqText.setTextSize(freqTxtSize);
		// Spaces nLabel values evenly inside the range. AM with 5 labels gives a step of 178.5, so
		// the first label is floor(709.5) = 709.
		float step = freqRange / (nLabel + 1);
		// Redraws the frequency text from the current progress with the range updateRange just
		// set.
		applyProgress(freqSeekBar.getProgress());
		// Text views are created once, styled through a themed context, and reused across band
		// changes.
		if (freqLblViewList.size() < nLabel)
		{
			Context themedContext = new ContextThemeWrapper(mContext, R.style.mm_radio_seekbar_freq_label);

			TextView newTxt;
			for (int i = freqLblViewList.size(); i <= nLabel; i++)
			{
				newTxt = new TextView(themedContext, null, 0);
				newTxt.setLayoutParams(freqLblViewParams);
				newTxt.setGravity(Gravity.CENTER);
				freqLblViewList.add(newTxt);

			}
		}

		bandLabels.removeAllViews();
		// Without an enabled range, the strip shows only its background.
		if (frequencies.enabled)
		{
			for (int n = 0; n < nLabel + 2; n++)
			{
				if (n == 0)
				{
					bandLabels.addView(lxSpace);
				} else if (n == nLabel + 1)
				{
					bandLabels.addView(rxSpace);
				} else
				{
					TextView txt = freqLblViewList.get(n - 1);
					txt.setText(String.format("%.0f", Math.floor(minFreq + n * step)));
					bandLabels.addView(txt);
				}
			}
		}
		bandLabels.setBackground(labelBg);
	}

	public void setStationLabel(String text)
	{
		// In DAB the label shows the preset name, so RDS text is ignored.
		if (band != RadioManager.Band.DAB)
		{
			stationLabel.setText(text);
		}
	}

	public void setBand(RadioManager.Band band)
	{
		// Tells listeners that the help layout changed before the controls are rebuilt for the new
		// band.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ON_HELP_LAYOUT_CHANGED"));
		this.band = band;
		updateRange();
		refresh();
	}

	private void showFrequency(float freq)
	{
		if (band!= RadioManager.Band.DAB)
		{
			// A value under 1 is shown as "---".
			if (freq < 1L)
			{
				freqText.setText("---");
			} else
			{
				// Locale.US keeps a dot as the decimal separator: 107.95 gives "107.95 MHz".
				freqText.setText(String.format(Locale.US, valueFmt, freq, freqUnit));
			}
		}
	}

	/**
	 * Unlike updateDabInfo, writes the name and genre with no fallback and leaves the label strip
	 * and seek bar as they are. Only when there is image text is the info text resized.
	 */
	public void refreshDabText()
	{
		RadioStation station = RadioManager.getInstance(mContext).getCurrentPreset();
		if (band==RadioManager.Band.DAB)
		{
			stationLabel.setText(station.customName);
			freqText.setText(station.genre);

			if (infoText == null)
			{
				createInfoText();
			}
			if (station.imageUrl != null)
			{
				infoText.setTextSize(mContext.getResources().getDimension(R.dimen.mm_radio_seekbar_freq_label_txt_size) / scale);
				infoText.setText(station.imageUrl);
			}
			else
			{
				infoText.setText("");
			}


		}
	}

	private void applyProgress(int progr)
	{
		// Only FM and AM map progress to a shown frequency; the other bands ignore it.
		switch (band)
		{
			case FM:
			case AM:
				showFrequency(progressToFrequency(progr));
				break;
			default:
		}

	}
}
