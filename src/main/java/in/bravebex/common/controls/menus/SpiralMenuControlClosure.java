package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;

class SpiralMenuControlClosure implements OnControlClick
{
	SpiralMenuControl menu;

	@Override
	public void onClick(Control control)
	{
		menu.notifyClick();
	}
}
