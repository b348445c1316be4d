/*
 * Shows a list of bike name strings in a RecyclerView, inflating one bike_list_item row per entry
 * and reporting a tapped row's string through onBikeSelected. The row whose name equals
 * mostRecentVin gets its extra label shown.
 */
package com.quasarix.location

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BikeListAdapter(
    private val bikes: List<String>,
    private val mostRecentVin: String?,
    private val onBikeSelected: (String) -> Unit
) : RecyclerView.Adapter<BikeListAdapter.BikeViewHolder>() {

    inner class BikeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvBikeName: TextView = itemView.findViewById(R.id.tvBikeName)
        private val tvMostRecent: TextView = itemView.findViewById(R.id.tvMostRecent)

        fun bind(bikeName: String) {
            tvBikeName.text = bikeName
            // Visibility is set both ways because holders are recycled: a reused row that last
            // showed the marked name would otherwise keep its label. A null mostRecentVin never
            // matches, so no row is marked.
            tvMostRecent.visibility = if (bikeName == mostRecentVin) View.VISIBLE else View.GONE
            itemView.setOnClickListener { onBikeSelected(bikeName) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BikeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bike_list_item, parent, false)
        return BikeViewHolder(view)
    }

    override fun onBindViewHolder(holder: BikeViewHolder, position: Int) {
        holder.bind(bikes[position])
    }

    override fun getItemCount() = bikes.size
}
