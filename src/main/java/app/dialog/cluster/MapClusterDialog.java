/*
 * Shows a cancellable dialog listing the timeline events given to newInstance, which travel in the
 * fragment arguments as a parcelable list so they survive recreation. On attach it finds a host,
 * preferring the parent fragment over the activity, that provides the label provider used to
 * render rows and the click listener told of the chosen event. Picking a row reports it and then
 * dismisses; the close button only dismisses.
 */
package app.dialog.cluster;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.timeline.map.TimelineEvent;

import com.dorvera.businessup.R;

import java.util.ArrayList;
import java.util.List;

public class MapClusterDialog extends DialogFragment {

    public interface ClusterDialogHost {
        ItemClickListener getClickListener();
        LabelProvider getLabelProvider();
    }

    private ClusterDialogHost listener;

    /**
     * The points are copied into an ArrayList because putParcelableArrayList takes one, which also
     * requires TimelineEvent to be Parcelable.
     */
    public static MapClusterDialog newInstance(List<TimelineEvent> points) {
        MapClusterDialog fragment = new MapClusterDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("POINTS_ARG", new ArrayList<>(points));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment is checked first, so a dialog shown from a child fragment manager
        // reports to that fragment even when the activity also implements the host interface; with
        // neither, attaching fails with ClassCastException.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ClusterDialogHost)
            listener = (ClusterDialogHost) parentFragment;
        else if (context instanceof ClusterDialogHost)
            listener = (ClusterDialogHost) context;
        else
            throw new ClassCastException(
                    "Parent Fragment or Activity must implement OnMapPointClickClusterDialogGetListeners"
            );
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty list is the default when no arguments were set.
        List<TimelineEvent> items = new ArrayList<>(0);
        Bundle arguments = getArguments();
        if (arguments != null)
            items = arguments.getParcelableArrayList("POINTS_ARG");

        AlertDialog.Builder builder;
        if (getActivity() != null)
            builder = new AlertDialog.Builder(getActivity());
        else
            throw new IllegalStateException("Activity must not be null");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.items_dialog_box, null);

        builder.setView(view);
        ListView clusterItemsList = view.findViewById(R.id.clusterItemsList);
        ClusterItemAdapter adapter = new ClusterItemAdapter(
                getActivity(),
                R.layout.items_dialog_object,
                items,
                listener.getLabelProvider()
        );
        clusterItemsList.setAdapter(adapter);
        // Reads the event back through the adapter, passes it to the host's click listener, then
        // closes the dialog.
        clusterItemsList.setOnItemClickListener(
                (parent, view1, position, id) -> {
                    TimelineEvent item = (TimelineEvent) parent.getItemAtPosition(position);
                    listener.getClickListener().onPointSelected(item);
                    dismiss();
                }
        );
        builder.setCancelable(true);

        Button cancelButton = view.findViewById(R.id.closeButton);
        cancelButton.setOnClickListener(byItem -> dismiss());

        return builder.create();
    }

}
