/*
 * Holder that exposes the inflated row view for item binding.
 */
package nz.co.solrovik.skygoepgshared.ui.collapsiblelist

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EventItemViewHolder(val view: View) : RecyclerView.ViewHolder(view)
