package drawer;

/**
 * DrawerItem which holds normal texts
 */
public class SimpleDrawerItem extends AbstractTextDrawerItem<SimpleDrawerItem> {
}
