/*
 * Drives an AbstractColumnsMenuControl through an adapter of 30 items, 3 per column with 5 columns
 * visible. binds counts each position's binds, and shown maps each cell in use to its item,
 * dropping cells the menu recycles. run simulates frames by calling update with a fixed time of
 * 1000, and several frames follow each change so paging and rebuilds can settle. The tests check
 * rebuilds that race a frame, rebuilds forced by a new margin or cell size, which items stay bound
 * after paging back, and that marking items dirty rebinds only visible ones.
 */
package in.bravebex.common.controls.menus;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.bravebex.common.controls.Control;
import in.bravebex.common.framework.TouchInfo;

@RunWith(RobolectricTestRunner.class)
public class ColumnsMenuControlTest {
    // 30 items in 3 rows: 10 columns, 5 of them visible.
    private int count = 30;
    /**
     * Sized for the first 30 items; count only shrinks in these tests, so positions stay below 30.
     */
    private final int[] binds = new int[30];
    private final Map<Control, Integer> shown = new HashMap<>(); // each cell's item
    /**
     * Built with a null argument; the tests only update it and never draw it.
     */
    private final AbstractColumnsMenuControl<Control> menu = new AbstractColumnsMenuControl<>(null);

    private void run(int frames) {
        for (int i = 0; i < frames; i++) menu.update(1000);
    }

    @Before
    public void showTheList() {
        menu.setSize(25, 18);
        menu.setAdapter(new AbstractMenuAdapter<Control>() {
            public int getItemCount() { return count; }
            // Each cell is a bare anonymous Control and the adapter keeps no list of them, so
            // shown is the only record of what each cell holds.
            public Control createItem(float width, float height) { return new Control() {}; }
            public void unbindItem(Control control) {}
            public void bindItem(Control control, int position) { binds[position]++; shown.put(control, position); }
            public int getVisibleColumns() { return 5; }
            // Recycling forgets the cell, so the values of shown are exactly the items bound right
            // now.
            public void recycleItem(Control control) { shown.remove(control); }
            public int getItemsPerColumn() { return 3; }
        });
    }

    @Test
    public void aShorterListArrivingBeforeAFrameWithTheEmptiedOneShowsOnlyItsItems() {
        run(3);
        // The menu moves to index 1 first; the 3-item list that follows fills only column 0, so
        // the rebuild also has to cope with a current column past the new end.
        menu.nextIfCurrent();
        run(3);
        count = 0; // a new request empties the list...
        menu.requestRebuild();
        count = 3; // ...and its answer comes before the next frame
        // Two rebuild requests land between the same two frames; only the second list should be
        // shown, with nothing left over from the 30 items or the empty list.
        menu.requestRebuild();
        run(3);
        assertEquals(Set.of(0, 1, 2), new HashSet<>(shown.values()));
    }

    @Test
    public void aMarginOrCellSizeSetAfterTheListStillRebuildsIt() {
        // The margin is set after the adapter; with it, 9 cells are expected to be bound after the
        // first frames.
        menu.setMargin(0.2f);
        run(3);
        assertEquals(9, shown.size());
        count = 3; // a shorter list arrives, then the cells get a new size before the next frame
        menu.requestRebuild();
        // The cell size changes after requestRebuild and before any frame; the pending rebuild
        // must survive it, so the 3-item list is still what gets shown.
        menu.setCellSize(4, 5);
        run(3);
        assertEquals(Set.of(0, 1, 2), new HashSet<>(shown.values()));
    }

    @Test
    public void movingBackRecyclesTheColumnThatLeavesTheEnd() {
        run(3);
        // Five pages, each followed by frames, bring the current index to 5.
        for (int i = 0; i < 5; i++) {
            menu.nextIfCurrent();
            run(3);
        }
        // One step back is expected to recycle cells at the trailing end, leaving only the range
        // checked below bound.
        menu.previousIfCurrent();
        run(3);
        assertEquals(4, menu.getCurrentIndex());
        // columns 1 to 6 stay bound: items 3 to 20
        assertEquals(IntStream.range(3, 21).boxed().collect(Collectors.toSet()), new HashSet<>(shown.values()));
    }

    @Test
    public void pagesOneColumnAtATimeAndRebindsOnlyVisibleDirtyItems() {
        run(3);
        assertEquals(0, menu.getCurrentIndex());
        // Item 9 sits in column 3; it is expected unbound at index 0 and bound exactly once after
        // one page.
        assertEquals(0, binds[9]);

        menu.nextIfCurrent();
        run(3);
        assertEquals(1, menu.getCurrentIndex());
        assertEquals(1, binds[9]);

        // a touchpad hold on the right side (x arrives as pressure) pages on
        menu.onTouch(new TouchInfo(6, 2, 0.9f, 0, 0, 1400, 1000, null), null);
        run(3);
        assertEquals(2, menu.getCurrentIndex());

        // This local shadows the field named shown; it holds item 10's bind count from before the
        // dirty marks.
        int shown = binds[10];
        // At index 2, item 10 (column 3) is in view and item 29 (column 9) is not, so one frame
        // should rebind only item 10.
        menu.markDirty(10);
        menu.markDirty(29);
        run(1);
        assertEquals(shown + 1, binds[10]);
        assertEquals(0, binds[29]);
    }
}
