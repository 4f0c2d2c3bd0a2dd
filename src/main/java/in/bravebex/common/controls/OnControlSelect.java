/*
 * Callback that receives the control a selection happened on.
 */
package in.bravebex.common.controls;

public interface OnControlSelect {
    void onSelect(Control control);
}
