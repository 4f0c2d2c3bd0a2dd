/*
 * Callback that receives the control a click landed on.
 */
package in.bravebex.common.controls;

public interface OnControlClick {
    void onClick(Control control);
}
