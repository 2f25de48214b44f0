/*
 * Shows a list of Dish rows, each with a name and a price rounded to two places. Only the row at
 * position 1 exposes an action icon, and its clicks go to the subclass's onItemAction. splitPrice
 * treats positions 0, 1 and 2 as a total and its two parts: it writes the two parts and refreshes
 * only those two rows. addDish, addDishes and clearDishes change the backing list without
 * notifying the RecyclerView, so the list refreshes only when the caller notifies it.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.mikepenz.iconics.view.IconicsTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class DishAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list for the rows; an index in this list is the adapter position.
     */
    private List<Dish> dishes = new ArrayList<>();

    public void addDish(Dish dish) {
        dishes.add(dish);
    }

    public void addDishes(List<Dish> dishes) {
        this.dishes.addAll(dishes);
    }

    public void clearDishes() {
        this.dishes.clear();
    }

    @Override
    public int getItemCount() { return dishes.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DishHolder) {
            bindDish((DishHolder) holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_dish, viewGroup, false);
        return new DishHolder(view);
    }

    private void bindDish(DishHolder holder) {

        // Each dish is looked up through the holder's current binding position, not the position
        // argument passed to onBindViewHolder.
        holder.nameView.setText(dishes.get(holder.getBindingAdapterPosition()).getName());
        if (dishes.get(holder.getBindingAdapterPosition()).getPrice() != null) {
            // HALF_EVEN rounding to two places shows 2.345 as 2.34 and 2.355 as 2.36. A null price
            // shows as empty text.
            holder.priceView.setText(String.valueOf(dishes.get(holder.getBindingAdapterPosition()).getPrice().setScale(2, BigDecimal.ROUND_HALF_EVEN)));
        } else {
            holder.priceView.setText("");
        }

        // Only the second row gets a visible, clickable action. Other rows use INVISIBLE rather
        // than GONE, so they keep the icon's space and stay aligned.
        if (holder.getBindingAdapterPosition() == 1) {
            holder.actionView.setVisibility(View.VISIBLE);
            holder.actionView.setOnClickListener(this::onItemActionClicked);
        } else {
            holder.actionView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Requires at least three dishes and a non-null price on dish 0. Dish 1 gets the given price
     * and dish 2 the remainder, so a total of 10.00 split at 3.50 leaves 6.50.
     */
    public void splitPrice(BigDecimal price) {
        dishes.get(1).setPrice(price);
        dishes.get(2).setPrice(dishes.get(0).getPrice().subtract(price));
        notifyItemChanged(1);
        notifyItemChanged(2);
    }

    private static class DishHolder extends RecyclerView.ViewHolder {

        LinearLayout container;
        TextView nameView;
        TextView priceView;
        IconicsTextView actionView;

        DishHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_dish);
            nameView = itemView.findViewById(R.id.item_dish_name_text);
            priceView = itemView.findViewById(R.id.item_dish_price_text);
            actionView = itemView.findViewById(R.id.item_dish_action);
        }
    }

    /**
     * Adapts the View click listener signature to the no-argument abstract callback.
     */
    private void onItemActionClicked(View view) {
        onItemAction();
    }

    public abstract void onItemAction();

}
