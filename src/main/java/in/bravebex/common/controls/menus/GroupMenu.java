/*
 * Shows a row of groups; each group's items share one x position, and only the group's selected
 * item is visible. initialize takes every control from the adapter, tags it with its group and
 * index, and flags a layout that the next update runs through layoutGroups; setVisible runs it
 * again. Focus callbacks store the tagged id in selectedId, which draw decodes to set the
 * highlights' progress, and clicks go straight to selectListener. The two highlights are not
 * children, so update and draw drive them directly and release frees them.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.DoubleImageControl;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.OnControlSelect;

import java.util.Arrays;

public class GroupMenu extends FrameLayout implements OnControlClick, OnControlFocus
{
	private float itemWidth;
	private float itemHeight;
	private float groupSpacing;
	private float edgeMargin;
	private float innerGap;

	/**
	 * Read again by layoutGroups and draw, so its group count must match what initialize built.
	 */
	private GroupMenuAdapter adapter;
	protected OnControlSelect selectListener;

	private DoubleImageControl primaryHighlight;
	private DoubleImageControl secondaryHighlight;

	/**
	 * groupSelections holds, per group, the index of the item shown; it starts at 0 for every
	 * group.
	 */
	private GroupItem[] groups;
	private int[] groupSelections;
	/**
	 * Encoded as group * 100 + item, the same as each control's time tag; -1 means nothing is
	 * focused.
	 */
	private int selectedId;

	private boolean needsLayout;

	protected GroupMenu()
	{
		super(null);
	}

	/**
	 * Every item of a group is placed at that group's x, but only the first in order is visible,
	 * and only while the menu is visible. With 4 items and selection 2, the order is 2, 0, 1, 3.
	 */
	private void layoutGroups()
	{
		int groupCount = adapter.getGroupCount();

		float xCoord = 0f;

		for (int i = 0; i < groupCount; i++)
		{
			GroupItem group = groups[i];
			int itemCount = group.items.length;
			int selection = groupSelections[i];
			int offset = 0;

			MenuItem item;

			// the selected item goes first, the rest keep their order
			for (int j = 0; j < itemCount; j++)
			{
				if (j == 0)
				{
					item = group.items[selection];
				}
				else
				{
					if (offset == selection)
					{
						offset++;
					}

					item = group.items[offset++];
				}

				Control control = item.control;

				item.offsetX = xCoord;
				item.offsetY = 0f;

				control.setPosition(xCoord, 0f, 0f);
				control.setVisible(visible && j == 0);
			}

			// Groups are spaced by itemWidth plus groupSpacing plus an edge margin on each side,
			// leaving room for the two highlight strips.
			xCoord += itemWidth + (groupSpacing + edgeMargin * 2f);
		}
	}

	@Override
	public void update(long offset)
	{
		super.update(offset);

		if (needsLayout)
		{
			needsLayout = false;
			layoutGroups();
		}

		// The highlights are not children, so they must be updated here.
		primaryHighlight.update(offset);
		secondaryHighlight.update(offset);
	}

	@Override
	public void draw(float[] view, float[] model, float[] perspective)
	{
		super.draw(view, model, perspective);

		int groupCount = adapter.getGroupCount();
		// Decodes the tag: 205 gives group 2 and item 5, which works only while each group has
		// fewer than 100 items.
		int groupId = selectedId / 100;
		int itemId = selectedId % 100;

		for (int i = 0; i < groupCount; i++)
		{
			GroupItem group = groups[i];
			int itemCount = group.items.length;

			// One pair of highlights is moved and drawn once per visible item, so progress and
			// position must be set just before each draw.
			for (int j = 0; j < itemCount; j++)
			{
				MenuItem item = group.items[j];

				if (item.control.isVisible())
				{
					boolean selected = i == groupId && j == itemId;
					primaryHighlight.setProgress(selected ? 1f : 0f);
					secondaryHighlight.setProgress(selected ? 1f : 0f);

					float x = item.control.getPosX();
					float y = item.control.getPosY();
					float z = item.control.getPosZ() - 0.1f;

					primaryHighlight.setPosition(x, y, z);
					// The strips are placed at the item's x and at x + itemWidth, 0.1 back in z;
					// only the primary's pivot is set to (1, 0).
					secondaryHighlight.setPosition(x + itemWidth, y, z);

					primaryHighlight.draw(view, model, perspective);
					secondaryHighlight.draw(view, model, perspective);
				}
			}
		}
	}

	@Override
	public void initialize()
	{
		int groupCount = adapter.getGroupCount();

		groups = new GroupItem[groupCount];
		groupSelections = new int[groupCount];
		Arrays.fill(groupSelections, 0);

		// Total width is the group widths plus the gaps between groups. For example, 3 groups of
		// width 4 with spacing 1 and margin 0.5 give 12 + 2 * 2 = 16; the max keeps zero groups at
		// width 0.
		setSize(groupCount * itemWidth + Math.max((groupCount - 1) * (groupSpacing + edgeMargin *
			2f), 0f), itemHeight);

		for (int i = 0; i < groupCount; i++)
		{
			int itemCount = adapter.getItemCount(i);
			GroupItem group = new GroupItem();
			groups[i] = group;
			group.items = new MenuItem[itemCount];
			for (int j = 0; j < itemCount; j++)
			{
				MenuItem item = new MenuItem();
				group.items[j] = item;
				Control control = adapter.getItem(i, j);
				// encodes group and item index as group * 100 + item
				control.setTime(i * 100 + j);
				control.setOnFocusListener(this);
				control.setOnClickListener(this);
				item.control = control;
				control.setSize(itemWidth, itemHeight);
				addChild(control);
			}
		}

		// The strips are edgeMargin wide and share this menu's parent provider, because they are
		// initialized by hand rather than through addChild.
		primaryHighlight.setSize(edgeMargin, itemHeight);
		primaryHighlight.setPivot(1f, 0f);
		secondaryHighlight.setSize(edgeMargin, itemHeight);
		primaryHighlight.setParentProvider(getParentProvider());
		secondaryHighlight.setParentProvider(getParentProvider());
		primaryHighlight.initialize();
		secondaryHighlight.initialize();

		needsLayout = true;
	}

	@Override
	public void onFocus(Control control)
	{
		// Focus sets the selection from the control's tag, and this drives the highlight progress
		// in draw.
		selectedId = (int)control.getTime();
	}

	@Override
	public void onBlur(Control control)
	{
		// Only the blur of the selected control clears it, so focus that has already moved on is
		// kept.
		if (selectedId == control.getTime())
		{
			selectedId = -1;
		}
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Visibility is applied to every item at once through layoutGroups, which needs the arrays
		// from initialize.
		super.setVisible(visible);
		layoutGroups();
	}

	@Override
	public void release()
	{
		if (primaryHighlight != null)
		{
			primaryHighlight.release();
		}

		if (secondaryHighlight != null)
		{
			secondaryHighlight.release();
		}

		super.release();
	}

	@Override
	public void onClick(Control control)
	{
		// Any item click is passed through unchanged, and the listener is optional.
		if (selectListener != null)
		{
			selectListener.onSelect(control);
		}
	}

	public static class Builder
	{

	}

	/**
	 * offsetX and offsetY record the layout position set in layoutGroups.
	 */
	private class MenuItem
	{
		public Control control;
		public float offsetX;
		public float offsetY;
	}

	private class GroupItem
	{
		public MenuItem[] items = null;
	}
}
