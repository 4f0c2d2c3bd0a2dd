/*
 * Supplies a columns menu with its sizes and item count, and creates, binds, recycles and unbinds
 * its pooled controls.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;

public interface AbstractMenuAdapter<T extends Control> {
    int getItemCount();

    T createItem(float width, float height);

    void unbindItem(T control);

    void bindItem(T control, int position);

    int getVisibleColumns();

    void recycleItem(T control);

    int getItemsPerColumn();
}
