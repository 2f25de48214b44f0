package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brarilor.mobile.splitcheck.ui.DishesFragment;
import com.mikepenz.iconics.view.IconicsButton;

import java.util.Map;

/**
 * A click listener for one dish-form row that carries the views and values that row needs, so each
 * click reaches the shared static handler with that row's state. All fields are final and set once
 * by the constructor.
 */
final public class ViewClickForwarder implements View.OnClickListener {
    public final DishesFragment owner;
    public final ScrollView scrollView;
    public final EditText nameField;
    public final EditText amountField;
    public final ToggleButton toggle;
    public final Map lookup;
    public final Long userId;
    public final GradientDrawable background;
    public final int colorRes;
    public final IconicsButton actionButton;
    public final TextView labelView;

    public ViewClickForwarder(DishesFragment owner, ScrollView scrollView, EditText nameField,
                              EditText amountField, ToggleButton toggle, Map lookup, Long userId,
                              GradientDrawable background, int colorRes, IconicsButton actionButton,
                              TextView labelView) {
        this.owner = owner;
        this.scrollView = scrollView;
        this.nameField = nameField;
        this.amountField = amountField;
        this.toggle = toggle;
        this.lookup = lookup;
        this.userId = userId;
        this.background = background;
        this.colorRes = colorRes;
        this.actionButton = actionButton;
        this.labelView = labelView;
    }

    @Override
    public final void onClick(View v) {
        // Passes every stored field in constructor order plus the clicked view; the argument order
        // must match DishesFragment.onRowClick.
        DishesFragment.onRowClick(owner, scrollView, nameField, amountField, toggle, lookup,
                userId, background, colorRes, actionButton, labelView, v);
    }
}
