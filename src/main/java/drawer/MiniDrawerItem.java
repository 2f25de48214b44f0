package drawer;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.R;

import java.util.List;

import drawer.holder.BadgeStyler;
import drawer.holder.HeightProvider;
import drawer.holder.ImageHolder;
import drawer.holder.StringHolder;
import drawer.style.StyleUtils;
import drawer.util.IconUtils;
import drawer.util.TextUtils;

/**
 * DrawerItem which shows an icon and a badge
 */
public class MiniDrawerItem extends AbstractDrawerItem<MiniDrawerItem, MiniDrawerItem.MiniViewHolder> {
    /**
     * A null heightProvider leaves the layout height of the item untouched.
     */
    protected HeightProvider heightProvider;
    private StringHolder badgeText;
    private BadgeStyler badgeStyler = new BadgeStyler();
    private boolean tintIcon = false;

    public MiniDrawerItem() {
    }

    @Override
    public void bindView(MiniViewHolder viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);

        //get the context
        Context ctx = viewHolder.itemView.getContext();

        //set the height for the item
        if (heightProvider != null) {
            // The cast requires the item view to sit in a RecyclerView, since the params are read
            // as RecyclerView.LayoutParams.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
            layoutParams.height = heightProvider.getHeight(ctx);
            //set the layoutParams to the viewHolder
            viewHolder.itemView.setLayoutParams(layoutParams);
        }

        //set the id for this view
        viewHolder.itemView.setId(hashCode());

        //set the selectable
        viewHolder.itemView.setEnabled(isEnabled());

        //set the selected state for this drawerItem
        viewHolder.itemView.setSelected(c());

        //save the item in the tag for further access
        viewHolder.itemView.setTag(this);

        //get the colors for both icons
        int selectedColor = E(ctx);
        int color = J(ctx);

        //change the background color if we should tint the icon
        if (tintIcon) {
            // Only with tintIcon set is the root background replaced; otherwise the root keeps
            // whatever background it already had, including one left on a reused holder.
            int selectedTextColor = G(ctx);
            StyleUtils.applyBackground(ctx, viewHolder.root, selectedTextColor, w());
        }

        //set the badge
        if (TextUtils.hasText(badgeText, viewHolder.badge)) {
            // The styler runs only when hasText reports that badge text was applied.
            badgeStyler.style(viewHolder.badge);
        }

        //get and set the icon
        IconUtils.applyIcon(ImageHolder.createIcon(getIcon(), ctx, selectedColor, Q(), 1), selectedColor, ImageHolder.createIcon(I(), ctx, color, Q(), 1), color, Q(), viewHolder.icon);

        //set the padding for the item
        int desiredWidth = ctx.getResources().getDimensionPixelSize(R.dimen.material_drawer_padding);
        // Horizontal padding comes from the shared drawer padding, vertical from the mini item
        // padding; both are pixel sizes read from dimension resources.
        int paddingTop = ctx.getResources().getDimensionPixelSize(R.dimen.material_mini_drawer_item_padding);
        viewHolder.itemView.setPadding(desiredWidth, paddingTop, desiredWidth, paddingTop);

        x(this, viewHolder.itemView);
    }

    @Override
    public MiniViewHolder createViewHolder(View v) {
        return new MiniViewHolder(v);
    }

    /**
     * defines if the background is tinted with the selected color
     */
    public MiniDrawerItem setTintIcon(boolean tintIcon) {
        this.tintIcon = tintIcon;
        return this;
    }

    @Override
    public int getItemId() {
        return R.id.material_drawer_item_mini;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_drawer_item_mini;
    }

    public static class MiniViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private ImageView icon;
        private TextView badge;

        public MiniViewHolder(View view) {
            super(view);
            this.root = view;
            this.icon = view.findViewById(R.id.material_drawer_icon);
            this.badge = view.findViewById(R.id.material_drawer_badge);
        }
    }

    /**
     * Copies the source's fields by reference, so the badge styler object is shared with the
     * source item. heightProvider and tintIcon are not taken over and keep their defaults.
     */
    public MiniDrawerItem(SimpleDrawerItem drawerItem) {
        this.a = drawerItem.a;
        this.b = drawerItem.b;
        this.badgeText = drawerItem.A;
        this.badgeStyler = drawerItem.B;
        this.c = drawerItem.c;
        this.e = drawerItem.e;
        this.d = drawerItem.d;
        this.k = drawerItem.k;
        this.l = drawerItem.l;
        this.n = drawerItem.n;
        this.o = drawerItem.o;
        this.s = drawerItem.s;
        this.t = drawerItem.t;
        this.u = drawerItem.u;
    }

    /**
     * Same field list as the SimpleDrawerItem constructor; a field added to one list must be added
     * to the other to keep both conversions alike.
     */
    public MiniDrawerItem(SecondaryDrawerItem drawerItem) {
        this.a = drawerItem.a;
        this.b = drawerItem.b;
        this.badgeText = drawerItem.A;
        this.badgeStyler = drawerItem.B;
        this.c = drawerItem.c;
        this.e = drawerItem.e;
        this.d = drawerItem.d;
        this.k = drawerItem.k;
        this.l = drawerItem.l;
        this.n = drawerItem.n;
        this.o = drawerItem.o;
        this.s = drawerItem.s;
        this.t = drawerItem.t;
        this.u = drawerItem.u;
    }
}
