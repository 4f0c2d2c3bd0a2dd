/*
 * Callback pair told when a control gains or loses focus.
 */
package in.bravebex.common.controls;

public interface OnControlFocus {
    void onFocus(Control control);

    void onBlur(Control control);
}
