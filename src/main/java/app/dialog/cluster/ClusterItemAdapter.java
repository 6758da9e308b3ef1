/*
 * Builds one list row per TimelineEvent for the cluster dialog, showing the event's icon resource
 * and a label taken from the supplied LabelProvider. Rows are recycled through a ViewHolder kept
 * in the view tag, so the child view lookups run only when a new row is inflated.
 */
package app.dialog.cluster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import app.timeline.map.TimelineEvent;

import com.dorvera.businessup.R;

import java.util.LinkedList;
import java.util.List;

public class ClusterItemAdapter extends ArrayAdapter<TimelineEvent> {

    public class ViewHolder {
        ImageView icon;
        TextView label;
    }

    private LabelProvider labelProvider;

    private Context context;
    private List<TimelineEvent> items;

    ClusterItemAdapter(Context context, int resource, List<TimelineEvent> objects, LabelProvider labelProvider) {
        super(context, resource, objects);
        this.context = context;
        // A separate copy made once at construction; getView reads events from this copy by
        // position.
        this.items = new LinkedList<>(objects);
        this.labelProvider = labelProvider;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // holder attached as the tag; otherwise the holder stored earlier is read back.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.items_dialog_object, null);

            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.iconImg);
            holder.label = convertView.findViewById(R.id.map_point_label);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon comes from the event itself and the text from the label provider, so each host
        // decides how its events are labelled.
        @DrawableRes int iconRes = items.get(position).eventInfo.iconResId;
        String label = labelProvider.getLabel(items.get(position));

        holder.icon.setImageResource(iconRes);
        holder.label.setText(label);

        return convertView;
    }
}
