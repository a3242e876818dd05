/*
 * Drives RecyclerView touch gestures through ItemTouchHelper: vertical moves and horizontal swipes
 * are reported to a SwipeDragListener by adapter position. While a row is swiped, a colored
 * background with a white delete icon is painted in the strip the row has uncovered. Long-press
 * dragging is off, so a drag starts only when code calls the helper's startDrag. The listener
 * applies the data changes, and this class only forwards positions and paints.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeAndDragHelper extends ItemTouchHelper.Callback {

    private Drawable icon;
    private Drawable background;
    private String tag = "SwipeAndDragHelper";
    private SwipeDragListener callback;
    private DebugLogger logger;
    private Context context;
    /**
     * Last action state seen by onChildDraw, public so other code can read it; starts at 0, the
     * idle state.
     */
    public int actionState = 0;

    /**
     * Context is assigned before the logger so showToast still has a context if DebugLogger fails.
     * The icon is tinted white once here with SRC_ATOP, so every draw reuses it.
     */
    public SwipeAndDragHelper(SwipeDragListener callback, Context applicationContext) {
        try {
            context = applicationContext;
            logger = new DebugLogger(applicationContext);
        } catch (Exception ex) {
            showToast("Error al crear debug." + ex.getMessage());
        }

        try {
            this.callback = callback;
            background = new ColorDrawable(context.getResources().getColor(R.color.colorArrastrarEliminar));
            icon = ContextCompat.getDrawable(context, R.mipmap.icono_eliminar);
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ex) {
            logger.logError(tag, "SwipeAndDragHelper", ex);
        }
    }

    private void showToast(String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception exep) {

        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        try {
            // Forwards source and target adapter positions; returning true tells ItemTouchHelper
            // the move was accepted, even if the listener threw.
            callback.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        } catch (Exception ex) {
            logger.logError(tag, "onMove", ex);
        }

        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        try {
            callback.onItemSwiped(viewHolder.getAdapterPosition());
        } catch (Exception ex) {
            logger.logError(tag, "onSwiped", ex);
        }
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Up and down are allowed for drags, left and right for swipes.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        try {
            this.actionState = actionState;
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                // Nothing is painted at dX 0, when the row sits in place.
                if (dX != 0) {
                    if (dX < 0) {
                        // Left swipe: dX is negative, so the background spans from right + dX to
                        // the right edge, the strip the row has uncovered.
                        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        background.draw(c);

                        // The icon is 60% of the row height with equal spare space around it: a
                        // 100 px row gives a 60 px icon and 40 px spare, so 20 px above, below and
                        // from the right edge.
                        int iconHeight = (int) ((itemView.getBottom() - itemView.getTop()) * 0.6);
                        int iconMargin = (itemView.getBottom() - itemView.getTop()) - iconHeight;
                        icon.setBounds(itemView.getRight() - iconMargin / 2 - iconHeight, itemView.getTop() + iconMargin / 2, itemView.getRight() - iconMargin / 2, itemView.getTop() + iconMargin / 2 + iconHeight);
                        icon.draw(c);
                    } else {
                        // Right swipe mirrors this, measured from the left edge with a positive
                        // dX.
                        background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX, itemView.getBottom());
                        background.draw(c);

                        int iconHeight = (int) ((itemView.getBottom() - itemView.getTop()) * 0.6);
                        int iconMargin = (itemView.getBottom() - itemView.getTop()) - iconHeight;
                        icon.setBounds(itemView.getLeft() + iconMargin / 2, itemView.getTop() + iconMargin / 2, itemView.getLeft() + iconMargin / 2 + iconHeight, itemView.getTop() + iconMargin / 2 + iconHeight);
                        icon.draw(c);
                    }
                }
            }
        } catch (Exception ex) {
            logger.logError(tag, "onChildDraw", ex);
        }
        // super applies the row's translation by dX and dY, and it runs even if painting failed.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // super resets the row's view state first, then the listener is told the gesture ended.
        super.clearView(recyclerView, viewHolder);
        try {
            callback.onItemCleared(recyclerView, viewHolder);
        } catch (Exception ex) {
            logger.logError(tag, "clearView", ex);
        }
    }

    public interface SwipeDragListener {
        public void onItemMoved(int fromIndex, int targetIndex);

        public void onItemSwiped(int index);

        public void onItemCleared(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder);
    }
}
