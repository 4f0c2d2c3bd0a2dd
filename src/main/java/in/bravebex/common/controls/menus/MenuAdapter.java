/*
 * Supplies the item count and creates and binds controls for the menus' lazy per-position layout.
 */
package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;

public interface MenuAdapter
{
	public Control createControl();

	public void bindControl(Control control, int position);

	public int getCount();
}
