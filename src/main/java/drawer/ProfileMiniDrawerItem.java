package drawer;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.R;

import java.util.List;

import drawer.api.ProfileItem;
import drawer.holder.HeightProvider;
import drawer.holder.ImageHolder;
import drawer.holder.StringHolder;
import drawer.util.IconUtils;

/**
 * This drawerItem represents a simple drawerItem which is used to display a profile icon
 */
public class ProfileMiniDrawerItem extends AbstractProfileDrawerItem<ProfileMiniDrawerItem, ProfileMiniDrawerItem.ProfileMiniViewHolder> implements ProfileItem<ProfileMiniDrawerItem> {
    protected HeightProvider heightProvider;
    protected ImageHolder icon;

    /**
     * Takes only the icon and c from the profile item. Name and description are not carried over,
     * because getName and getDescription here always return null.
     */
    public ProfileMiniDrawerItem(ProfileDrawerItem profileDrawerItem) {
        this.icon = profileDrawerItem.icon;
        this.c = profileDrawerItem.c;
        z(false);
    }

    @Override
    public void bindView(ProfileMiniViewHolder viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);

        //set the height for the item
        if (heightProvider != null) {
            // The cast requires a RecyclerView parent. Without a heightProvider the height from
            // the layout stays.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
            layoutParams.height = heightProvider.getHeight(viewHolder.itemView.getContext());
            //set the layoutParams to the viewHolder
            viewHolder.itemView.setLayoutParams(layoutParams);
        }

        //set the id for this view
        viewHolder.itemView.setId(hashCode());

        //set the selectable
        viewHolder.itemView.setEnabled(isEnabled());

        //bind the icon
        IconUtils.applyIconOnly(getIcon(), viewHolder.icon);

        x(this, viewHolder.itemView);
    }

    @Override
    public ProfileMiniViewHolder createViewHolder(View v) {
        return new ProfileMiniViewHolder(v);
    }

    @Override
    public int getItemId() {
        return R.id.material_drawer_item_mini_profile;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_drawer_item_mini_profile;
    }

    @Override
    public ImageHolder getIcon() {
        return icon;
    }

    @Override
    public StringHolder getName() {
        // Always null, since this item shows only the icon; callers must handle a profile without
        // a name or description.
        return null;
    }

    @Override
    public StringHolder getDescription() {
        return null;
    }

    public static class ProfileMiniViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;

        public ProfileMiniViewHolder(View view) {
            super(view);
            this.icon = view.findViewById(R.id.material_drawer_icon);
        }
    }
}
