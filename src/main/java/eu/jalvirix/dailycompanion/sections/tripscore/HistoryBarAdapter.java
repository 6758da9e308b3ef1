/*
 * Feeds a RecyclerView with one trip-history bar per TripSummary, each showing the eco score and
 * the trip's start date and time. The view type is chosen from the evaluated trip length and sets
 * the bar's fixed size. At bind time, LinearLayout weights split adjustedScore against 100 minus
 * it, which gives the bar's weighted size. Each bar container passes clicks to the one shared
 * listener and carries its TripSummary as a tag. SpacingDecoration adds the gaps between bars.
 */
package eu.jalvirix.dailycompanion.sections.tripscore;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.drive.data.TripSummary;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

public class HistoryBarAdapter extends RecyclerView.Adapter<HistoryBarAdapter.HistoryBarViewHolder>
{
    private TripSummary[] items;
    private View.OnClickListener clickListener;
    /**
     * Base pixel unit for the fixed bar size: type 1 uses twice this value and type 2 three times;
     * type 0 keeps the layout's own size.
     */
    private int barMinSize;
    private boolean horizontal;

    public HistoryBarAdapter(Context context, TripSummary[] items, View.OnClickListener clickListener, boolean horizontal)
    {
        // getDimension returns pixels as a float, and the cast drops the fraction.
        barMinSize = (int) context.getResources().getDimension(R.dimen.dse_history_bar_min_size);
        this.items = items;
        this.clickListener = clickListener;
        this.horizontal = horizontal;
    }

    @NonNull
    @Override
    public HistoryBarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());

        View v = li.inflate(R.layout.dse_history_item, parent, false);
        HistoryBarViewHolder holder = new HistoryBarViewHolder(v);
        // The listener is set once per holder, and it can tell which trip was clicked from the tag
        // set in onBindViewHolder.
        holder.scoreContainer.setOnClickListener(clickListener);

        // Type 0 keeps the params inflated from the layout; only types 1 and 2 replace them.
        if (viewType != 0)
            holder.scoreContainer.setLayoutParams(createLayoutParams(viewType));

        return holder;
    }

    private LinearLayout.LayoutParams createLayoutParams(int viewType)
    {
        // Example: with barMinSize 20 px, type 1 gives 40 px and type 2 gives 60 px.
        int size = barMinSize * (viewType + 1);

        // The fixed size goes to the width when horizontal and to the height otherwise; the other
        // side is 0 with weight 1, and onBindViewHolder overwrites that weight.
        if (horizontal)
            return new LinearLayout.LayoutParams(size, 0,1);
        else
            return new LinearLayout.LayoutParams(0, size, 1);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryBarViewHolder holder, int position)
    {
        TripSummary tripSummary = items[position];
        holder.scoreView.setText(tripSummary.ecoScoreText);
        holder.dateView.setText(BroadcastSender.formatDate(tripSummary.startTime, "dd MMM"));
        holder.timeView.setText(BroadcastSender.formatDate(tripSummary.startTime, "HH:mm"));
        ((LinearLayout.LayoutParams) holder.scoreContainer.getLayoutParams()).weight = tripSummary.adjustedScore;
        ((LinearLayout.LayoutParams) holder.spaceView.getLayoutParams()).weight = 100 - tripSummary.adjustedScore;

        // The weights set just above divide the row in proportion adjustedScore to 100 minus
        // adjustedScore (e.g. 70 gives 70:30). The casts require both views to sit in a
        // LinearLayout. Editing the params in place does not remeasure, so requestLayout is
        // needed.
        holder.scoreContainer.requestLayout();
        holder.scoreContainer.setTag(tripSummary);

        int ecoscore = tripSummary.ecoScore;

        // Three bands are encoded in the selected and activated states: below 34 neither is set,
        // 34 to 65 sets selected only, and 66 or more sets activated only (e.g. 50 gives
        // selected).
        if (ecoscore < 34)
        {
            holder.scoreContainer.setSelected(false);
            holder.scoreContainer.setActivated(false);
        }
        else if (ecoscore < 66)
        {
            holder.scoreContainer.setSelected(true);
            holder.scoreContainer.setActivated(false);
        }
        else
        {
            holder.scoreContainer.setSelected(false);
            holder.scoreContainer.setActivated(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null array counts as empty, so no bind or type lookup runs.
        return items != null ? items.length : 0;
    }

    @Override
    public int getItemViewType(int position) {
        int seconds = items[position].evaluatedSeconds;

        // Example: 1200 s gives type 0, 3600 s gives type 1, and 7202 s gives type 2.
        if (seconds < 1201) // <= 20 min
            return 0;
        else if (seconds <= 7201) //> 20 min && <= 2 hours
            return 1;
        else                //>2 hours
            return 2;
    }

    /**
     * This replaces the array reference and rebinds every row.
     */
    public void setItems(TripSummary[] items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    public TripSummary[] getItems()
    {
        // Returns the adapter's own array, so changes to it show on the next bind.
        return items;
    }

    static class HistoryBarViewHolder extends RecyclerView.ViewHolder
    {
        TextView dateView;
        TextView timeView;
        View spaceView;
        View scoreContainer;
        TextView scoreView;

        HistoryBarViewHolder(View itemView)
        {
            super(itemView);

            dateView = itemView.findViewById(R.id.dateTv);
            timeView = itemView.findViewById(R.id.timeTv);
            spaceView = itemView.findViewById(R.id.spaceContainer);
            scoreContainer = itemView.findViewById(R.id.scoreContainer);
            // The score text is looked up inside the score container rather than the whole row.
            scoreView = scoreContainer.findViewById(R.id.scoreTv);
        }
    }

    public static class SpacingDecoration extends RecyclerView.ItemDecoration
    {
        private int spacing;
        private boolean vertical;

        public SpacingDecoration(int spacing, boolean vertical)
        {
            this.spacing = spacing;
            this.vertical = vertical;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
        {
            // Every item gets right and bottom spacing, so adjacent items are separated by one
            // spacing width.
            outRect.right = spacing;
            outRect.bottom = spacing;

            if (vertical)
            {
                outRect.top = spacing;

                // Add left margin only for the first item to avoid double space between items
                if(parent.getChildAdapterPosition(view) == 0)
                    outRect.left = spacing;
            }
            else
            {
                // In this orientation every item gets left spacing, and only the first item also
                // gets top spacing.
                outRect.left = spacing;

                if(parent.getChildAdapterPosition(view) == 0)
                    outRect.top = spacing;
            }
        }
    }
}
