/*
 * Lets a row be swiped toward either side to select it through the ItemSelection listener.
 * Dragging is off and moves are refused. Swiping is disabled for every row while the listener
 * reports an active selection, and for each row that is already selected.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeSelectCallback extends ItemTouchHelper.SimpleCallback {
    private final ItemSelection listener;
    Drawable swipeBackground = new ColorDrawable(Color.RED);

    public SwipeSelectCallback(ItemSelection listener) {
        // No drag directions; swipes toward start or end.
        super(0, ItemTouchHelper.START | ItemTouchHelper.END);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // At NO_POSITION the holder has no valid position, so nothing is selected.
        if (viewHolder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
            listener.selectItem(viewHolder.getBindingAdapterPosition());
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // While a selection is active, no row can be swiped.
        return !listener.isSelectionActive();
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getBindingAdapterPosition();
        //selected items can not be moved or swiped
        if (position != RecyclerView.NO_POSITION && listener.isItemSelected(position)) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }
}
