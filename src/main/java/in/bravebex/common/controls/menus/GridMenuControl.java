/*
 * Lays out a paged grid of adapter-built item controls on a curved surface, with a row of buttons
 * bent along the same circle below it. initialize wires the previous/next buttons and the
 * highlight, then flags a layout that the next update runs through refreshItems(true). The page
 * buttons later call refreshItems(false), which keeps the cached controls. refreshItems places the
 * current page's items, hides the rest, sets scrollY below the grid and ends in layoutArc for the
 * button row. Focus callbacks from items and page buttons track focusedControl, and each update
 * moves the highlight onto it.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.TextboxControl;

import java.util.ArrayList;

@Deprecated
public class GridMenuControl extends FrameLayout implements OnControlFocus
{
    private MenuAdapter adapter;

    /**
     * Grid shape per page: a page holds columns * rows items, and this product is used both for
     * the page count and for the first index of a page.
     */
    private int columns;
    private int rows;
    /**
     * currentPage is zero-based; pageCount is recomputed only when itemControls is rebuilt from
     * null.
     */
    private int currentPage;
    private int pageCount = 0;

    private float itemWidth;
    private float itemHeight;
    private float horizontalGap;
    private float verticalGap;
    private float buttonSize;
    private float markerOffset;
    private float topMargin;
    private float radius;
    /**
     * Vertical position shared by every button in the arc row; refreshItems sets it and layoutArc
     * reads it.
     */
    private float scrollY;

    private ButtonControl nextButton;
    private ButtonControl prevButton;
    /**
     * One slot per adapter position, filled lazily as pages are shown; null means that position
     * has no control yet.
     */
    private Control[] itemControls;
    private TextboxControl emptyLabel;

    private ArrayList<ButtonControl> arcButtons;
    private Control focusedControl;
    private Control highlight;

    /**
     * Set by initialize so that the first full refresh happens in update, once sizes and children
     * are in place.
     */
    private boolean needsLayout;

    protected GridMenuControl()
    {
        super(null);
    }

    /**
     * Spreads previous, arc buttons and next at equal angles, centred on angle 0. For example,
     * with radius 10, buttonSize 2, topMargin 1 and two arc buttons, each step is 0.3 rad and the
     * start is -0.45, so prev sits at -0.45, the buttons at -0.15 and 0.15, and next at 0.45.
     */
    private void layoutArc()
    {
        int portionCount = arcButtons.size() + 2; // including navigation buttons (2)

        float centerX = getWidth() / 2f;
        // The step length is capped just under the diameter, so the angle stays below 2 rad and
        // neighbours cannot wrap past each other.
        float maxChord = radius * 2f - 0.001f;

        double itemAngle = toAngle(Math.min(maxChord, buttonSize + topMargin));
        double startAngle = -itemAngle * (portionCount - 1) / 2;
        double currentAngle = startAngle;
        // The navigation buttons only get y and a pre-rotation here; their x and z are left as
        // they are.
        prevButton.setPosY(scrollY);
        prevButton.setPreRotateY(currentAngle);

        currentAngle += itemAngle;

        for (ButtonControl button : arcButtons)
        {
            // Points on a circle whose front touches z = 0 at the centre: angle 0 gives x =
            // centerX and z = 0, and larger angles curve back to negative z.
            float x = (float)(radius * Math.sin(currentAngle)) + centerX;
            float z = (float)(radius * Math.cos(currentAngle)) - radius;
            button.setVisible(true);
            button.setPosition(x, scrollY, z);
            button.setPostRotateY(currentAngle);

            currentAngle += itemAngle;
        }

        nextButton.setPosY(scrollY);
        nextButton.setPreRotateY(currentAngle);

        // Prev shows only after the first page and next only before the last; an empty adapter
        // leaves pageCount at 0, so both stay hidden.
        prevButton.setVisible(currentPage > 0);
        nextButton.setVisible(currentPage < pageCount - 1);

        // Drops focus from a page button that has just been hidden, so update stops drawing the
        // highlight on an invisible control.
        if ((nextButton == focusedControl && !nextButton.isVisible())
            || (prevButton == focusedControl && !prevButton.isVisible()))
        {
            focusedControl = null;
        }
    }

    /**
     * Treats a length as an arc length on the circle, so radians = length / radius; a length of 3
     * on radius 10 gives 0.3.
     */
    private double toAngle(float length)
    {
        return length / radius;
    }

    /**
     * Lays out the current page. With total set, it first resets paging and scroll and removes
     * every cached control, so all controls are rebuilt from the adapter.
     */
    private void refreshItems(boolean total)
    {
        if (total)
        {
            currentPage = 0;
            pageCount = 0;
            scrollY = 0;
            clearItemControls();
        }

        if (adapter.getCount() == 0)
        {
            if (emptyLabel != null)
            {
                emptyLabel.setVisible(true);
                // With no items, the button row moves below the empty label: its bottom, plus half
                // a button, plus topMargin.
                scrollY = emptyLabel.getBottom() + buttonSize / 2f + topMargin;
            }

            layoutArc();
        }
        else
        {
            if (emptyLabel != null)
            {
                emptyLabel.setVisible(false);
            }

            // While hidden, no controls are created or moved; the button row from the last layout
            // stays unchanged.
            if (!isVisible()) return;

            int itemCount = adapter.getCount();
            // Ceiling division for the page count: 3 columns by 2 rows gives 6 per page, so 14
            // items make 14 / 6 = 2 pages plus 1 for the remainder of 2, which is 3 pages.
            if (itemControls == null)
            {
                itemControls = new Control[itemCount];
                currentPage = 0;
                int pages = itemCount / (columns * rows);
                pages = pages + ((itemCount % (columns * rows) == 0) ? 0 : 1);
                pageCount = pages;
            }

            // First index of the page. On the last page of that example, index is 12, remaining is
            // 2, the row holds min(2, 3) = 2 items, the row count is min(2 / 2 + 1, 2) = 2, and
            // itemsToAdd is min(2, 4) = 2.
            int index = columns * rows * currentPage;
            int remainingItemCount = itemCount - index;
            int rowItemCount = Math.min(remainingItemCount, columns);
            int columnItemCount = Math.min(remainingItemCount / rowItemCount + 1, rows);
            float maxChord = radius * 2f - 0.001f;

            // Spacing between columns and between rows, both capped below the diameter so the
            // angle conversion stays in range.
            float itemDistance = Math.min(maxChord, itemWidth + horizontalGap);
            float rowDistance = Math.min(maxChord, itemHeight + verticalGap);

            double itemAngle = toAngle(itemDistance);
            // Each row is centred on angle 0; a row of 3 with a step of 0.3 starts at -0.3.
            double startAngle = -itemAngle * (rowItemCount - 1) / 2;
            double currentAngle = startAngle;

            int row = 0;
            int column = 0;

            // Centres a full page of rows vertically. It always uses rows, not the page's actual
            // row count, so a short last page starts at the same height as a full one.
            float y = (getHeight() - (rows - 1) * rowDistance) / 2;
            float centerX = getWidth() / 2f;

            int itemsToAdd = Math.min(remainingItemCount, columnItemCount * rowItemCount);

            for (int i = 0; i < itemsToAdd; index++, i++)
            {
                Control itemControl = itemControls[index];
                float x = (float)(radius * Math.sin(currentAngle)) + centerX;
                float z = (float)(radius * Math.cos(currentAngle)) - radius;

                // A control built on an earlier visit to this page is reused as is. Otherwise the
                // adapter creates and binds one for this absolute index, and this menu becomes its
                // focus listener.
                if (itemControl != null)
                {
                    itemControl.setVisible(true);
                }
                else
                {
                    itemControl = adapter.createControl();
                    adapter.bindControl(itemControl, index);
                    itemControl.setVisible(true);
                    itemControl.setSize(itemWidth, itemHeight);
                    itemControl.setPivot(0.5f, 0.5f);
                    itemControl.setOnFocusListener(this);
                    itemControls[index] = itemControl;

                    addChild(itemControl);
                }

                itemControl.setPosition(x, y, z);
                itemControl.setPostRotateY(currentAngle);


                // After rowItemCount items the layout wraps to the next row: y moves down one
                // rowDistance and the angle returns to the row start.
                column++;
                if (column >= rowItemCount)
                {
                    column = 0;
                    row++;
                    y += rowDistance;
                    currentAngle = startAngle;
                    if (row >= columnItemCount) break;
                }
                else
                {
                    currentAngle += itemAngle;
                }
            }

            // Puts the button row one rowDistance below the last full-page row, whatever number of
            // rows this page really fills.
            scrollY = (getHeight() - (rows - 1) * rowDistance) / 2 + (float)((double)rowDistance * rows);

            // Hides every cached control outside [page start, page start + itemsToAdd), so
            // controls from other pages stay cached but unseen.
            for (int i = 0; i < itemCount; i++)
            {
                if (i < (columns * rows * currentPage) || i >= ((columns * rows * currentPage) + itemsToAdd))
                {
                    Control itemControl = itemControls[i];
                    if (itemControl != null)
                    {
                        itemControl.setVisible(false);
                    }
                }
            }

            layoutArc();
        }
    }

    @Override
    public void update(long offset)
    {
        super.update(offset);

        // Runs the full refresh deferred by initialize; later refreshes come from the page
        // buttons.
        if (needsLayout)
        {
            needsLayout = false;
            refreshItems(true);
        }

        if (highlight != null)
        {
            // The highlight copies the focused control's position, moved 0.5 back in z, and its
            // pre-rotation, so it tilts with page buttons too.
            if (focusedControl != null)
            {
                highlight.setPosition(focusedControl.getPosX(),
                    focusedControl.getPosY(),
                    focusedControl.getPosZ() - 0.5f);
                highlight.setPreRotate(focusedControl.getPreRotateX(),
                    focusedControl.getPreRotateY());
                highlight.setVisible(true);
            }
            else
            {
                highlight.setVisible(false);
            }
        }
    }

    @Override
    public void initialize()
    {
        super.initialize();

       // The highlight is added with priority 10 and starts hidden until something takes focus.
       if (highlight != null)
       {
           highlight.setPosition(0, 0, 0);
           highlight.setPivot(0.5f, 0.5f);
           highlight.setPriority(10);
           highlight.setVisible(false);
           addChild(highlight);
       }

       if (prevButton != null)
       {
           // The page buttons grow by 1.2 when pressed only if there is no highlight to show
           // focus.
           prevButton.setPressedScale(highlight != null ? 1.0f : 1.2f);
           prevButton.setSize(buttonSize, buttonSize);
           prevButton.setPivot(0.5f, 0.5f);
           prevButton.setOnClickListener(new OnControlClick()
           {
               @Override
               public void onClick(Control control)
               {
                   // Paging keeps the cached controls (total is false), so moving between pages
                   // does not recreate items.
                   if (currentPage > 0)
                   {
                       currentPage -= 1;
                       refreshItems(false);
                   }
               }
           });
           prevButton.setOnFocusListener(this);
           prevButton.setVisible(false);
           addChild(prevButton);
       }

       if (nextButton != null)
       {
           nextButton.setPressedScale(highlight != null ? 1.0f : 1.2f);
           nextButton.setOnFocusListener(this);
           nextButton.setSize(buttonSize, buttonSize);
           nextButton.setPivot(0.5f, 0.5f);
           nextButton.setVisible(false);
           nextButton.setOnClickListener(new OnControlClick()
           {
               @Override
               public void onClick(Control control)
               {
                   if (currentPage < pageCount - 1)
                   {
                       currentPage += 1;
                       refreshItems(false);
                   }
               }
           });
           addChild(nextButton);
       }

       // Layout is deferred to update rather than done here.
       needsLayout = true;
    }

    @Override
    public void onFocus(Control control)
    {
        // Repeated focus on the same control does nothing. Otherwise the highlight is resized to
        // the control plus markerOffset and a sound plays.
        if (focusedControl != control)
        {
            focusedControl = control;

            if (highlight != null)
            {
                highlight.setSize(control.getWidth() + markerOffset, control.getHeight() +
                    markerOffset);
            }

            getSoundManager().playSound(0);
        }
    }

    @Override
    public void notifyFocus()
    {
    }

    @Override
    public void notifyBlur()
    {
    }

    @Override
    public void onBlur(Control control)
    {
        // Only the blur of the control that holds focus clears it, so a late blur from an old
        // control does not wipe a newer focus.
        if (focusedControl == control)
        {
            focusedControl = null;
        }
    }

    @Override
    public void release()
    {
        // Drops the button and item references after the parent release; clearItemControls
        // afterwards has nothing to remove.
        super.release();
        nextButton = null;
        prevButton = null;
        itemControls = null;
    }

    /**
     * Removes every created item from the children and nulls the array, so the next refresh asks
     * the adapter for fresh controls.
     */
    public void clearItemControls()
    {
        if (itemControls != null)
        {
            for (Control itemControl : itemControls)
            {
                if (itemControl != null)
                {
                    removeChild(itemControl);
                }
            }

            itemControls = null;
        }
    }

    public static class Builder
    {

    }
}
