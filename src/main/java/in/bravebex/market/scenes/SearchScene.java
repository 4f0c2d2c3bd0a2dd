/*
 * Runs a keyboard search screen. Creating it posts SpeechCommandEvent(0) and destroying it posts
 * SpeechCommandEvent(1). While active it is registered on the default EventBus, so
 * SpeechResultEvent objects reach onEvent and are passed to the keyboard. Entered text is tracked
 * as "Market_Search", handed to the listener and the scene then goes back.
 */
package in.bravebex.market.scenes;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.KeyboardControl;
import in.bravebex.common.events.SpeechCommandEvent;
import in.bravebex.common.events.SpeechResultEvent;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.market.R;

import java.util.ArrayList;

public class SearchScene extends ActionsScene implements KeyboardControl.OnKeyboardListener {
    public interface OnSearchListener {
        void onSearchQuery(String query);
    }
    private KeyboardControl keyboard = null;
    /**
     * Called without a null check in onTextEntered, so setSearchListener has to be called before
     * any text is entered.
     */
    private OnSearchListener searchListener = null;

    public SearchScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public boolean isActive() {
        // Always reports active, whatever the base class would say.
        return true;
    }

    public void setSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }

    @Override
    public void onTextEntered(String text) {
        Bundle params = new Bundle();
        params.putString("Query",text);
        getSceneManager().getActionTracker().trackAction("Market_Search", params);
        // The listener gets the query before goBack, while this scene is still current.
        searchListener.onSearchQuery(text);
        goBack();
    }

    @Override
    public void onActionSelected(int actionId) {
        super.onActionSelected(actionId);
        switch (actionId) {
            case 0:
                goBack();
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setDampingY(1.5707964f);
        // Posted before the keyboard is built; the matching SpeechCommandEvent(1) is posted in
        // onDestroy.
        EventBus.getDefault().post(new SpeechCommandEvent(0));

        keyboard = new KeyboardControl(getResourcesManager());
        keyboard.setSize(100.0f, 100.0f);
        keyboard.setPosition(0, 1.0f, 0);
        keyboard.setKeyboardListener(this);
        // Passes the key "search_key" to the keyboard as its enter label.
        keyboard.setEnterLabel("search_key");
        addControl(keyboard);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().post(new SpeechCommandEvent(1));
        super.onDestroy();
    }

    public void onEvent(SpeechResultEvent event) {
        // Results are dropped unless the scene has started and the keyboard exists.
        if (isStarted() && keyboard != null) {
            keyboard.onEvent(event);
        }
    }


    @Override
    protected ArrayList<ActionItem> createActions() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return actions;
    }

    @Override
    public void onActivate() {
        super.onActivate();
        try {
            // Registration is paired with unregister in onDeactivate; EventBus throws on a second
            // registration, and that exception is printed and ignored.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The scene fades in from transparent each time it is activated.
        setAlpha(0);
        animateAlpha(1);
    }

    @Override
    public void onDeactivate() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDeactivate();
    }
}
