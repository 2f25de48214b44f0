package drawer;

import android.content.Context;

import com.mikepenz.materialdrawer.R;

import drawer.util.ColorUtils;

/**
 * DrawerItem which holds normal texts and uses the secondary text color
 */
public class SecondaryDrawerItem extends AbstractTextDrawerItem<SecondaryDrawerItem> {

    /**
     * Enabled items resolve N() against the secondary text color; disabled ones resolve D()
     * against the hint color.
     */
    @Override
    protected int resolveTextColor(Context context) {
        if (isEnabled()) {
            return ColorUtils.resolveColor(N(), context,
                    R.attr.material_drawer_secondary_text, R.color.material_drawer_secondary_text);
        } else {
            return ColorUtils.resolveColor(D(), context,
                    R.attr.material_drawer_hint_text, R.color.material_drawer_hint_text);
        }
    }

    @Override
    public int getItemId() {
        return R.id.material_drawer_item_secondary;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_drawer_item_secondary;
    }
}
