/*
 * Removes a ride from the history list when its row is swiped left, and paints a red strip with a
 * white delete icon behind the row while it slides. The list, adapter, empty-state text and
 * RecyclerView all belong to the activity, and this callback changes them directly. onSwiped first
 * updates the list and the adapter's expanded-row index, then notifies the adapter and swaps
 * between the list and the empty text. Only after that does it ask the activity to delete the ride
 * through the repository. onChildDraw repaints the background on every frame of the swipe and then
 * lets the superclass move the row.
 */
package com.quasarix.location

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe left into a red background with a trash icon, and delete.
 */
class SwipeToDeleteRideCallback(private val activity: RideHistoryActivity, private val rides: MutableList<RideRepository.RideSummary>, private val adapter: RideHistoryActivity.RideAdapter, private val repo: RideRepository, private val tvEmpty: TextView, private val rv: RecyclerView) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * Red used for the strip revealed behind a row being swiped.
     */
    private val deleteColor = Color.parseColor("#e74c3c")
    /**
     * Loaded once per callback. The `!!` throws at construction if the platform drawable cannot be
     * found.
     */
    private val icon: Drawable = ContextCompat.getDrawable(activity, android.R.drawable.ic_menu_delete)!!.apply {
        setTint(Color.WHITE)
    }

    /**
     * The row cannot be dragged: SimpleCallback gets no drag directions and onMove refuses every
     * move.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    /**
     * The ride is captured before it is removed, because the activity needs it for deletion after
     * the list has changed.
     */
    override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {
        val pos = vh.bindingAdapterPosition
        // The holder may already be unbound or stale, so a position outside the current list is
        // ignored.
        if (pos == RecyclerView.NO_POSITION || pos < 0 || pos >= rides.size) return
        val ride = rides[pos]
        rides.removeAt(pos)
        // Keeps the expanded row on the same ride. For example, with expanded 5 and swiped 2,
        // expanded becomes 4. If the expanded row itself is swiped, nothing stays expanded.
        if (adapter.expandedPosition == pos) {
            adapter.expandedPosition = RecyclerView.NO_POSITION
        } else if (adapter.expandedPosition > pos) {
            adapter.expandedPosition--
        }
        // The adapter is notified only after the list and the expanded index agree, so rebinding
        // sees consistent state.
        adapter.notifyItemRemoved(pos)
        // Show the empty-state text once the list runs empty
        tvEmpty.visibility = if (rides.isEmpty()) View.VISIBLE else View.GONE
        // Hides the list whenever the empty text is shown, and shows it otherwise.
        rv.visibility = if (rides.isEmpty()) View.GONE else View.VISIBLE
        // Deletion is requested last, after the row has left the screen.
        activity.deleteRide(repo, ride)
    }

    /**
     * Called on every frame while the row is moving. dX is negative for a left swipe.
     */
    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val item = viewHolder.itemView
        // The strip runs from the row's right edge leftwards by the swiped distance. With dX =
        // -120, it covers the rightmost 120 px of the row.
        c.drawRect(item.right + dX, item.top.toFloat(), item.right.toFloat(), item.bottom.toFloat(), Paint().apply {
            color = deleteColor
        })

        // 16 dp converted to pixels for the current screen density.
        val margin = (16 * activity.resources.displayMetrics.density).toInt()
        // Centres the icon vertically within the row.
        val iconTop = item.top + (item.height - icon.intrinsicHeight) / 2
        // Places the icon's right edge one margin in from the row's right edge.
        icon.setBounds(item.right - margin - icon.intrinsicHeight, iconTop, item.right - margin, iconTop + icon.intrinsicHeight)
        icon.draw(c)

        // The superclass call translates the row itself, so the background must be drawn before
        // it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
