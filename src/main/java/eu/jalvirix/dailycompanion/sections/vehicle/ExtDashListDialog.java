/*
 * Shows a single-choice list of score kinds so the user can pick what fills one dashboard slot,
 * and reports the choice back to whoever hosts the dashboard. showExtDashList puts the page,
 * container and position indexes into the fragment arguments, and onCreateView reads them back.
 * onCreateView then builds the list: it takes every kind whose name lacks "DSE", keeps only those
 * named in the "signals" array of the CCANSignals.json asset (or all of them if that array can't
 * be had), and sorts them by localized label. Tapping an item records its position and enables OK,
 * and OK hands the item's id and the three indexes to the listener. A dismissal without OK calls
 * onDismissed instead, and the chosen position survives recreation through the saved-state key
 * "selected".
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialog.generic.BaseDialogFragment;
import app.drive.data.DseConstants;
import app.drive.data.DseConstants.ScoreKind;
import app.log.Logger;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtDashListDialog extends BaseDialogFragment implements View.OnClickListener
{
    public static final String TAG = ExtDashListDialog.class.getName();

    /**
     * Copied from the arguments in onCreateView and passed back unchanged in onSignalSelected, so
     * the host knows which slot the choice is for.
     */
    private int pageIndex, containerIndex, positionIndex;
    /**
     * -1 means nothing is chosen: OK stays disabled and onClick reports nothing.
     */
    private int selectedPosition;
    private SignalListAdapter signalAdapter;
    private ExtDashListListener listener;
    private View okButton;
    /**
     * Set only when OK delivers a selection, so onDismiss does not also report onDismissed for it.
     */
    private boolean confirmed;
    
    public static interface ExtDashListListener
    {
        void onDismissed();
        void onSignalSelected(int propertyId, int pageIndex, int containerIndex, int positionIndex);
    }
    
    private static class SignalListAdapter
    extends ArrayAdapter<String>
    {
        private Context context;
        private List<DseConstants.ScoreKind> signals;
        private int selectedIndex;
        
        public SignalListAdapter(Context ctx, int resId, List<DseConstants.ScoreKind> objects, int selection)
        {
            // The super constructor gets no items, so ArrayAdapter's own storage stays empty;
            // getCount and getView read the signals list instead.
            super(ctx, resId);

            context = ctx;
            signals = objects;
            selectedIndex = selection;
        }

        @Override
        public int getCount()
        {
            return signals != null ? signals.size() : 0;
        }
        
        @Override
        public long getItemId(int position)
        {
            // The kind's value is the item id, which onClick casts to int and delivers as the
            // propertyId.
            return signals.get(position).value;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when the list offers one and inflates a new one only when
            // there is none.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.dialog_list_item, parent, false);
            
            CheckedTextView textView = (CheckedTextView)convertView;
            ScoreKind kind = signals.get(position);
            String stringKey = kind.getLabelKey();
            textView.setText(context.getString( DseConstants.getStringResId(context, stringKey)));
            // selectedIndex is set only in the constructor, so this checkmark reflects the
            // position restored at creation; later taps are shown through the ListView's
            // single-choice mode.
            textView.setChecked((position == selectedIndex));
            
            return textView;
        }
    };
    
    /**
     * Orders kinds by their localized label, ignoring case; a sort compares the same kind many
     * times, so each label is resolved once and cached.
     */
    private class LocalizedNameComparator
    implements Comparator<DseConstants.ScoreKind>
    {
        private Context context;

        // Localized names are cached per kind
        private HashMap<DseConstants.ScoreKind, String> nameCache = new HashMap<DseConstants.ScoreKind, String>();
    
        public LocalizedNameComparator(Context ctx) {
            context = ctx;
        }

        @Override
        public int compare(ScoreKind lhs, ScoreKind rhs)
        {
            String lName, rName;
            
            if (nameCache.containsKey(lhs))
                lName = nameCache.get(lhs);
            else {
                lName = context.getString( DseConstants.getStringResId(context, lhs.getLabelKey())); 
                nameCache.put(lhs, lName);
            }

            if (nameCache.containsKey(rhs))
                rName = nameCache.get(rhs);
            else {
                rName = context.getString( DseConstants.getStringResId(context, rhs.getLabelKey())); 
                nameCache.put(rhs, rName);
            }

            // For example "abc" against "ABD" is negative, so "abc" sorts first no matter the
            // letter case.
            int compare = lName.compareToIgnoreCase(rName);

            return compare;
        }

    };
    
    private List<DseConstants.ScoreKind> buildSignalList()
    {
        JSONArray signalArray = loadCcanSignals();
        // The size is only an initial capacity; the list grows past it if more kinds match.
        List<DseConstants.ScoreKind> allScorekinds = new ArrayList<ScoreKind>(DseConstants.ScoreKind.ALL_KINDS.length - 3);
                
        for (ScoreKind kind : DseConstants.ScoreKind.ALL_KINDS) {
            
            // Kinds whose enum name contains "DSE" are never offered, whatever the asset lists.
            if (kind.name().contains("DSE"))
                continue;
            
            if (null != signalArray) {
                for (int i = 0; i < signalArray.length(); i++) {
                    // Linear search over the asset entries; the inner break stops at the first
                    // match, so a kind listed twice is still added once.
                    if (kind.getPropertyName().equals(signalArray.optString(i))) {
                        allScorekinds.add(kind);
                        break;
                    }
                }
            } else
                allScorekinds.add(kind);
        }

        Collections.sort(allScorekinds, new LocalizedNameComparator(getActivity()));

        return allScorekinds;
    }
    
    /**
     * Yields null when the asset read throws IOException or when the JSON has no "signals" array;
     * buildSignalList then keeps all kinds.
     */
    private JSONArray loadCcanSignals()
    {
        JSONArray  ccanSigs = null;

        try {
            JSONObject ccanJson = BroadcastSender.readAssetJson("CCANSignals.json", getActivity());

            ccanSigs = ccanJson.optJSONArray("signals");
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return ccanSigs;
    }
    
    /**
     * The fragment in the activity's main container is preferred; the activity is used only when
     * that fragment doesn't implement the listener.
     */
    private void findListener()
    {
        Fragment mainFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        
        if (mainFragment instanceof ExtDashListListener)
            listener = (ExtDashListListener)mainFragment;
        if ((listener == null) && (getActivity() instanceof ExtDashListListener))
            listener = (ExtDashListListener)getActivity();
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        
        // A selection goes out only when there is a listener, OK (btn2) was pressed and an item is
        // chosen; any other click just logs, and every path dismisses.
        if ((listener != null) && (id == R.id.btn2) && (selectedPosition != -1)) {

            confirmed = true;
            listener.onSignalSelected((int)signalAdapter.getItemId(selectedPosition), pageIndex, containerIndex, positionIndex);
        } else
            Logger.logInfo(TAG, "No " + TAG + " listener set");
        
        dismiss();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Starts from -1 so that a fresh dialog has no selection, then takes the saved position if
        // one exists.
        selectedPosition = -1;
        if (savedInstanceState != null)
            selectedPosition = savedInstanceState.getInt("selected", -1);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // Bundle.getInt gives 0 for a missing key, so arguments not set by showExtDashList address
        // page 0, container 0, position 0.
        positionIndex = args.getInt("position");
        containerIndex = args.getInt("container");
        pageIndex = args.getInt("page");

        View v = inflater.inflate(R.layout.dialog_list_layout, container, false);
        
        // Buttons
        View btn = v.findViewById(R.id.btn1);
        btn.setOnClickListener(this);
        okButton = v.findViewById(R.id.btn2);
        okButton.setOnClickListener(this);
        TextView tv = (TextView)okButton;
        tv.setText(R.string.label_ok);
        
        // List
        ListView list = (ListView)v.findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Passing selectedPosition lets a restored choice appear checked.
        signalAdapter = new SignalListAdapter(getActivity(), R.layout.dialog_list_item, buildSignalList(), selectedPosition);
        list.setAdapter(signalAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Taps are ignored while no listener is found or when the kind's value is 0,
                    // so such a kind can never be chosen.
                    if ((listener != null) && (id != 0)) {
                        selectedPosition = position;
                        okButton.setEnabled(true);
                    }
                }
            });
        
        findListener();
        
        // After recreation with a saved choice the OK button stays enabled, since the choice is
        // still valid.
        if (selectedPosition == -1)
            okButton.setEnabled(false);
        
        return v;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Runs for any dismissal; confirmed separates the OK path from cancel, back or an outside
        // tap.
        if ((listener != null) && !confirmed)
            listener.onDismissed();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("selected", selectedPosition);
    }
    
    /**
     * Shown under the tag "EXT_DASH_LIST"; the indexes travel in the arguments so they survive
     * recreation.
     */
    public static void showExtDashList(FragmentManager fm, int page, int container, int position)
    {        
        ExtDashListDialog dialog = new ExtDashListDialog();
        Bundle args = new Bundle();
        
        args.putInt("page", page);
        args.putInt("container", container);
        args.putInt("position", position);
        dialog.setArguments(args);
        
        dialog.show(fm, "EXT_DASH_LIST");
    }
}
