package app.adapter;

/**
 * Selection contract shared by the list adapters. Selection mode is active while anything is
 * selected.
 */
public interface ItemSelection {
    boolean isSelectionActive();
    public void selectItem(int position);
    public boolean isSelected2(int position);

    default boolean isItemSelected(int position) {
        return isSelected2(position);
    }
}
