/*
 * Shows the first filter screen, a plain list of category labels in a RecyclerView. Each row
 * forwards its tap position to a single registered listener. The caller supplies the labels
 * through setData and the listener through setClickListener, and the item count stays 0 while no
 * labels are set.
 */
package nz.co.solrovik.vod.ui.catchupfilter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.List;

import nz.co.solrovik.skyconrad.R;

public class FiltersStep1RecyclerAdapter extends RecyclerView.Adapter<FiltersStep1RecyclerAdapter.FilterViewHolder> {
    private List<String> items;
    private ItemClickListener clickListener;

    /**
     * Set data for each filter
     * @param data List of strings (fields) for each filter
     */
    public void setData(List<String> data) {
        // Stores the list by reference and sends no notification. The activity attaches the
        // adapter afterwards, and that binds every row from this list.
        items = data;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filters_list_item, parent, false);
        FilterViewHolder viewHolder = new FilterViewHolder(view);
        viewHolder.title = view.findViewById(R.id.textViewFilterScreen);
        viewHolder.icon = view.findViewById(R.id.imageViewFilterScreen);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        // Bound positions are always below items.size(), so the modulo never changes them.
        String item = items.get(position % items.size());

        // A null or empty label skips setText, so the row keeps whatever text its view already
        // held.
        if ((item != null) && (item.length() > 0)) {
            holder.title.setText(item);
        }
    }

    /**
     * Gets number of filters
     *
     * @return The total number of filters.
     */
    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView icon;

        FilterViewHolder(View itemView) {
            super(itemView);
            // Hands this holder to the instrumentation callback as the row's click listener, so
            // taps on the row reach onClick.
            InstrumentationCallbacks.setOnClickListenerCalled(itemView, this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is the row's index in items, and the activity uses it as the filter
                // category index.
                clickListener.onClickFilterStep1Item(view, getAdapterPosition());
            }
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onClickFilterStep1Item(View view, int position);
    }
}
