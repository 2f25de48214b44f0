/*
 * Lets a list adapter report and change which rows are selected.
 */
package app.adapter;

public interface ItemSelection {
    boolean isSelectionActive();
    public void selectItem(int position);
    public boolean isItemSelected(int position);
}
