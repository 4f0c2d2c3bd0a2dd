/*
 * Scrolls adapter-built items along a circular arc, where each item's depth, fade and shrink grow
 * with its distance from the selected one. initialize wires the highlight and two arrows and flags
 * a layout; the next update rebuilds every control through refreshItems(true) and focuses the
 * selected item. After that, each update turns a pending direction from a held touch or a focused
 * arrow into drag motion. It steps selectedIndex each time the drag passes half an item spacing,
 * and eases displayOffset toward dragOffset, laying out again with refreshItems(false) at each
 * step. Selection changes go through updateHighlight, which resizes the highlight and notifies
 * selectListener.
 */
package in.bravebex.common.controls.menus;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.OnControlSelect;
import in.bravebex.common.controls.OnControlTouch;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.TouchInfo;

public class SpiralMenuControl extends FrameLayout implements OnControlFocus, OnControlTouch
{
	private MenuAdapter adapter;

	private float radius;
	private float angleSpan;
	private float startAngle;
	private float itemSpacing;
	private float itemWidth;
	private float itemHeight;
	private float minScale;

	/**
	 * displayOffset is the animated scroll used for layout; dragOffset is the target it eases
	 * toward; both are in z units of itemSpacing.
	 */
	private float displayOffset;
	private float dragOffset;
	private float visibleMin;
	/**
	 * Items whose z offset falls outside [visibleMin, visibleMax] are hidden and never created;
	 * visibleMax also scales the fade and shrink.
	 */
	private float visibleMax;
	private float highlightMargin;
	private float flickSpeed;
	private float sensitivity;
	private float returnSpeed;
	private float deadZone;
	private float verticalOffset;

	private int selectedIndex;

	private Control[] itemControls;
	private Control focusedControl;
	private Control highlight;
	private Control rightArrow;
	private Control leftArrow;
	private TextboxControl emptyLabel;
	private boolean needsLayout;

	/**
	 * pendingDirection is set by a held touch or a focused arrow and consumed in the next update:
	 * 1 scrolls toward earlier items, -1 toward later ones.
	 */
	private int pendingDirection;
	private boolean scrollEnabled;
	private float touchDelta;
	private OnControlSelect selectListener;
	private OnControlClick highlightClickListener;

	protected SpiralMenuControl()
	{
		super(null);
	}

	/**
	 * Fits the highlight to the focused item plus highlightMargin and copies its scale, then
	 * reports the new selection and shows the menu.
	 */
	private void updateHighlight()
	{
		if (focusedControl != null)
		{
			highlight.setSize(focusedControl.getWidth() + highlightMargin, focusedControl
				.getHeight() + highlightMargin);
			highlight.setScale(focusedControl.getScale());

			if (selectListener != null)
			{
				selectListener.onSelect(focusedControl);
			}
		}

		setVisible(true);
	}

	/**
	 * A partial refresh before any controls exist does nothing, so only the first full layout
	 * builds them.
	 */
	private void refreshItems(boolean total)
	{
		if (total)
		{
			clearItemControls();
		}
		else if (itemControls == null)
		{
			return;
		}

		int itemCount = adapter.getCount();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;

		// With no items the arrows fade out, but only when an empty label is configured.
		if (itemCount == 0)
		{
			if (emptyLabel != null)
			{
				emptyLabel.setVisible(true);
				if (rightArrow != null)
				{
					rightArrow.animateAlpha(0f);
				}
				if (leftArrow != null)
				{
					leftArrow.animateAlpha(0f);
				}
			}
		}
		else
		{
			if (emptyLabel != null)
			{
				emptyLabel.setVisible(false);
			}

			if (rightArrow != null)
			{
				rightArrow.animateAlpha(1f);
			}

			if (leftArrow != null)
			{
				leftArrow.animateAlpha(1f);
			}

			if (!isVisible()) return;

			if (itemControls == null)
			{
				itemControls = new Control[itemCount];
			}

			// Item i sits at z offset (i - selectedIndex) * itemSpacing + displayOffset, so the
			// selected item is at displayOffset.
			float itemOffset = -selectedIndex * itemSpacing;
			float zOffset = itemOffset + displayOffset;

			for (int i = 0; i < itemCount; i++)
			{
				Control itemControl = itemControls[i];

				if (zOffset < visibleMin || zOffset > visibleMax)
				{
					if (itemControl != null)
					{
						itemControl.setVisible(false);
					}

					zOffset += itemSpacing;
					continue;
				}

				if (itemControl != null)
				{
					itemControl.setVisible(true);
				}
				else
				{
					itemControl = adapter.createControl();
					adapter.bindControl(itemControl, i);
					itemControl.setVisible(true);
					itemControl.setSize(itemWidth, itemHeight);
					itemControl.setPivot(0.5f, 0.5f);
					itemControl.setOnFocusListener(this);
					itemControl.setOnTouchListener(this);
					itemControls[i] = itemControl;

					addChild(itemControl);
				}

				// With visibleMax 10 and a z offset of 5, step is 0.5: alpha is 0.5, and with
				// minScale 0.4 the scale is 0.7. Items in front (negative step) keep alpha 1 and
				// scale 1 but keep turning past startAngle.
				float step = zOffset / visibleMax;
				double angle = startAngle - angleSpan * step;
				float scale = minScale + (1f - minScale) * Math.max(0f, Math.min(1f, 1f -
					step));

				float x = (float)Math.cos(angle) * radius + centerX;
				float y = (float)Math.sin(angle) * radius + centerY + verticalOffset;
				float z = zOffset;

				itemControl.setPosition(x, y, z);
				itemControl.setAlpha(1f - Math.max(0f, Math.min(1f, step)));
				itemControl.setScale(scale);

				zOffset += itemSpacing;
			}
		}
	}

	@Override
	public void update(long offset)
	{
		super.update(offset);

		if (needsLayout)
		{
			// Before any controls exist the selection and both offsets reset. Otherwise, if the
			// adapter has shrunk, the selection is clamped to its last item.
			if (itemControls == null || itemControls.length <= 0)
			{
				selectedIndex = 0;
				displayOffset = 0f;
				dragOffset = 0;
			}
			else
			{
				int itemCount = adapter.getCount();
				if (selectedIndex >= itemCount)
				{
					selectedIndex = itemCount - 1;
					displayOffset = 0f;
					dragOffset = 0;
				}
			}

			refreshItems(true);

			if (itemControls != null && itemControls.length > 0)
			{
				focusedControl = itemControls[selectedIndex];
				updateHighlight();
			}

			needsLayout = false;
		}

		if (!scrollEnabled) return;
		// A held touch sets a direction on every frame until touchDelta returns inside ±0.2, so
		// scrolling continues while the hold lasts.
		if (touchDelta <= -0.2f)
		{
			pendingDirection = 1;
		}
		else if (touchDelta >= 0.2f)
		{
			pendingDirection = -1;
		}

		float speed;

		if (pendingDirection != 0)
		{
			// A pending direction gives one frame at full flick speed and is then cleared.
			speed = pendingDirection > 0 ? flickSpeed : -flickSpeed;
			pendingDirection = 0;
		}
		else
		{
			float a = 0f;

			if (Math.abs(a) > deadZone)
			{
				float threshold = (a >= 0f) ? -deadZone : deadZone;
				speed = (a + threshold) * sensitivity;
			}
			else
			{
				speed = 0f;
			}
		}

		if (speed != 0f)
		{
			float halfSpacing = itemSpacing / 2f;
			// Frame time is capped at 500 ms, so a stall moves the drag at most half a second's
			// worth; flickSpeed 20 over 16 ms adds 0.32.
			dragOffset += speed * (Math.min(500, offset) / 1000f);
			int itemCount = adapter.getCount();

			// A negative drag moves toward later items. With spacing 2, a drag of -1.3 passes -1,
			// so it becomes 0.7 and the selection advances. displayOffset gains the same spacing,
			// so the layout does not jump and instead eases back.
			if (dragOffset < 0f)
			{
				// At the last item the drag is discarded, so scrolling stops at the end; the
				// positive branch does the same at index 0.
				if (selectedIndex + 1 >= itemCount)
				{
					dragOffset = 0f;
				}
				else
				{
					while (dragOffset < -halfSpacing)
					{
						dragOffset += itemSpacing;
						if (selectedIndex < itemCount - 1)
						{
							displayOffset += itemSpacing;
							selectedIndex += 1;
						}
					}
				}
			}

			if (dragOffset > 0f)
			{
				if (selectedIndex - 1 < 0)
				{
					dragOffset = 0f;
				}
				else
				{
					while (dragOffset > halfSpacing)
					{
						dragOffset -= itemSpacing;
						if (selectedIndex > 0)
						{
							displayOffset -= itemSpacing;
							selectedIndex -= 1;
						}
					}
				}
			}

			// A selection change moves focus and the highlight to the new item and notifies
			// selectListener.
			if (itemControls != null && focusedControl != itemControls[selectedIndex])
			{
				focusedControl = itemControls[selectedIndex];
				updateHighlight();
			}
		}

		if (dragOffset != displayOffset)
		{
			boolean decrease = displayOffset < dragOffset;
			float delta = Math.abs(displayOffset - dragOffset);
			// displayOffset moves toward dragOffset by at most returnSpeed times the capped frame
			// time and never overshoots; returnSpeed 10 at 16 ms gives 0.16 per frame.
			float returnDelta = Math.min(returnSpeed * Math.min(500, offset) / 1000f, delta);
			displayOffset += decrease ? returnDelta : -returnDelta;

			refreshItems(false);
		}

		if (highlight != null)
		{
			if (focusedControl != null)
			{
				// The highlight follows the focused item's position, 0.5 back in z.
				highlight.setPosition(focusedControl.getPosX(),
					focusedControl.getPosY(), focusedControl.getPosZ() - 0.5f);

				highlight.setVisible(true);
			}
			else
			{
				highlight.setVisible(false);
			}
		}
	}

	@Override
	public boolean onTouch(@NonNull TouchInfo info, @Nullable Control control)
	{
		// Only one pointer index is handled here; any other goes to the superclass.
		switch (info.getPointerIndex())
		{
			case 6:
			{
				// a gesture held longer than 300 ms sets the scroll direction
				if (info.getAction() == 2 && info.getEventTime() - info.getPressTime() > 300)
				{
					// touchDelta is pressure minus 0.5, so pressure 0.25 gives -0.25 and update
					// picks direction 1, while 0.6 gives 0.1, which sits inside the ±0.2 band and
					// does nothing. Any other event clears it.
					touchDelta = info.getPressure() - 0.5f;
				}
				else
				{
					touchDelta = 0f;
				}

				return true;
			}
		}

		return super.onTouch(info, control);
	}

	@Override
	public void onFocus(Control control)
	{

	}

	@Override
	public void onBlur(Control control)
	{

	}

	@Override
	public void initialize()
	{
		super.initialize();

		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;

		if (highlight != null)
		{
			highlight.setPosition(0, 0, 0);
			highlight.setPivot(0.5f, 0.5f);
			highlight.setPriority(10);
			highlight.setVisible(false);
			addChild(highlight);
			// Clicks on the highlight go to highlightClickListener, and its touches feed onTouch
			// just like the items do.
			highlight.setOnClickListener(highlightClickListener);
			highlight.setOnTouchListener(this);
		}

		if (rightArrow != null)
		{
			rightArrow.setFocusOverride(false);
			rightArrow.setPivot(0.5f, 0.5f);
			rightArrow.setSize(3f, 3f);
			// Arrows are 3 by 3, placed 2 units either side of the centre, and start transparent;
			// refreshItems fades them in once items exist.
			rightArrow.setAlpha(0f);
			rightArrow.setPriority(9);
			rightArrow.setPosition(centerX + 2f, centerY - 2f, 2.0f);

			rightArrow.setOnFocusListener(new OnControlFocus()
			{
				@Override
				public void onFocus(Control control)
				{
					// Focusing the right arrow queues direction -1, which drags negative and
					// selects the next item; the left arrow queues the previous item.
					pendingDirection = -1;
				}

				@Override
				public void onBlur(Control control)
				{

				}
			});

			addChild(rightArrow);
		}

		if (leftArrow != null)
		{
			leftArrow.setFocusOverride(false);
			leftArrow.setPivot(0.5f, 0.5f);
			leftArrow.setSize(3f, 3f);
			leftArrow.setAlpha(0f);
			leftArrow.setPriority(9);
			leftArrow.setPosition(centerX - 2f, centerY - 2f, 2.0f);

			leftArrow.setOnFocusListener(new OnControlFocus()
			{
				@Override
				public void onFocus(Control control)
				{
					pendingDirection = 1;
				}

				@Override
				public void onBlur(Control control)
				{

				}
			});

			addChild(leftArrow);
		}

		needsLayout = true;
	}

	@Override
	public void notifyClick()
	{
		// The click is reported for the focused item, not for the clicked control, and only while
		// scrolling is enabled.
		if (!scrollEnabled || clickListener == null || focusedControl == null) return;
		clickListener.onClick(focusedControl);
	}

	public void clearItemControls()
	{
		// Without an adapter the cached controls are left in place. Otherwise every created item
		// is removed and the array is nulled so the next full refresh rebuilds them.
		if (adapter == null || itemControls == null) return;

		for (Control itemControl : itemControls)
		{
			if (itemControl != null)
			{
				removeChild(itemControl);
			}
		}

		itemControls = null;
	}

	public static class Builder
	{

	}

	/**
	 * Routes any click into menu.notifyClick, so the click is reported for the focused item.
	 */
	static class MenuClickListener implements OnControlClick
	{
		SpiralMenuControl menu;

		@Override
		public void onClick(Control control)
		{
			menu.notifyClick();
		}
	}
}
