/*
 * Callback that takes no arguments and returns nothing.
 */
package in.bravebex.common.framework;

public interface IEmptyAction {
    void execute();
}
