/*
 * Shows one page of adapter items in a centred grid of columns by rows controls, keeping two
 * control sets that trade places on every layout. A rebuild recreates both sets. Each layout
 * passes the controls shown last time to placeItem, swaps the sets, and binds the new visible set
 * to items from currentPage onward. The nested adapter base adds staggered show and hide
 * animations that fade a control in or out; the hide animation hands the control back to its
 * adapter when it ends.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;

import java.util.ArrayList;

public class AbstractPageMenuControl<T extends Control> extends FrameLayout {

    private float cellWidth;
    private float cellHeight;

    protected AbstractPageMenuAdapter<T> adapter;
    protected boolean needsRebuild;
    protected boolean needsItemLayout;

    /**
     * Index of the first item shown; slot k shows item currentPage + k.
     */
    protected int currentPage;

    private float gap;
    protected ArrayList<T> visibleControls;
    protected ArrayList<T> spareControls;

    @Override
    public void update(long localTime) {
        super.update(localTime);

        if (adapter == null) {
            return;
        }

        // Both old sets are unbound and detached before new ones are made.
        if (needsRebuild) {
            needsRebuild = false;
            if (visibleControls != null) {
                for (T control : visibleControls) {
                    adapter.unbindItem(control);
                    removeChild(control);
                }
            }
            if (spareControls != null) {
                for (T control : spareControls) {
                    adapter.unbindItem(control);
                    removeChild(control);
                }
            }

            // Create two sets of controls: shown and spare.
            int columns = adapter.getColumns();
            int rows = adapter.getRows();
            int controlsCount = columns * rows;

            visibleControls = new ArrayList<>();
            spareControls = new ArrayList<>();
            // Every slot gets one control in each set, so each set holds columns * rows controls.
            for (int i = 0; i < controlsCount; i++) {
                T control = adapter.createItem(cellWidth, cellHeight);
                control.setRequiresAlpha(true);
                control.setAlpha(0);
                visibleControls.add(control);
                addChild(control);

                T spareControl = adapter.createItem(cellWidth, cellHeight);
                spareControl.setRequiresAlpha(true);
                spareControl.setAlpha(0);
                addChild(spareControl);
                spareControls.add(spareControl);
            }

            needsItemLayout = adapter.getItemCount() > 0;
        }

        if (needsItemLayout) {
            float cw = cellWidth + gap;
            float ch = cellHeight + gap;
            int columns = adapter.getColumns();
            int rows = adapter.getRows();

            // Centres the grid: width 20, cellWidth 4, gap 1 and 3 columns give cw 5 and xStart
            // 2.5, so column 1 is centred at 10.
            float xStart = (getWidth() - cw * columns) / 2;
            float yStart = (getHeight() - ch * rows) / 2;

            needsItemLayout = false;

            // Let the adapter place the previously shown controls.
            int index = 0;
            for (T control : visibleControls) {
                // The tag marks controls bound in the last layout, so only they are passed to
                // placeItem with their slot position; removing it keeps them from being passed
                // again.
                if (control.hasTag("tag:visibled")) {
                    int row = index / columns;
                    int column = index % columns;
                    float x = xStart + (column + 0.5f) * cw;
                    float y = yStart + (row + 0.5f) * ch;
                    adapter.placeItem(control, index, x, y);
                    control.removeTag("tag:visibled");
                }
                index++;
            }

            // The controls of the last page become spare and the spare set receives the new page.
            ArrayList<T> temp = visibleControls;
            visibleControls = spareControls;
            spareControls = temp;

            int itemsCount = adapter.getItemCount();
            if (itemsCount <= 0) {
                // With no items nothing is bound, so the next layout has no tagged controls to
                // pass on.
                return;
            }

            index = 0;
            for (T control : visibleControls) {
                if (currentPage + index < itemsCount) {
                    int row = index / columns;
                    int column = index % columns;
                    float x = xStart + (column + 0.5f) * cw;
                    float y = yStart + (row + 0.5f) * ch;
                    // bindIndex gets the item index and the slot; bindItem then gets the slot and
                    // final position after the control is placed and made opaque.
                    adapter.bindIndex(control, currentPage + index, index);

                    control.setPosX(x);
                    control.setPosY(y);
                    control.setAlpha(1);
                    adapter.bindItem(control, index, x, y);

                    control.addTag("tag:visibled");
                    index++;
                } else {
                    // The last page may be short; slots past the last item stay untagged and
                    // transparent.
                    return;
                }
            }
        }
    }

    public static abstract class SimplePageAdapter<T extends Control>
            implements AbstractPageMenuAdapter<T> {

        /**
         * Fades alpha from 0 to 1 while sliding x from startX to endX.
         */
        static class ShowAnimation implements Animation {
            int index;
            int slot;
            float startX;
            float endX;

            @Override
            public long getDelay() {
                // Starts 200 later than a HideAnimation with the same index and slot: index 1,
                // slot 2 gives 600 against 400, so with the hide lasting 100 the old control is
                // gone first.
                return index * 200L + 200L + slot * 100L;
            }

            @Override
            public long getDuration() {
                return 200;
            }

            @Override
            public int getRepeatCount() {
                return 1;
            }

            @Override
            public void onUpdate(Entity entity, float progress) {
                entity.setProperty("alpha", Utilities.remapValue(progress, 0, 1, 0, 1));
                entity.setProperty("x", Utilities.remapValue(progress, 0, 1, startX, endX));
            }

            @Override
            public void onStart(Entity entity) {
                entity.setProperty("x", startX);
            }

            @Override
            public void onEnd(Entity entity) {
            }

            @Override
            public void onCancel(Entity entity) {
            }
        }

        /**
         * Fades alpha from 1 to 0 while moving z from 0 to 4.
         */
        static class HideAnimation implements Animation {
            int index;
            int slot;
            AbstractPageMenuControl.SimplePageAdapter adapter;

            @Override
            public long getDelay() {
                return index * 200L + slot * 100L;
            }

            @Override
            public long getDuration() {
                return 100;
            }

            @Override
            public int getRepeatCount() {
                return 1;
            }

            @Override
            public void onUpdate(Entity entity, float progress) {
                entity.setProperty("alpha", Utilities.remapValue(progress, 0, 1, 1, 0));
                entity.setProperty("z", Utilities.remapValue(progress, 0, 1, 0, 4));
            }

            @Override
            public void onStart(Entity entity) {
                entity.setProperty("z", 0f);
            }

            @Override
            public void onEnd(Entity entity) {
                // Recycling waits until the fade has finished, so the control stays visible while
                // it fades out.
                adapter.recycleItem((Control) entity);
            }

            @Override
            public void onCancel(Entity entity) {

            }
        }
    }

    /**
     * Grid data source for the page menu; unlike the columns adapter, it places outgoing controls
     * and receives both item index and slot when binding.
     */
    public interface AbstractPageMenuAdapter<T extends Control> {
        int getItemCount();

        T createItem(float width, float height);

        void unbindItem(T control);

        void bindItem(T control, int index, float x, float y);

        void bindIndex(T control, int index, int slot);

        int getColumns();

        void recycleItem(T control);

        void placeItem(T control, int index, float x, float y);

        int getRows();
    }


    /**
     * Passes null to the frame layout in place of a resources manager.
     */
    protected AbstractPageMenuControl() {
        super(null);
    }


}
