/*
 * Builds the market screen: a tab bar with two titles over two app-list fragments, plus an action
 * bar offering home, tutorial and search. Picking a tab shows the matching fragment, a click on a
 * fragment asks it to update, and the search action pushes a SearchScene whose query comes back
 * through onSearchQuery to each fragment that reports isFeatured(). Each activation reloads both
 * fragments and sets the skybox from resources, and deactivation clears it again. The tutorial
 * flag "tutorial_market", written by MarketTutorialScene under the tag given in getNextScene, is
 * read once by isBackgroundScene.
 */
package in.bravebex.market.scenes;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.market.R;
import in.bravebex.market.controls.Tabs;
import in.bravebex.market.fragments.AppsFragment;

import java.util.ArrayList;

public class MarketScene extends ActionsScene implements OnControlClick, Tabs.OnTabsListener, SearchScene.OnSearchListener {
    private static final String TAG = MarketScene.class.getSimpleName();
    /**
     * Read by createActions to decide whether the home action (id 0) is offered; the setter only
     * changes this field.
     */
    private boolean homeVisible = true;
    protected EventBus eventBus = EventBus.getDefault();
    /**
     * Ensures the stored tutorial property is read on the first isBackgroundScene call only.
     */
    private boolean tutorialChecked = false;
    private AppsFragment featuredFragment = null;
    private AppsFragment appsFragment = null;
    private Tabs tabs = null;

    public MarketScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        setSize(34, 25);
    }

    @Override
    public Scene getNextScene() {
        // The tag becomes the property key under which the tutorial records that it was done, the
        // same key isBackgroundScene reads.
        MarketTutorialScene scene = new MarketTutorialScene(getSceneManager(), getResourcesManager(), getSoundManager());
        scene.setTag("tutorial_market");
        return scene;

    }

    @Override
    public boolean isBackgroundScene() {
        // The first call returns the stored flag (false when absent) and every later call returns
        // true.
        if (!tutorialChecked) {
            tutorialChecked = true;
            return getResourcesManager().getBooleanProperty("tutorial_market", false);
        }
        return true;
    }

    @Override
    protected void onShow() {
        super.onShow();
        setInteractive(getResourcesManager().isAutoClickEnabled());
    }

    @Override
    public void onTabSelected(Tabs control, int index) {
        // Tabs other than this scene's own are ignored; index 0 shows the apps list, 1 the
        // featured list, and any other index hides both.
        if (control == tabs) {
            appsFragment.setShown(index == 0);
            featuredFragment.setShown(index == 1);
        }
    }

    @Override
    public void onSearchQuery(String query) {
        // The two checks are independent, so a query reaches every fragment whose isFeatured() is
        // true.
        if (featuredFragment.isFeatured()) {
            featuredFragment.onSearchQuery(query);
        }
        if (appsFragment.isFeatured()) {
            appsFragment.onSearchQuery(query);
        }
    }

    public void setHomeVisible(boolean visible) {
        homeVisible = visible;
    }

    @Override
    public void onClick(Control view) {
        // Matched by identity against the two fragments; other controls are ignored.
        if (view == featuredFragment) {
            featuredFragment.tryUpdate();
        }
        if (view == appsFragment) {
            appsFragment.tryUpdate();
        }
    }

    @Override
    public void onActionSelected(int actionId) {
        super.onActionSelected(actionId);
        // Ids match those built in createActions: 0 home, 1 tutorial, 2 search.
        switch (actionId) {
            case 0:
                goBack();
                break;
            case 1:
                startNextScene();
                break;
            case 2:
                SearchScene scene = new SearchScene(getSceneManager(), getResourcesManager(), getSoundManager());
                // The listener is set before pushing so that the entered query comes back to
                // onSearchQuery here.
                scene.setSearchListener(this);
                pushScene(scene);
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setDampingY(1.8849556f);

        float w = getWidth();
        float h = getHeight();

        // With the 34 by 25 size set in the constructor, halfHeight is 12.5, so the tabs and both
        // fragments start at y = -12.5.
        float halfHeight = h / 2.0f;

        tabs = new Tabs(getResourcesManager());
        tabs.setPivotX(0.5f);
        tabs.setPosY(-halfHeight);
        tabs.setPriority(10);
        tabs.setSize(w, 3.0f);
        tabs.addTitle(getString(R.string.title_apps));
        tabs.addTitle(getString(R.string.title_featured_apps));
        tabs.setTabsListener(this);
        addControl(tabs);

        featuredFragment = new AppsFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        featuredFragment.setPosY(-halfHeight);
        featuredFragment.setPivotX(0.5f);
        // Only this fragment is flagged featured; the apps fragment keeps its default.
        featuredFragment.setFeatured(true);
        featuredFragment.setSize(w, h);
        addControl(featuredFragment);

        appsFragment = new AppsFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        appsFragment.setPosY(-halfHeight);
        appsFragment.setPivotX(0.5f);
        appsFragment.setSize(w, h);
        addControl(appsFragment);

        // show the fragment that matches the initially selected tab
        onTabSelected(tabs, tabs.getSelectedIndex());
    }

    @Override
    protected ArrayList<ActionItem> createActions() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        // When home is hidden the remaining ids stay 1 and 2, so onActionSelected needs no change.
        if (homeVisible) {
            actions.add(new ActionItem(0, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        }
        actions.add(new ActionItem(1, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)));
        actions.add(new ActionItem(2, R.drawable.search_normal, R.drawable.search_pressed, getString(R.string.actionbar_search)));
        return actions;
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // Both lists reload on every activation, not just the first.
        featuredFragment.reloadOrRefresh();
        appsFragment.reloadOrRefresh();
        getSceneManager().setSkybox(getResourcesManager().getCurrentSkybox());
        // Without a dialogue the scene fades in from fully transparent; with one it is made opaque
        // at once.
        if (!hasDialogue()) {
            setAlpha(0);
            animateAlpha(1);
        } else setAlpha(1);
    }

    @Override
    public void onDeactivate() {
        // The skybox is cleared before the base class deactivates.
        getSceneManager().setSkybox(null);
        super.onDeactivate();
    }

}
