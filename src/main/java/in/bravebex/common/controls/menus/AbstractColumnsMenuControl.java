/*
 * Shows adapter items in a horizontally scrolling strip of columns, each with itemsPerColumn
 * cells, reusing a pool of controls that covers the visible columns plus one on each side. The
 * public methods only set flags. Each update then acts on them: a rebuild reads sizes from the
 * adapter and remakes or recycles the pool, a pending move shifts targetIndex by one column, and
 * animateScroll steps currentIndex toward it while rebindRange binds columns that enter and
 * recycles columns that leave. Pool slots are kept in column order from firstColumn, which lets
 * the rebuild pass and the dirty-index pass map an item index to its control. markDirty and the
 * update pass share dirtyIndices under lock.
 */
package in.bravebex.common.controls.menus;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.OnControlTouch;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.framework.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class AbstractColumnsMenuControl<T extends Control> extends FrameLayout implements OnControlTouch {
    protected static final String TAG = AbstractColumnsMenuControl.class.getSimpleName();

    // Params
    private float cellWidth = 5;
    private float cellHeight = 6;
    private float margin = 0.5f;

    /**
     * Alpha sampled along positionCurve: transparent at both ends of the laid-out span and opaque
     * at its centre.
     */
    private float[] scaleCurve = {0, 0.65f, 1, 0.65f, 0};
    /**
     * Depth sampled along the same positionCurve: 0 at the centre, rising to 4 at the outer ends;
     * replaced by setDepths.
     */
    private float[] depths = {4, 3, 0, 3, 4};
    /**
     * Sample positions shared by scaleCurve and depths; the rebuild rewrites the inner points from
     * the visible column count.
     */
    private float[] positionCurve = {0, 0, 0.5f, 1, 1};

    /**
     * Column scale at the left edge, the centre and the right edge of the visible span, sampled on
     * focusCurve.
     */
    private float[] focusScales = {0.8f, 1f, 0.8f};
    private float[] focusCurve = {0, 0.5f, 1};

    private AbstractMenuAdapter<T> adapter = null;

    /**
     * Set by size, margin and adapter changes, and consumed at the start of the next update.
     */
    private boolean needsRebuild = false;
    // the list was emptied since the last rebuild: its cells go back to the pool
    private boolean needsRecycle = false;
    /**
     * Asks update for a layout pass even when no scroll is under way.
     */
    private boolean needsItemLayout = false;

    private int targetIndex = 0;

    /**
     * Column currently centred; -1 means nothing is laid out yet, and that sends animateScroll
     * down its first-run path.
     */
    protected int currentIndex = -1;
    /**
     * With endColumn this is the bound range [firstColumn, endColumn), -1 until the first bind;
     * pool slot (c - firstColumn) * itemsPerColumn + r holds the item of column c, row r.
     */
    private int firstColumn = -1;
    private int endColumn = -1;
    private float focusBoost = 0.05f;
    /**
     * Shift added to every column's x. It counts down to 0 while a one-column step finishes, and
     * its sign gives the direction.
     */
    private float scrollOffset = 0;
    private float scrollSpeed = 13;
    private int itemsPerColumn = 0;

    private int visibleColumns = 0;
    private int columnCount = 0;
    /**
     * Lower bound on pool size; the rebuild uses the larger of this and the size needed for the
     * visible columns.
     */
    private int minPoolSize = 0;
    private ArrayList<T> pool = null;

    private HashSet<Integer> dirtyIndices = new HashSet<>();
    private final Object lock = new Object();
    /**
     * One requested step (+1, -1 or 0 for none); several calls before the next update collapse
     * into a single step.
     */
    private int pendingMove = 0;

    /**
     * Advances the scroll by time and lays out every pooled control. It returns the time left over
     * once a one-column step ends, so the caller can spend it on the next step, and 0 when idle or
     * still mid-step.
     */
    private long animateScroll(long time, boolean force) {
        boolean needsUpdate = false;
        long remainedTime = 0;

        // First run: start offset by half of the visible columns so the menu scrolls in.
        if (currentIndex == -1) {
            currentIndex = 0;
            // With visibleColumns 5 this is 3, so the strip starts 3 cells to the right (15 units
            // at cellWidth 5) and slides in.
            int preCalculatedColumns = (visibleColumns + 1) / 2;
            scrollOffset = preCalculatedColumns * cellWidth;
            needsUpdate = true;

            rebindRange(0, preCalculatedColumns);
        } else if (!force && currentIndex == targetIndex && scrollOffset == 0) {
            // Nothing to animate and no forced layout, so the layout pass is skipped.
            return 0;
        } else {
            needsUpdate = true;

            // A new step starts only once the previous one has brought the offset to 0.
            if (scrollOffset == 0) {
                if (targetIndex > currentIndex) {
                    currentIndex++;
                    // After currentIndex moves one column right, every column's computed x drops
                    // by cellWidth; an offset of +cellWidth puts them back, then decays to 0 for a
                    // smooth slide. The case below mirrors this, from 0 to -cellWidth.
                    scrollOffset = cellWidth;
                } else if (targetIndex < currentIndex) {
                    currentIndex--;
                    scrollOffset -= cellWidth;
                }
                int preCalculatedColumns = (visibleColumns + 1) / 2;
                // Binds half the visible columns on each side of the new current column, clamped
                // to [0, columnCount]; currentIndex 4 with 3 per side binds columns [1, 7).
                rebindRange(Math.max(0, currentIndex - preCalculatedColumns),
                        Math.min(columnCount, preCalculatedColumns + currentIndex));
            }

            // Distance for this slice: time 100 at speed 13 gives 1.3.
            float dist = (time / 1000f) * scrollSpeed;

            float offsetAbs = Math.abs(scrollOffset);
            if (offsetAbs == dist) {
                scrollOffset = 0;
                remainedTime = 0;
            } else if (offsetAbs < dist) {
                scrollOffset = 0;
                remainedTime = (int) ((dist - offsetAbs) * 1000 / scrollSpeed);
            } else {
                scrollOffset = scrollOffset + (scrollOffset > 0 ? -dist : dist);
                remainedTime = 0;
            }
        }

        if (needsUpdate || force) {
            float h = getHeight() / 2;
            float w = getWidth() / 2;

            float leftEdge = cellWidth / 2;
            float rightEdge = getWidth() - cellWidth / 2;
            // When the control is narrower than one cell the edges would cross, so the right edge
            // is derived from the visible column count instead.
            if (leftEdge >= rightEdge)
                rightEdge = (cellWidth - 0.5f) * visibleColumns;

            int itemIndex = 0;
            // Shadows the field with the bound column span; the loop visits columns firstColumn
            // through endColumn inclusive.
            int columnCount = endColumn - firstColumn;

            for (int c = 0; c <= columnCount; c++) {
                float centered = scrollOffset + w + (c + firstColumn - currentIndex) * cellWidth;

                // 0..1 position between the edges, used for scale; alphaGradient uses a span one
                // cell wider on each side, so columns fade out just past the edges.
                float scaleGradient = Math.min(1, Math.max(0, Utilities.remapValue(centered, leftEdge, rightEdge, 0, 1)));
                float alphaGradient = Math.min(1, Math.max(0, Utilities.remapValue(centered, leftEdge - cellWidth, rightEdge + cellWidth, 0, 1)));

                float alphaAmp = Utilities.interpolateCurve(scaleCurve, positionCurve, alphaGradient);
                float depth = Utilities.interpolateCurve(depths, positionCurve, alphaGradient);

                float scale = Utilities.interpolateCurve(focusScales, focusCurve, scaleGradient);
                float currentCellHeight = cellHeight * scale;
                // Top of the column, so the rows are centred vertically: 2 rows with cellHeight 6
                // at scale 1 sit at h - 3 and h + 3.
                float ys = h - (currentCellHeight * itemsPerColumn) / 2;
                for (int r = 0; r < itemsPerColumn; r++) {
                    T item = pool.get(itemIndex);

                    item.setPosition(centered, ys + (r + 0.5f) * currentCellHeight, depth);
                    item.setAlpha(alphaAmp);

                    // Determine target scale and scale boost in case if focused.
                    float targetScale = scale + (item == focusedControl ? focusBoost : 0);

                    // Scale is reset every frame, so the boost from onFocus must be added here
                    // again or it would be lost.
                    item.setScale(targetScale);

                    itemIndex++;
                }
            }
        }

        return remainedTime;
    }

    /**
     * Makes pool bindings match columns [startColumn, endColumn). The first call binds the whole
     * pool. Later calls bind only entering columns and recycle leaving ones, rotating the pool so
     * slot 0 stays on the first bound column. Bound controls get the focus and touch listeners,
     * and recycled controls lose them.
     */
    private void rebindRange(int startColumn, int endColumn) {
        int itemCount = adapter.getItemCount();
        if (firstColumn == -1 || this.endColumn == -1) {
            int displayedColumns = endColumn - startColumn;
            // In this pass items are counted from currentIndex's first item: slot k holds item
            // columnStartIndex + k.
            int columnStartIndex = this.currentIndex * itemsPerColumn;
            int idxControl = 0;
            for (int dc = 0; dc < visibleColumns + 2; dc++) {
                for (int r = 0; r < itemsPerColumn; r++) {
                    T item = pool.get(idxControl);

                    // Slots past the requested columns or past the last item are recycled, and a
                    // focused one gives up the focus reference.
                    if (dc >= displayedColumns || columnStartIndex + idxControl >= itemCount) {
                        item.setOnFocusListener(null);
                        item.setOnTouchListener(null);
                        if (item == focusedControl)
                            focusedControl = null;
                        adapter.recycleItem(item);
                    } else {
                        item.setOnFocusListener(itemFocusListener);
                        item.setOnTouchListener(this);
                        adapter.bindItem(item, columnStartIndex + idxControl);
                        // A freshly bound item no longer needs the dirty rebind in update.
                        dirtyIndices.remove(columnStartIndex + idxControl);
                    }

                    idxControl++;
                }
            }

            this.firstColumn = startColumn;
            this.endColumn = endColumn;
        } else {
            int deltaStart = startColumn - firstColumn;
            int deltaEnd = endColumn - this.endColumn;

            if (deltaEnd > 0) {
                // First slot after the old bound range: with firstColumn 0, old endColumn 3 and 2
                // rows, new items go into slot 6 onward.
                int controlStartIndex = (this.endColumn - firstColumn) * itemsPerColumn;
                int idx = 0;

                for (int dc = 0; dc < deltaEnd; dc++) {
                    int columnStartIndex = (this.endColumn + dc) * itemsPerColumn;
                    for (int r = 0; r < itemsPerColumn; r++) {
                        T item = pool.get(controlStartIndex + idx);

                        // The last column may be only partly filled, so binding stops when item
                        // indices run out.
                        if (columnStartIndex + idx >= itemCount) {
                            break;
                        }

                        item.setOnFocusListener(itemFocusListener);
                        item.setOnTouchListener(this);

                        adapter.bindItem(item, columnStartIndex + idx);
                        dirtyIndices.remove(columnStartIndex + idx);
                        idx++;
                    }
                }
            } else if (deltaEnd < 0) {
                int removeColumns = -deltaEnd;
                // Walks backward from the last bound slot, recycling whole columns.
                int idx = (this.endColumn - firstColumn) * itemsPerColumn - 1;
                for (int dc = 0; dc < removeColumns; dc++) {
                    for (int r = 0; r < itemsPerColumn; r++) {
                        T item = pool.get(idx);

                        item.setOnFocusListener(null);
                        item.setOnTouchListener(null);
                        adapter.recycleItem(item);
                        idx--;
                    }
                }
            }

            // The start is handled after the end, so slots freed at the end of the pool are the
            // ones rotated to the front here.
            if (deltaStart < 0) {
                int insertColumns = -deltaStart;

                // Rotating right by the new columns' slot count moves the last slots to the front,
                // where the new first columns are bound, while the other slots keep their order.
                Collections.rotate(pool, itemsPerColumn * insertColumns);
                int idx = 0;

                for (int dc = 0; dc < insertColumns; dc++) {
                    int columnStartIndex = (startColumn + dc) * itemsPerColumn;
                    for (int r = 0; r < itemsPerColumn; r++) {
                        T item = pool.get(idx);

                        if (columnStartIndex + idx >= itemCount) {
                            break;
                        }

                        item.setOnFocusListener(itemFocusListener);
                        item.setOnTouchListener(this);

                        adapter.bindItem(item, columnStartIndex + idx);
                        dirtyIndices.remove(columnStartIndex + idx);
                        idx++;
                    }
                }
            } else if (deltaStart > 0) {
                int idx = 0;
                for (int dc = 0; dc < deltaStart; dc++) {
                    for (int r = 0; r < itemsPerColumn; r++) {
                        T item = pool.get(idx);

                        item.setOnFocusListener(null);
                        item.setOnTouchListener(null);
                        adapter.recycleItem(item);
                        idx++;
                    }
                }
                // Moves the recycled leading slots to the back so that slot 0 again holds
                // firstColumn.
                Collections.rotate(pool, -deltaStart * itemsPerColumn);
            }

            this.firstColumn = startColumn;
            this.endColumn = endColumn;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // Moves target index to next index.
    public void moveNext() {
        // The check uses the current targetIndex; update checks the bound again when it applies
        // the move.
        if (targetIndex + 1 < columnCount) {
            pendingMove = 1;
            needsItemLayout = true;
        }
    }

    // Moves target index to previous idx.
    public void movePrevious() {
        if (targetIndex > 0) {
            pendingMove = -1;
            needsItemLayout = true;
        }
    }

    // Rebuilds the item pool on the next update.
    public void requestRebuild() {
        needsRebuild = true;
        // The flag accumulates: an empty list seen at any request keeps the recycle pending until
        // the next rebuild, even if items come back first.
        needsRecycle |= adapter != null && adapter.getItemCount() == 0;
    }

    /**
     * Steps only when no scroll is under way, so repeated input waits until the current column is
     * reached.
     */
    public void previousIfCurrent() {
        if (getTargetIndex() == getCurrentIndex()) {
            movePrevious();
        }
    }

    public void nextIfCurrent() {
        if (getTargetIndex() == getCurrentIndex()) {
            moveNext();
        }
    }

    /**
     * The margin shrinks each cell only when the rebuild creates new pool controls.
     */
    public void setMargin(float margin) {
        this.margin = margin;
        needsRebuild = true;
    }

    /**
     * Runs the rebuild first. When there is layout or scroll work it then applies pendingMove,
     * advances the scroll, rebinds the shown columns after a rebuild, and rebinds dirty items.
     */
    @Override
    public void update(long time) {
        super.update(time);
        if (adapter != null) {

            boolean adapterRebuilded = false;

            if (needsRebuild) {
                adapterRebuilded = true;
                needsRebuild = false;

                itemsPerColumn = adapter.getItemsPerColumn();
                visibleColumns = adapter.getVisibleColumns();

                scaleCurve = new float[]{0, 0.65f, 1, 0.65f, 0};

                float distAdd = 1f / (visibleColumns + 2);
                // Inner sample points sit one padded column in from each end: with visibleColumns
                // 5, distAdd is 1/7.
                positionCurve = new float[]{0, distAdd, 0.5f, 1f - distAdd, 1};

                int itemCount = adapter.getItemCount();
                // Ceiling division: 7 items at 2 per column give 4 columns.
                columnCount = (itemCount + itemsPerColumn - 1) / itemsPerColumn;

                // Visible columns plus one on each side.
                int minPoolSize = Math.max(this.minPoolSize, (visibleColumns + 2) * itemsPerColumn);
                // With 5 visible columns and 2 rows the pool needs 14 controls; an existing pool
                // of that size is kept and only rebound.
                if (pool == null || pool.size() != minPoolSize) {
                    // Pool is missing or has another size,
                    // Removing old pool.
                    if (pool != null) {
                        // Old controls are unbound and detached, and the focus reference is
                        // cleared so it cannot point at a removed control.
                        for (T item : pool) {
                            if (item == focusedControl)
                                focusedControl = null;

                            adapter.unbindItem(item);
                            removeChild(item);
                        }
                    }

                    // Create new pool.
                    pool = new ArrayList<>();
                    for (int i = 0; i < minPoolSize; i++) {
                        // Controls start transparent until a layout sets their alpha.
                        T item = adapter.createItem(cellWidth - margin, cellHeight - margin);
                        item.setRequiresAlpha(true);
                        item.setAlpha(0);
                        addChild(item);
                        pool.add(item);
                    }
                } else if (needsRecycle || adapter.getItemCount() == 0) {
                    // Pool exists but adapter has no items, or had none since the last rebuild.
                    // Recycling everything.
                    for (T item : pool) {
                        item.setOnFocusListener(null);
                        item.setOnTouchListener(null);
                        focusedControl = null;
                        adapter.recycleItem(item);
                    }

                    dirtyIndices.clear();

                    // Resetting the scroll state sends the next layout down the first-run path,
                    // which binds from scratch.
                    targetIndex = 0;
                    currentIndex = -1;
                    firstColumn = -1;
                    endColumn = -1;
                    scrollOffset = 0;
                }

                needsRecycle = false;
                needsItemLayout = adapter.getItemCount() > 0;
            }

            // If layout needed or target index moved to another state, or
            // current scroll index is changed.
            if (needsItemLayout || (currentIndex >= 0 && (targetIndex != currentIndex || scrollOffset != 0))) {

                // The pending move is applied only here, checked against the column count the
                // rebuild may just have changed.
                if (pendingMove == 1 && targetIndex + 1 < columnCount) {
                    targetIndex++;
                } else if (pendingMove == -1 && targetIndex > 0) {
                    targetIndex--;
                }

                pendingMove = 0;

                // Scroll horizontally to target index in 'burst' mode, until
                // offset become zero and not will be be possible to move to
                // next cell or/and time still left.
                if (columnCount > 0) {
                    // Caps a long frame at one second of scrolling.
                    long timeDelta = Math.min(1000, time);
                    // Zero-time pass first; forces a relayout after a rebuild.
                    animateScroll(0, adapterRebuilded);
                    do {
                        // Time left after a finished step goes to the next step until the slice is
                        // used up or the target is reached.
                        timeDelta = animateScroll(timeDelta, false);
                    } while (timeDelta > 0);
                }

                // Rebinds only items in bound columns, into slot i - firstColumn * itemsPerColumn,
                // so kept controls show the rebuilt data.
                if (adapterRebuilded && firstColumn < endColumn) {
                    // Adapter just rebuilded.
                    // Rebind all items in the shown columns.
                    int itemCount = adapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        int column = i / itemsPerColumn;
                        if (column < firstColumn || column >= endColumn)
                            continue;
                        int idx = i - firstColumn * itemsPerColumn;
                        if (idx < 0)
                            continue;
                        if (idx >= pool.size())
                            break;

                        adapter.bindItem(pool.get(idx), i);
                    }
                }

                // Updating items by dirty indices.
                // Not need to update if dirty indices is empty.
                synchronized (lock) {
                    // Indices outside the bound columns are dropped, since rebindRange binds fresh
                    // data when those columns scroll in.
                    if (!dirtyIndices.isEmpty()) {
                        for (Integer idx : dirtyIndices) {
                            int column = idx / itemsPerColumn;
                            if (column < firstColumn || column >= endColumn)
                                continue;
                            int i = idx - firstColumn * itemsPerColumn;
                            if (i < 0 || i >= pool.size())
                                continue;

                            T control = pool.get(i);
                            adapter.bindItem(control, idx);
                        }
                        dirtyIndices.clear();
                    }
                }

                needsItemLayout = false;
            }
        }
    }

    /**
     * Only a different adapter triggers a rebuild; data changes in the same adapter need
     * requestRebuild.
     */
    public void setAdapter(AbstractMenuAdapter<T> adapter) {
        if (this.adapter != adapter)
            needsRebuild = true;
        this.adapter = adapter;
    }

    /**
     * Takes effect at the next layout, sampled along positionCurve.
     */
    public void setDepths(float[] depths) {
        this.depths = depths;
    }

    @Override
    public boolean onTouch(@NonNull TouchInfo touch, @Nullable Control control) {
        // Touches with pointer index 6 are consumed here whatever their action; all other touches
        // go to the frame layout.
        if (touch.getPointerIndex() == 6) {
            if (touch.getAction() == 2) {
                // Only a press held for more than 300 since its press time turns into a step.
                if (touch.getEventTime() - touch.getPressTime() > 300) {
                    // the touchpad x (0..1) arrives in the pressure slot
                    float x = touch.getPressure();

                    // Around the centre 0.5 this leaves a dead zone from 0.3 to 0.7; x 0.25 gives
                    // dist -0.25 and steps to the previous column.
                    float dist = x - 0.5f;
                    if (dist <= -0.2f)
                        previousIfCurrent();
                    else if (dist >= 0.2f)
                        nextIfCurrent();
                }
            }

            return true;
        }

        return super.onTouch(touch, control);
    }

    public void markDirty(int position) {
        synchronized (lock) {
            dirtyIndices.add(position);
            needsItemLayout = true;
        }
    }

    /**
     * The new sizes apply to layout at once, but a pool of unchanged size keeps its controls and
     * their old size.
     */
    public void setCellSize(float width, float height) {
        cellHeight = height;
        cellWidth = width;
        needsRebuild = true;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public AbstractColumnsMenuControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    //region Focus handling
    private OnControlFocus itemFocusListener = new OnControlFocus() {
        @Override
        public void onFocus(Control control) {
            if (focusedControl == null && focusBoost != 0) {
                focusedControl = control;
                control.setScale(control.getScale() + focusBoost);
            }
        }

        @Override
        public void onBlur(Control control) {
            if (focusedControl == control) {
                focusedControl = null;
                control.setScale(control.getScale() - focusBoost);
            }
        }
    };

    /**
     * Control currently holding focusBoost; animateScroll adds the boost to it again at each
     * layout, and pool changes clear it.
     */
    private Control focusedControl = null;
    //endregion
}
