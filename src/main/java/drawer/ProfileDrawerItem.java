package drawer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.R;

import java.util.List;

import drawer.holder.ColorHolder;
import drawer.holder.ImageHolder;
import drawer.holder.StringHolder;
import drawer.style.StyleProvider;
import drawer.style.StyleUtils;
import drawer.util.ColorUtils;
import drawer.util.IconUtils;
import drawer.util.TextUtils;
import drawer.api.ProfileItem;

/**
 * This drawerItem represents a simple drawerItem which is used to display a profile
 */
public class ProfileDrawerItem extends AbstractProfileDrawerItem<ProfileDrawerItem, ProfileDrawerItem.ProfileViewHolder> implements ProfileItem<ProfileDrawerItem> {

    protected ImageHolder icon;
    protected StringHolder name;
    protected StringHolder description;
    protected ColorHolder selectedColor;
    protected ColorHolder primaryTextColor;
    protected ColorHolder selectedTextColor;
    protected ColorHolder hintTextColor;
    protected boolean nameShown = false;
    /**
     * Cache for the text ColorStateList, keyed by the sum of the two colors it was built from.
     */
    protected Pair<Integer, ColorStateList> colorStateList;
    protected Typeface typeface = null;

    @Override
    public void bindView(ProfileViewHolder viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);

        //get the context
        Context ctx = viewHolder.itemView.getContext();

        //set the id for this view
        viewHolder.itemView.setId(hashCode());

        //set the selectable
        viewHolder.itemView.setEnabled(isEnabled());

        //set the selected state for this drawerItem
        viewHolder.itemView.setSelected(c());

        //get the correct color for the background
        int selectedColor = resolveSelectedColor(ctx);
        //get the correct color for the text
        int color = resolvePrimaryTextColor(ctx);
        //get the correct color for the selected text
        int selectedTextColor = resolveSelectedTextColor(ctx);


        //define the background
        StyleUtils.applyBackground(ctx, viewHolder.root, selectedColor, w());

        //show the name if wanted
        if (nameShown) {
            viewHolder.name.setVisibility(View.VISIBLE);
            TextUtils.setText(getName(), viewHolder.name);
        } else {
            // GONE rather than INVISIBLE, so the hidden name takes no room in the layout.
            viewHolder.name.setVisibility(View.GONE);
        }

        //set the description
        if (!nameShown && getDescription() == null && getName() != null) {
            //if the name is hidden and no description is set, show the name instead
            TextUtils.setText(getName(), viewHolder.description);
        } else {
            // Reached when the name is shown, a description exists, or there is no name at all.
            TextUtils.setText(getDescription(), viewHolder.description);
        }

        //the typeface and the text color
        if (getTypeface() != null) {
            // The typeface is set only when one is given; otherwise a reused row keeps the
            // typeface it last had.
            viewHolder.name.setTypeface(getTypeface());
            viewHolder.description.setTypeface(getTypeface());
        }
        if (nameShown) {
            // The name's color is updated only while the name is shown. The description always
            // gets the same state list.
            viewHolder.name.setTextColor(getCachedColorStateList(color, selectedTextColor));
        }
        viewHolder.description.setTextColor(getCachedColorStateList(color, selectedTextColor));

        //bind the icon
        StyleProvider.getInstance().applyIconStyle(viewHolder.icon);
        // The icon style is applied before the profile icon is bound, with the PROFILE_DRAWER_ITEM
        // key passed by name.
        IconUtils.applyProfileIcon(getIcon(), viewHolder.icon, StyleProvider.StyleKey.PROFILE_DRAWER_ITEM.name());

        //reset the background of the root view
        StyleUtils.resetBackground(viewHolder.root);

        x(this, viewHolder.itemView);
    }

    /**
     * Disabled items use the hint text color instead of the primary one.
     */
    protected int resolvePrimaryTextColor(Context context) {
        if (isEnabled()) {
            return ColorUtils.resolveColor(getPrimaryTextColor(), context, R.attr.material_drawer_primary_text, R.color.material_drawer_primary_text);
        } else {
            return ColorUtils.resolveColor(getHintTextColor(), context, R.attr.material_drawer_hint_text, R.color.material_drawer_hint_text);
        }
    }

    public ColorHolder getHintTextColor() {
        return hintTextColor;
    }

    protected int resolveSelectedColor(Context context) {
        // The legacy flag defaults to false, so the non legacy selected color applies unless the
        // theme sets it.
        if (StyleUtils.readBoolean(context, R.styleable.MaterialDrawer_material_drawer_legacy_style, false)) {
            return ColorUtils.resolveColor(getSelectedColor(), context, R.attr.material_drawer_selected_legacy, R.color.material_drawer_selected_legacy);
        } else {
            return ColorUtils.resolveColor(getSelectedColor(), context, R.attr.material_drawer_selected, R.color.material_drawer_selected);
        }
    }

    public ColorHolder getSelectedColor() {
        return selectedColor;
    }

    protected int resolveSelectedTextColor(Context context) {
        return ColorUtils.resolveColor(getSelectedTextColor(), context, R.attr.material_drawer_selected_text, R.color.material_drawer_selected_text);
    }

    public ColorHolder getSelectedTextColor() {
        return selectedTextColor;
    }

    public ColorHolder getPrimaryTextColor() {
        return primaryTextColor;
    }

    protected ColorStateList getCachedColorStateList(int color, int selectedTextColor) {
        // Rebuilds only when the color sum differs from the cached key; the first call always
        // builds. The int sum may wrap, and it is only compared for equality.
        if (colorStateList == null || color + selectedTextColor != colorStateList.first) {
            colorStateList = new Pair<>(color + selectedTextColor, StyleUtils.createColorStateList(color, selectedTextColor));
        }
        return colorStateList.second;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    @Override
    public ProfileViewHolder createViewHolder(View v) {
        return new ProfileViewHolder(v);
    }

    @Override
    public int getItemId() {
        return R.id.material_drawer_item_profile;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_drawer_item_profile;
    }

    @Override
    public ImageHolder getIcon() {
        return icon;
    }

    @Override
    public StringHolder getName() {
        return name;
    }

    @Override
    public StringHolder getDescription() {
        return description;
    }

    public static class ProfileViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private ImageView icon;
        private TextView name;
        private TextView description;

        /**
         * Private, so instances come only from createViewHolder. The description view is the one
         * with id material_drawer_email.
         */
        private ProfileViewHolder(View view) {
            super(view);
            this.root = view;
            this.icon = view.findViewById(R.id.material_drawer_profileIcon);
            this.name = view.findViewById(R.id.material_drawer_name);
            this.description = view.findViewById(R.id.material_drawer_email);
        }
    }
}
