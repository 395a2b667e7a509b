/*
 * Turns ItemTouchHelper's callbacks one to one into ItemTouchListener calls. A drag move passes
 * both holders, the start of a drag passes the dragged holder, and the end of an interaction
 * passes the released one. Only vertical drag flags are returned and the swipe flags are 0, so
 * touch never reaches onSwiped.
 */
package com.dalmetix.wallet.widget.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Reorders a list by long-press drag, up and down; rows are not swiped away. What a move does to
 * the data is the listener's (the adapter's) job.
 */
public class AddAssetsItemTouchCallBack extends ItemTouchHelper.Callback {

    public interface ItemTouchListener {
        void onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);

        void onItemSwiped(int position);

        void onItemSelected(RecyclerView.ViewHolder viewHolder);

        void onItemClear(RecyclerView.ViewHolder viewHolder);
    }

    private final ItemTouchListener listener;

    public AddAssetsItemTouchCallBack(ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The first argument is the drag directions and the second the swipe directions; 0 turns
        // swiping off.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        listener.onItemMove(viewHolder, target);
        // Returning true tells ItemTouchHelper the move took place, so it goes on tracking the
        // holder at its new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // When a drag ends, this is called again with ACTION_STATE_IDLE and a null holder. Only
        // the start is forwarded; the end arrives through clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
            listener.onItemSelected(viewHolder);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        listener.onItemClear(viewHolder);
    }
}
