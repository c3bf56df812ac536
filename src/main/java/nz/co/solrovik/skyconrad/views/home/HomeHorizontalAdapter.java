/*
 * Supplies events to a RecyclerView, building either full or mini event cells depending on the
 * type fixed at construction. Each bind hands the event at that position to swapOutData, which
 * reloads the reused cell.
 */
package nz.co.solrovik.skyconrad.views.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nz.co.solrovik.skyconrad.model.Event;

public class HomeHorizontalAdapter extends RecyclerView.Adapter<HomeHorizontalAdapter.ItemViewHolder> {

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private Context context;

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_MINI = 1;

    /**
     * Chosen once in the constructor, so every cell this adapter creates has the same type.
     */
    private int viewType;

    private ArrayList<Event> events;

    public HomeHorizontalAdapter(Context context, int viewType) {
        this.context = context;
        this.viewType = viewType;
    }

    public void setData(ArrayList<Event> events) {
        this.events = events;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType parameter is not consulted; only the field chooses between the full and
        // mini cell.
        if (this.viewType == TYPE_NORMAL) {
            return new ItemViewHolder(new HomeEventCellView(this.context));
        } else {
            return new ItemViewHolder(new MiniHomeEventCellView(this.context));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        ((HomeEventCellView) holder.itemView).swapOutData(this.events.get(position));
    }

    @Override
    public int getItemCount() {
        // Returns zero until setData has supplied a list, so an unfed adapter shows nothing.
        return this.events == null ? 0 : this.events.size();
    }
}
