/*
 * Lays out a row of equal-width tab controls, one per title, and tracks which one is selected.
 * Titles are collected with addTitle, then initialize builds a ViewControl per title, inflating
 * its layout and writing the title once the view exists. A click reads the index stored on the
 * control and passes it to selectTab. selectTab moves the clickable flag from the old tab to the
 * new one and reports the change to the listener.
 */
package in.bravebex.market.controls;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.market.R;

import java.util.ArrayList;

public class Tabs extends FrameLayout {
    /**
     * Starts at 0, so the first tab counts as selected before any click; it can later hold an
     * index outside the built tabs, see selectTab.
     */
    private int selectedIndex = 0;
    private ArrayList<String> tabTitles = new ArrayList<>();
    private ArrayList<ViewControl> tabControls = new ArrayList<>();
    private OnTabsListener tabsListener = null;

    public Tabs(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    public void setTabsListener(final OnTabsListener tabsListener) {
        this.tabsListener = tabsListener;
    }

    @Override
    public void initialize() {
        // Tabs are built from the titles present at this call, so titles added afterwards get no
        // control; with no titles nothing is added.
        if(!tabTitles.isEmpty()){
            final float height = getHeight();
            // Each tab gets an equal share of the width, and left advances by that share: 300 wide
            // with 3 titles gives tabs 100 wide at 0, 100 and 200.
            final float width = getWidth() / tabTitles.size();
            float left = 0;

            for(int i = 0, size = tabTitles.size(); i < size; i++){
                final String title = tabTitles.get(i);
                final ViewControl tab = new ViewControl(getResourcesManager());
                tab.setPivot(0, 0);
                tab.setFixedSize(width, height);
                tab.setPosition(left, 0, 0);
                // the tab index is kept on the control to find the tab again on click
                tab.setTime(i);
                tab.setLayoutId(R.layout.tab_item);
                tab.setOnViewInflateListener(new ViewControl.OnViewInflateListener() {

                    @Override
                    public void onViewInflated(@NonNull View v) {
                        ((TextView)v.findViewById(R.id.title)).setText(title);
                        // The text is set after inflation, so the control is invalidated again to
                        // show it.
                        tab.invalidateView();
                    }
                });
                tab.setOnClickListener(new OnControlClick() {
                    @Override
                    public void onClick(Control control) {
                        selectTab((int) control.getTime());
                    }

                });
                // Only the tab at selectedIndex starts clickable; selectTab keeps that rule when
                // the selection moves.
                tab.setClickable(i == selectedIndex);
                tab.invalidateView();
                addChild(tab);
                tabControls.add(tab);
                left += width;
            }
        }
    }

    public void addTitle(final String title) {
        tabTitles.add(title);
    }

    /**
     * Does nothing when index is already selected, so the listener fires only on a change. The
     * range checks guard only the control updates: an out-of-range index is still stored and
     * reported to the listener.
     */
    public void selectTab(final int index) {
        if(index != selectedIndex){
            if(selectedIndex >= 0 && selectedIndex < tabControls.size()) {
                final ViewControl control = tabControls.get(selectedIndex);
                control.setClickable(false);
                control.invalidateView();
            }
            if(index >= 0 && index < tabControls.size()) {
                final ViewControl control = tabControls.get(index);
                control.setClickable(true);
                control.invalidateView();
            }
            selectedIndex = index;
            if(tabsListener != null){
                tabsListener.onTabSelected(this, selectedIndex);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public interface OnTabsListener {
        public void onTabSelected(final Tabs tabs, final int index);
    }
}
