package in.bravebex.common.framework;

import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.menus.ActionsMenuControl;
import in.bravebex.common.utils.Constants;

import java.util.ArrayList;

/**
 * A scene with an action bar below its content: the items that createActions() returns, each an
 * icon with its title on the arc of an ActionsMenuControl. A click plays the click sound and calls
 * onActionSelected(id); updateActions() rebuilds the bar. The bar stays at the default distance
 * from the user, wherever the scene itself sits.
 */
public class ActionsScene extends Scene {
    private static final float CELL_SIZE = 2.5f;
    private static final float ICON_SIZE = 1.6f;

    private ActionsMenuControl<FrameLayout> actionsMenu = null;
    private volatile ArrayList<ActionItem> actions = new ArrayList<>();
    private boolean menuOpen = false;

    public ActionsScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    /** The scene's actions; the base scene has none. */
    protected ArrayList<ActionItem> createActions() {
        return new ArrayList<>();
    }

    /** Rebuilds the action bar from createActions(). */
    protected void updateActions() {
        actions = createActions();
        if (actionsMenu != null) {
            actionsMenu.requestRebuild();
        }
    }

    /** Called when an action item is clicked. */
    public void onActionSelected(int actionId) {
    }

    /** True while the gaze is on the action bar. */
    public boolean isMenuOpen() {
        return menuOpen;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        actionsMenu = new ActionsMenuControl<>(resourcesManager);
        actionsMenu.setCellSize(CELL_SIZE, CELL_SIZE);
        actionsMenu.setPivot(0.5f, 0.5f);
        // on top of the content, and gazed at before it
        actionsMenu.setPriority(10);
        actionsMenu.setPosY(Math.max(getHeight() / 2f, 5f) + 1.5f);
        actionsMenu.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocus(Control control) {
                menuOpen = true;
            }

            @Override
            public void onBlur(Control control) {
                menuOpen = false;
            }
        });
        actionsMenu.setAdapter(new ActionsMenuControl.ActionsMenuAdapter<FrameLayout>() {
            @Override
            public int getItemCount() {
                return actions.size();
            }

            @Override
            public FrameLayout createItem(float width, float height) {
                final FrameLayout item = new FrameLayout(sceneManager, resourcesManager, soundManager);
                item.setSize(width, height);
                item.setPivot(0.5f, 0.5f);

                final ButtonControl icon = new ButtonControl();
                icon.setSize(ICON_SIZE, ICON_SIZE);
                icon.setPivot(0.5f, 0.5f);
                icon.setPosition(width / 2f, height / 2f - 0.3f, 0);
                item.addChild(icon);

                final TextboxControl title = new TextboxControl();
                title.setSize(0, 0.5f);
                title.setPivot(0.5f, 0.5f);
                title.setPosition(width / 2f, height - 0.2f, 0);
                title.centerText();
                title.setFitText(true);
                // only the icon takes the gaze and the click
                title.setEnabled(false);
                item.addChild(title);
                return item;
            }

            @Override
            public void unbindItem(FrameLayout item) {
                item.getChild(0).setOnClickListener(null);
            }

            @Override
            public void bindItem(FrameLayout item, int index) {
                final ActionItem action = actions.get(index);
                ((ButtonControl) item.getChild(0)).setTextures(
                        BitmapFactory.decodeResource(getResources(), action.normalIcon),
                        BitmapFactory.decodeResource(getResources(), action.pressedIcon));
                ((TextboxControl) item.getChild(1)).setText(action.title);
                item.getChild(0).setOnClickListener(new OnControlClick() {
                    @Override
                    public void onClick(Control control) {
                        soundManager.playSound(0);
                        onActionSelected(action.id);
                    }
                });
            }
        });
        addControl(actionsMenu);

        updateActions();
    }

    @Override
    public void onActivate() {
        super.onActivate();

        // the scene now sits at its shown distance; keep the bar at the default one
        actionsMenu.setPosZ(Constants.DEFAULT_DISTANCE - getPosZ());
    }

    public static class ActionItem {
        private final int id;
        private final int normalIcon;
        private final int pressedIcon;
        private final String title;

        public ActionItem(int id, @DrawableRes int normalIcon, @DrawableRes int pressedIcon, String title) {
            this.id = id;
            this.normalIcon = normalIcon;
            this.pressedIcon = pressedIcon;
            this.title = title;
        }
    }
}
