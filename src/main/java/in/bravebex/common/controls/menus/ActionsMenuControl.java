/*
 * Lays out one control per adapter item along a horizontal arc of the given radius, each turned
 * around Y by its own angle and tilted by a fixed amount around X. A rebuild recreates the
 * controls when the item count, the cell size or the adapter changes; otherwise it keeps them.
 * Every layout then rebinds and places them all.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.framework.ResourcesManager;

import java.util.ArrayList;

public class ActionsMenuControl<T extends Control> extends FrameLayout {
    private float cellWidth = 2.5f;
    private float cellHeight = 2.5f;
    private float radius = 15;
    private float angleStep = 0.3f;
    private ActionsMenuAdapter<T> adapter = null;
    // the adapter that made and bound the items
    private ActionsMenuAdapter<T> itemsAdapter = null;

    private boolean needsRebuild = false;
    // the cell size changed since the items were made
    private boolean needsNewItems = false;
    private boolean needsItemLayout = false;

    private ArrayList<T> items = null;

    @Override
    public void update(long time) {
        super.update(time);
        if (adapter == null) {
            return;
        }
        if (needsRebuild) {
            needsRebuild = false;

            int itemCount = adapter.getItemCount();

            // Allocate new pool if pool not yet allocated,
            // have different size or was made for another cell size or adapter.
            if (items == null || items.size() != itemCount || needsNewItems || itemsAdapter != adapter) {
                // Pool is not allocated, has different size or is outdated.
                if (items != null) {
                    for (T item : items) {
                        // Old controls are unbound through the adapter that bound them, which may
                        // differ from the current one.
                        itemsAdapter.unbindItem(item);
                        removeChild(item);
                    }
                }
                needsNewItems = false;
                itemsAdapter = adapter;

                // Allocate new pool.
                items = new ArrayList<>();
                for (int i = 0; i < itemCount; i++) {
                    T item = adapter.createItem(cellWidth, cellHeight);
                    addChild(item);
                    items.add(item);
                }
                // The control's own size spans all cells side by side, and the arc is centred on
                // it.
                setSize(cellWidth * itemCount, cellHeight);
            }

            needsItemLayout = adapter.getItemCount() > 0;
        }


        if (needsItemLayout) {
            float xp = getWidth() / 2;
            float yp = getHeight() / 2;

            int dataCount = adapter.getItemCount();

            needsItemLayout = false;

            // Bind controls to adapter and place them on an arc.
            if (dataCount > 0) {
                int i = 0;
                // Angles are centred on 0: 3 items at step 0.3 get -0.3, 0 and 0.3 radians.
                float angle = angleStep * (dataCount - 1) / -2;

                for (T control : items) {
                    float x = (float) (Math.sin(angle) * radius) + xp;
                    // The middle item sits at z 0 and the others move back: angle 0.3 and radius
                    // 15 give an x offset of about 4.43 and z of about -0.67.
                    float z = (float) (Math.cos(angle) * radius) - radius;

                    adapter.bindItem(control, i);
                    control.setPosition(x, yp, z);
                    control.setPostRotateY(angle);
                    // The same tilt around X for every item.
                    control.setPostRotateX(-0.3141592653589793);
                    control.setAlpha(1);

                    angle = angle + angleStep;
                    i++;
                }
            }
        }
    }

    public void setAdapter(ActionsMenuAdapter<T> adapter) {
        if (this.adapter != adapter) {
            needsRebuild = true;
        }
        this.adapter = adapter;
    }

    /**
     * needsNewItems forces new controls even when the count is unchanged, since createItem takes
     * the cell size.
     */
    public void setCellSize(float width, float height) {
        cellHeight = height;
        cellWidth = width;
        needsRebuild = true;
        needsNewItems = true;
    }

    /**
     * A rebuild replaces controls only when the count, the size or the adapter changed; otherwise
     * it just rebinds and places them.
     */
    public void requestRebuild() {
        needsRebuild = true;
    }

    public interface ActionsMenuAdapter<T extends Control> {
        int getItemCount();

        T createItem(float width, float height);

        void unbindItem(T control);

        void bindItem(T control, int index);
    }

    public ActionsMenuControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

}
