/*
 * Shows the options of one filter category and marks the saved selection with a visible icon.
 * setData gives the adapter the category's options and the saved selection. Each bind sets the row
 * title, tints the icon, decides whether the icon shows and attaches a click handler. That handler
 * passes the row's FilterData, not its position, to the listener. Rows are inflated with the
 * context given to the constructor.
 */
package nz.co.solrovik.vod.ui.catchupfilter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.Collections;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.Utils;

public class FiltersStep2RecyclerAdapter extends RecyclerView.Adapter<FiltersStep2RecyclerAdapter.FilterViewHolder> {
    /**
     * Starts as an empty list, so getItemCount and binding work before setData is called.
     */
    private List<FilterData> items = Collections.emptyList();
    private FilterData selected;
    private Context context;

    public FiltersStep2RecyclerAdapter(Context c) {
        context = c;
    }

    /**
     * Sets data that is used to populate rows.
     * @param selectedFilter  Currently selected filter
     * @param data  List of filters in the filter category
     */
    public void setData(FilterData selectedFilter, List<FilterData> data) {
        selected = selectedFilter;
        // No notify call here; the activity sets this adapter on the list right afterwards, which
        // rebinds all rows.
        items = data;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.filters_list_item_step2, parent, false);
        return new FilterViewHolder(view);
    }

    /*
     * Called by RecyclerView to display the data at the specified position.
     */
    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        FilterData item = items.get(position % items.size());
        holder.title.setText(item.getFilterTitle());
        // The handler is attached again on every bind, so a recycled row view reports the item it
        // now shows rather than an earlier one.
        InstrumentationCallbacks.setOnClickListenerCalled(holder.itemView,view ->
                handleItemClick(item, view));
        Utils.colorDrawablewithTintColor(holder.itemView.getContext(), holder.icon.getDrawable());

        // A saved selection counts only when it belongs to this same category, and then the icon
        // shows only on the row with the matching step2 index. A saved (1, 3), for example, marks
        // only the "SPORT Channels" row. Otherwise the row at position 0, the "All" entry, gets
        // the icon.
        if (selected != null && selected.getStep1Index() == item.getStep1Index()) {
            // set true for second index
            if (selected.getStep1Index() == item.getStep1Index()
                    && selected.getStep2Index() == item.getStep2Index()) {
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
        } else { // no selection recorded, so set true the first index i.e. All
            if (position == 0) {
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
        }
    }

    private void handleItemClick(FilterData item, View v) {
        if (clickListener != null) {
            // The view argument is not used; the listener receives only the item.
            clickListener.onClickFilterStep2Item(item);
        }
    }

    /**
     * Gets the number of filters.
     *
     * @return The total number of filters.
     */
    @Override
    public int getItemCount() {
        // items is null only if setData was given null, and then the list shows no rows.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        FilterViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.textViewFilterScreen);
            icon = view.findViewById(R.id.imageViewFilterScreen);
        }
    }

    private ItemClickListener clickListener;

    void setClickListener(ItemClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onClickFilterStep2Item(FilterData item);
    }
}
