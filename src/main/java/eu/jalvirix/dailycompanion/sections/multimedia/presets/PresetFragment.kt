/*
 * Shows fifteen radio preset slots in three banks of five, labelled A1 to C5, and keeps them in
 * step with the radio. onCreateView builds the grid in code and fills presetLayouts in slot order
 * (0 to 14); onViewCreated sets the band title and starts a loader, and onPresetsLoaded binds its
 * results into those slots by index. Local radio broadcasts update the current band, set and
 * preset: set and preset changes run changeCurrentPreset after a 500 ms debounce, and band changes
 * clear the grid and restart the loader. Tapping a filled slot plays its station, while a long
 * press, or a tap on an empty slot, opens a confirm dialog whose OK result tunes the current
 * station into that slot. presetLayouts and mmCoreLogicWrapper are dereferenced with !!, so most
 * methods must run after onCreateView.
 */
package eu.jalvirix.dailycompanion.sections.multimedia.presets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialog.generic.GenericDialogFragment
import app.drive.data.RadioStation
import app.storage.TypefaceCache
import app.log.Logger
import com.dorvera.businessup.R
import eu.jalvirix.dailycompanion.activity.BaseActivity
import eu.jalvirix.dailycompanion.sections.PermissionFragment
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager as MMCoreLogicWrapper
import eu.jalvirix.dailycompanion.widget.PresetContainerLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PresetFragment : PermissionFragment(), GenericDialogFragment.ResultListener,
        LoaderManager.LoaderCallbacks<List<RadioStation>> {

    /**
     * Set from getInstance in onCreateView; it is still null during onCreate, so the ?. calls
     * there fall back to their defaults.
     */
    private var mmCoreLogicWrapper: MMCoreLogicWrapper? = null

    /**
     * Band whose presets are shown, from the arguments, saved state or a band broadcast, and
     * written back in onSaveInstanceState.
     */
    private var currentBand: MMCoreLogicWrapper.Band? = null
    /**
     * Indices read from the radio or from broadcasts; -1 is the fallback when the wrapper or the
     * broadcast value is missing.
     */
    private var currentSet = 0
    /**
     * changeCurrentPreset clears every highlight when this is -1 and stores a station only when it
     * is in 0..4.
     */
    private var currentPreset = 0

    private var radioText: String? = null
    /**
     * Holds exactly 15 layouts in both orientations, and list index equals slot index; the dialog
     * (indexOf), bindStation and onPresetsLoaded all rely on this.
     */
    private var presetLayouts: MutableList<PresetContainerLayout>? = null

    private var titleView: TextView? = null

    /**
     * Stops a second add dialog from opening; it is cleared by every dialog result path and after
     * savePresetAtSlot.
     */
    @Volatile
    private var addDialogShowing = false
    /**
     * Loader result, set to null by loadBand until the next delivery; while it is null,
     * changeCurrentPreset and storeStationInSlot leave the list alone.
     */
    private var presetStations: MutableList<RadioStation>? = null
    /**
     * Read once in onCreateView; changeCurrentPreset and savePresetAtSlot both use it with !!.
     */
    private var currentStation: RadioStation? = null

    private var broadcastManager: LocalBroadcastManager? = null

    /**
     * Radio connection state, set in onViewCreated and onVisibilityChanged, and fed to
     * setPresetsEnabled in onResume.
     */
    private var visible: Boolean = false
    /**
     * Starts true, so an early setPresetsEnabled(true) changes no view.
     */
    private var enabled = true
    /**
     * At most one debounced job; replacePresetsJob cancels the previous one.
     */
    private var presetsJob: Job? = null

    /**
     * Registered only between onStart and onStop; updates sent while stopped are missed, and
     * onResume re-reads the indices instead.
     */
    private val presetSelectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE" == intent.action) {
                val extras = intent.extras
                // Null extras make the when subject null and a missing property gives -1; neither
                // matches a branch, so the intent is ignored.
                when (extras?.getInt("MMCoreLogicWrapper.BROADCAST_FIELD_WHICH_RADIO_PROPERTY", -1)) {
                    4 -> {
                        currentPreset = extras.getInt("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", -1)
                        // Each update restarts the 500 ms job, so a burst of preset or set updates
                        // runs changeCurrentPreset once.
                        startPresetsJob()
                    }

                    3 -> {
                        currentSet = extras.getInt("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", -1)
                        startPresetsJob()
                    }

                    // A band change re-reads the indices, then reloadPresets clears the grid and
                    // restarts the loader for the new band.
                    2 -> {
                        currentBand = extras.getSerializable("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD") as MMCoreLogicWrapper.Band
                        mmCoreLogicWrapper!!.refreshCurrentPreset()
                        updateIndices()
                        reloadPresets()
                    }

                    19 ->
                        radioText = extras.getString("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD")

                    21 ->
                        hideProgress()
                }
            }
        }
    }

    override fun getBackgroundType() = BaseActivity.FrameType.COMPLETE

    /**
     * Throws if no presets loader exists yet; reloadPresets calls it just before restartLoader, so
     * any running load is dropped first.
     */
    private fun cancelLoading() {
        hideProgress()
        val l = loaderManager.getLoader<List<RadioStation>>(LOADER_PRESETS_ID)
        l!!.cancelLoad()
    }

    /**
     * Synchronized on the fragment, like onPresetsLoaded, so the list and the highlights are not
     * rebuilt while a delivery is being bound.
     */
    private fun changeCurrentPreset() {
        synchronized(this) {
            if (currentPreset == -1) {
                resetLayoutStates()
                return
            }

            if (presetStations != null) {
                resetLayoutStates()
                // DAB stations go through markEmptyStation, and other bands are checked against
                // the wrapper's frequency range; the pinned flag is read after this call.
                if (currentBand != MMCoreLogicWrapper.Band.DAB) {
                    MMCoreLogicWrapper.markPinnedStation(currentBand, currentStation!!, mmCoreLogicWrapper!!.getFrequencyRange())
                } else {
                    MMCoreLogicWrapper.markEmptyStation(currentStation!!)
                }
                val s = currentStation!!
                // A pinned station leaves every slot unhighlighted, because resetLayoutStates has
                // already run.
                if (s.pinned) {
                    return
                }
                if (currentPreset in 0..4) {
                    Logger.logSilent("CHANGE_CURRENT_PRESET", "$currentPreset - ${s.presetBank}")
                    // Stores the station in the slot given by its own presetPosition and
                    // presetBank, not by currentPreset, which only gates the call.
                    storeStationInSlot(s.presetPosition, s.presetBank, false)
                }
            }
        }
    }

    /**
     * Sent after the grid is cleared, after a load is bound and after a dialog save.
     */
    private fun sendHelpLayoutChanged() {
        LocalBroadcastManager.getInstance(activity!!)
                .sendBroadcast(Intent("ON_HELP_LAYOUT_CHANGED"))
    }

    /**
     * A fresh start reads the band from newArguments; a restore reads the band, set and preset
     * that onSaveInstanceState wrote.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val args = arguments!!
            currentBand = args.getSerializable(BAND_KEY) as MMCoreLogicWrapper.Band
            if (currentBand == null) {
                currentBand = MMCoreLogicWrapper.Band.FM
                currentPreset = mmCoreLogicWrapper?.getPresetPosition() ?: 0
            }
        } else {
            currentBand = savedInstanceState.getSerializable(BAND_KEY) as MMCoreLogicWrapper.Band
            currentSet = savedInstanceState.getInt("currentSet", 0)
            currentPreset = savedInstanceState.getInt("currentPreset", 0)
        }
    }

    /**
     * The set is refreshed only when a band is known, but the preset is always refreshed; with no
     * wrapper both become -1.
     */
    private fun updateIndices() {
        if (currentBand != null)
            currentSet = mmCoreLogicWrapper?.getPresetSet() ?: -1
        currentPreset = mmCoreLogicWrapper?.getPresetPosition() ?: -1
    }

    /**
     * Throws if the loader is missing or is not a PresetLoader.
     */
    private fun forceLoaderReload() {
        val loader = loaderManager.getLoader<List<RadioStation>>(LOADER_PRESETS_ID) as PresetLoader
        loader.cancelPresetRequest()
    }

    /**
     * Takes the band from the "band" key that loadBand writes, defaulting to FM when it is
     * missing.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<RadioStation>> {
        val band = args?.getSerializable("band") as? MMCoreLogicWrapper.Band
                ?: MMCoreLogicWrapper.Band.FM
        return PresetLoader(context, band)
    }

    /**
     * Clears the highlight and the favorite flag of each slot's rds, so at most one slot is marked
     * afterwards.
     */
    private fun resetLayoutStates() {
        presetLayouts!!.forEach { layout ->
            layout.setPresetSelected(false)
            if (layout.rds != null) {
                layout.rds?.isFavorite = false
            }
        }
    }

    /**
     * Weights add up to weightSum. In landscape, the title (1) plus the grid (6) plus the bottom
     * space (1) give 8. In portrait, the title (1.5) plus nine rows of 1 plus the space (1.5) give
     * 12.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val resources = context!!.resources
        val isLandscape = resources.getBoolean(R.bool.landscape)
        val density = resources.displayMetrics.density

        mmCoreLogicWrapper = MMCoreLogicWrapper.getInstance(context)
        currentStation = mmCoreLogicWrapper!!.getCurrentPreset()

        // Shared by the title and the bottom spacer
        val titleParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, if (isLandscape) 1f else 1.5f)
        titleView = TextView(context).also {
            it.layoutParams = titleParams
            it.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            it.typeface = TypefaceCache.getTypefaceByStyle(2)
            it.setTextColor(Color.WHITE)
            // getDimension returns pixels; dividing by density gives a dp figure, which the
            // textSize setter reads as sp.
            it.textSize = resources.getDimension(R.dimen.mm_radio_preset_title_txt_size) / density
            it.setPadding(0, 0, 0, if (isLandscape) 0 else 13)
        }

        return LinearLayout(context).apply {
            weightSum = if (isLandscape) 8f else 12f
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            val space = Space(this@PresetFragment.context).apply {
                layoutParams = titleParams
            }
            // Capacity 15 matches the fifteen slots each builder adds.
            presetLayouts =
                ArrayList(15)
            if (isLandscape) {
                buildLandscapeLayout(this, resources)
            } else
                buildPortraitLayout(this, resources)
            addView(space)
        }
    }

    /**
     * Shows progress again if the wrapper still has a preset request pending from before.
     */
    override fun onResume() {
        super.onResume()
        updateIndices()
        setPresetsEnabled(visible)
        if (mmCoreLogicWrapper!!.hasPendingPreset()) {
            showProgress()
        }
    }

    /**
     * Keys match those read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(BAND_KEY, currentBand)
        outState.putInt("currentSet", currentSet)
        outState.putInt("currentPreset", currentPreset)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        broadcastManager = LocalBroadcastManager.getInstance(activity!!)
        broadcastManager!!.registerReceiver(presetSelectedReceiver,
                IntentFilter("MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE"))
    }

    /**
     * Unregisters the receiver before the super call so that no broadcast reaches a stopped
     * fragment.
     */
    override fun onStop() {
        broadcastManager?.unregisterReceiver(presetSelectedReceiver)

        super.onStop()
    }

    /**
     * Every slot becomes empty and unselected; callers rebind afterwards.
     */
    private fun clearPresetLayouts() {
        presetLayouts!!.forEach { layout ->
            layout.setEmptyPreset()
            layout.setPresetSelected(false)
        }
        sendHelpLayoutChanged()
    }

    /**
     * Order matters: the grid is emptied and the old load cancelled before updateBandLabel
     * restarts the loader with reload = true.
     */
    private fun reloadPresets() {
        clearPresetLayouts()
        cancelLoading()
        updateBandLabel(currentBand!!, true)
    }

    /**
     * The first load uses initLoader (reload false), so a loader that already exists is reused
     * rather than restarted.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        visible = mmCoreLogicWrapper!!.mediaManager.isRadioConnected
        updateBandLabel(currentBand!!, false)
    }

    /**
     * Runs in the view lifecycle scope, so it is cancelled when the view is destroyed. For
     * example, updates 200 ms apart cancel the first job, and changeCurrentPreset runs once, 500
     * ms after the second update.
     */
    private fun startPresetsJob() {
        replacePresetsJob(viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            delay(500)
            withContext(Dispatchers.Main) {
                changeCurrentPreset()
            }
        })
    }

    private fun replacePresetsJob(job: Job) {
        presetsJob?.cancel()
        presetsJob = job
    }

    /**
     * Three columns, each weighted 30 of 100, sit in a row weighted 6. A new column starts every
     * five presets, and each preset takes 20 of that column's 100. For example, i = 7 goes to the
     * second column as bank 1, labelled "B3".
     */
    private fun buildLandscapeLayout(container: LinearLayout, res: Resources) {
        val columnsLinLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0,
                6f
            )
            gravity = Gravity.CENTER_HORIZONTAL
            weightSum = 100f
        }
        container.addView(columnsLinLayout)
        // Shadows the parameter and holds the current column.
        @Suppress("NAME_SHADOWING") var container: LinearLayout? = null

        val linearLayoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
            30f)
        val layParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 20f)
        val verticalMargin = res.getDimension(R.dimen.mm_radio_preset_vertical_margin).toInt()
        val horizontalMargin = res.getDimension(R.dimen.mm_radio_preset_side_margin).toInt()
        layParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)

        var currentLabel: String?

        for (i in 0 until 15) {
            if (i % 5 == 0) {
                container = LinearLayout(context).apply {
                    layoutParams = linearLayoutParams
                    orientation = LinearLayout.VERTICAL
                    weightSum = 100f
                    gravity = Gravity.CENTER
                }
                columnsLinLayout.addView(container)
            }
            val presetBank = i / 5
            currentLabel = when (presetBank) {
                1 -> "B"
                2 -> "C"
                else -> "A"
            }
            val layout = createPresetLayout(layParams)
            layout.setPresetPositionLabel(currentLabel + (i % 5 + 1))
            container!!.addView(layout)
            presetLayouts!!.add(layout)
        }
    }

    /**
     * Only touches the views when the state actually changes.
     */
    private fun setPresetsEnabled(presetsEnabled: Boolean) {
        if (enabled != presetsEnabled) {
            enabled = presetsEnabled
            presetLayouts!!.forEach { it.isEnabled = enabled }
        }
    }

    /**
     * Any band without its own label shows the FM label; the title is set before loadBand starts.
     */
    private fun updateBandLabel(band: MMCoreLogicWrapper.Band, reload: Boolean) {
        val labelText = when (band) {
            MMCoreLogicWrapper.Band.FM ->
                getString(R.string.multimedia_radio_presets_fm_label)

            MMCoreLogicWrapper.Band.AM ->
                getString(R.string.multimedia_radio_presets_am_label)

            MMCoreLogicWrapper.Band.DAB ->
                getString(R.string.multimedia_radio_presets_dab_label)

            else ->
                getString(R.string.multimedia_radio_presets_fm_label)
        }
        titleView!!.text = labelText
        loadBand(band, reload)
    }

    /**
     * The empty-slot tag of -1 is what lets a tap on a slot without a station open the add dialog.
     */
    private fun createPresetLayout(params: LinearLayout.LayoutParams): PresetContainerLayout {
        return PresetContainerLayout(context).apply {
            layoutParams = params
            setOnClickListener(clickListener)
            setOnLongClickListener(longClickListener)
            setTag(R.id.preset_empty_slot_id, -1)
        }
    }

    /**
     * Fills two cells per row. Each bank of five presets is followed by a spacer, except after C.
     * Cells: A1 to A5 at i 0 to 4, a spacer at i 5, B1 to B5 at i 6 to 10, a spacer at i 11, and
     * C1 to C5 at i 12 to 16. That is 17 cells, nine rows with the trailing space.
     */
    private fun buildPortraitLayout(container: LinearLayout, res: Resources) {
        val verticalMargin = res.getDimension(R.dimen.mm_radio_preset_vertical_margin).toInt()

        val linearLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            0, 1.0f).apply { setMargins(0, verticalMargin, 0, verticalMargin) }
        val horizontalMargin = res.getDimension(R.dimen.mm_radio_preset_side_margin).toInt()
        val layParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 45f)
        layParams.setMargins(horizontalMargin, 0, horizontalMargin, 0)

        var line: LinearLayout? = null
        var currentLabel: String?
        var presetCount = 0
        var presetIdx = 0
        var i = 0
        while (presetCount < 15) {
            if (i % 2 == 0) {
                line = LinearLayout(context).apply {
                    layoutParams = linearLayoutParams
                    orientation = LinearLayout.HORIZONTAL
                    weightSum = 100f
                    gravity = Gravity.CENTER
                }
                container.addView(line)
            }

            // Computed before presetCount is incremented, so B1 is reached with presetCount 5 and
            // gets bank 1.
            val presetBank = presetCount / 5

            currentLabel = when (presetBank) {
                1 -> "B"
                2 -> "C"
                else -> "A"
            }

            // After each bank of five presets a spacer takes the next cell
            if (presetIdx % 5 == 0 && presetIdx != 0) {
                val space = Space(context)
                space.layoutParams = layParams
                line!!.addView(space)
                // -1 becomes 0 after the increment below, so the next bank's labels start again at
                // 1.
                presetIdx = -1
            } else {
                presetCount++
                val layout = createPresetLayout(layParams)
                layout.setPresetPositionLabel(currentLabel + (presetIdx + 1))
                line!!.addView(layout)
                presetLayouts!!.add(layout)
            }
            presetIdx++
            i++
        }
        // C5 lands at i = 16, the first cell of a new row, so this space fills that row's second
        // cell.
        val space = Space(context)
        space.layoutParams = layParams
        line!!.addView(space)
    }

    /**
     * A slot tagged with a RadioStation plays it. Otherwise, only a slot still carrying the
     * empty-slot tag -1 opens the dialog.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (view.tag is RadioStation) {
                savePresetFromLayout(view as PresetContainerLayout)
            } else if (view.getTag(R.id.preset_empty_slot_id) == -1) {
                showAddPresetDialog(view)
            }
        }
    }

    /**
     * Opens the dialog on filled slots too, and consumes the event so no click follows.
     */
    private val longClickListener = object : View.OnLongClickListener {
        override fun onLongClick(view: View): Boolean {
            showAddPresetDialog(view)
            return true
        }
    }

    private fun selectPreset(layout: PresetContainerLayout) {
        resetLayoutStates()
        layout.setPresetSelected(true)
    }

    /**
     * initLoader keeps an existing loader and its data, while restartLoader discards it. Progress
     * is shown until onLoadFinished or cancelLoading hides it.
     */
    private fun loadBand(band: MMCoreLogicWrapper.Band, reload: Boolean) {
        presetStations = null
        val args = Bundle()
        args.putSerializable("band", band)
        showProgress()
        if (!reload) {
            loaderManager.initLoader(LOADER_PRESETS_ID, args, this)
        } else {
            loaderManager.restartLoader(LOADER_PRESETS_ID, args, this)
        }
    }

    /**
     * Cancels the loader's preset request, asks the wrapper to refresh the current preset and
     * hides progress.
     */
    override fun onSectionClosing() {
        forceLoaderReload()
        mmCoreLogicWrapper!!.refreshCurrentPreset()
        hideProgress()
    }

    /**
     * List position i is also slot i: each non-pinned station gets presetBank = i, so bindStation
     * targets layout i. A list of 12 leaves slots 12 to 14 empty.
     */
    private fun onPresetsLoaded(stations: MutableList<RadioStation>?) {
        synchronized(this) {
            Logger.logSilent("RADIO_PRESET", "onPresetsLoaded called!!!!!!")
            presetStations = stations
            clearPresetLayouts()

            var favorite: RadioStation? = null
            if (stations != null) {
                for (i in 0..14) {
                    val layout = presetLayouts!![i]
                    layout.tag = null
                    if (presetStations!!.size > i) {
                        val s = presetStations!![i]

                        if (!s.pinned) {
                            s.presetBank = i
                            // Checked before bindStation(s, false) clears isFavorite, so the first
                            // station flagged by the loader is still captured.
                            if (favorite == null && s.isFavorite) {
                                favorite = s
                            }
                            bindStation(s, false)
                        } else {
                            layout.setEmptyPreset()
                        }
                    } else {
                        layout.setEmptyPreset()
                    }
                }
            } else {
                presetLayouts!!.forEach { l ->
                    l.tag = null
                    l.setEmptyPreset()
                }
                favorite = null
            }
            // The favorite slot is highlighted only when its layout has an rds object.
            if (favorite != null) {
                val layout = presetLayouts!![favorite.presetBank]

                val l = layout.rds
                Logger.logSilent("CHANGE_CURRENT_PRESET", "${favorite.presetBank}")
                if (l != null) {
                    layout.setPresetSelected(true)
                    l.isFavorite = true
                }
            }
            sendHelpLayoutChanged()
        }
    }

    /**
     * Plays the station stored in the tapped slot's tag and highlights only that slot.
     */
    private fun savePresetFromLayout(layout: PresetContainerLayout) {
        mmCoreLogicWrapper!!.playStation(layout.tag as RadioStation)
        selectPreset(layout)
    }

    /**
     * Slot 0..14 splits into position slot % 5 + 1 and bank slot / 5, so slot 7 gives position 3,
     * bank 1. A copy of currentStation is passed to tuneToPreset.
     */
    private fun savePresetAtSlot(slot: Int) {
        showProgress()
        val station = RadioStation.copyOf(currentStation!!)
        val presPos = slot % 5 + 1
        val presBank = slot / 5
        if (mmCoreLogicWrapper!!.tuneToPreset(presPos, presBank, station)) {
            resetLayoutStates()
            // The whole slot index (7 in the example) is passed as presBank, so the list entry and
            // the layout at index 7 are the ones replaced.
            storeStationInSlot(presPos, slot, true)
        } else {
            // On failure, progress is hidden here.
            hideProgress()
        }
        addDialogShowing = false
    }

    /**
     * presetBank here holds a slot index from 0 to 14, and is used directly to pick the layout.
     */
    private fun bindStation(s: RadioStation, selected: Boolean) {
        val layout = presetLayouts!![s.presetBank]
        layout.setPreset(s)
        if (selected) {
            layout.setPresetSelected(true)
        } else {
            layout.setPresetSelected(false)
            s.isFavorite = false
        }
    }

    /**
     * Replaces the entry at presBank in place (PresetLoader always delivers 15 entries). The list
     * is left alone while presetStations is null, i.e. while the loader has not delivered yet.
     */
    private fun storeStationInSlot(presPos: Int, presBank: Int, copyFromCurrent: Boolean) {
        val s = mmCoreLogicWrapper!!.createPresetStation(presBank)
        if (copyFromCurrent) {
            s.presetPosition = presPos
            s.presetBank = presBank
        }
        // Bound as selected, so bindStation keeps this favorite flag instead of clearing it.
        s.isFavorite = true
        bindStation(s, true)
        val stations = presetStations ?: return
        stations.removeAt(presBank)
        stations.add(presBank, s)
    }

    /**
     * Acts only on a real change. Disconnecting disables the slots and drops the load;
     * reconnecting enables them and reloads the current band.
     */
    override fun onVisibilityChanged(connected: Boolean) {
        if (connected != visible) {
            visible = connected
            if (!connected) {
                setPresetsEnabled(false)
                cancelLoading()
            } else {
                setPresetsEnabled(true)
                reloadPresets()
            }
        }
    }

    /**
     * Request code 5 is the one showAddPresetDialog uses. Only result 801 with a slot saves; every
     * other outcome just clears the dialog guard. Returns true only for request code 5.
     */
    override fun onResultWithCode(dialog: DialogFragment, requestCode: Int, resultCode: Int,
                                  params: Bundle): Boolean {
        var result = false
        if (5 == requestCode) {
            if (resultCode == 801) {
                val position = params.getInt(PARAM_SLOT_POSITION, -1)
                if (position != -1) {
                    savePresetAtSlot(position)
                    sendHelpLayoutChanged()
                } else {
                    addDialogShowing = false
                }
            } else {
                addDialogShowing = false
            }
            result = true
        }
        return result
    }

    override fun onResult(dialog: DialogFragment, requestCode: Int, params: Bundle) {
        addDialogShowing = false
    }

    /**
     * Cast to MutableList because storeStationInSlot later replaces entries in place.
     */
    override fun onLoadFinished(loader: Loader<List<RadioStation>>, radioStations: List<RadioStation>) {
        onPresetsLoaded(radioStations as MutableList<RadioStation>)
        hideProgress()
    }

    override fun onReset() {}

    override fun onLoaderReset(loader: Loader<List<RadioStation>>) {}

    /**
     * The slot index comes from the view's position in presetLayouts; a view not in the list gives
     * -1, which onResultWithCode ignores.
     */
    private fun showAddPresetDialog(view: View) {
        if (!addDialogShowing) {
            addDialogShowing = true
            val params = Bundle()
            params.putInt(PARAM_SLOT_POSITION, presetLayouts!!.indexOf(view))
            val dialog = GenericDialogFragment.newInstance(ADD_PRESET_DIALOG_ID,
                5, 0, R.string.dialog_radio_preset_add_msg,
                R.string.label_cancel, R.string.label_ok, params)
            dialog.show(childFragmentManager, "ADD_PRESET_DIALOG")
        }
    }

    companion object {

        /**
         * Writes the key that onCreate reads on a fresh start.
         */
        fun newArguments(currentBand: MMCoreLogicWrapper.Band)= Bundle().apply {
            putSerializable(BAND_KEY, currentBand)
        }

        private const val ADD_PRESET_DIALOG_ID = -899
        private const val LOADER_PRESETS_ID = 1
        private const val BAND_KEY = "current_band"

        /**
         * Key shared by showAddPresetDialog and onResultWithCode to pass the slot through the
         * dialog.
         */
        private const val PARAM_SLOT_POSITION = "slot_post"
    }
}
