/*
 * Supplies GroupMenu with its group count, item counts and ready-made item controls.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;

public interface GroupMenuAdapter
{
	public int getGroupCount();

	public int getItemCount(int group);

	public Control getItem(int group, int position);
}
