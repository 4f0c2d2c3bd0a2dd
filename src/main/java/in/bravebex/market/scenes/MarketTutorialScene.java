/*
 * Shows a two-page market tutorial: onPageCreated fills page 0 with a welcome title, a picture and
 * body text, and page 1 with an icon, the activity panel title, a picture and text. The key given
 * through setTag decides where completion is stored. Finishing the tutorial, or choosing action 0,
 * writes true under that key to the resources manager, which MarketScene reads to decide whether
 * the tutorial is shown again.
 */
package in.bravebex.market.scenes;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TutorialScene;
import in.bravebex.market.R;

public class MarketTutorialScene extends TutorialScene {
    /**
     * Null until setTag is called; while null or empty nothing is stored on completion.
     */
    protected String tutorialKey = null;

    public MarketTutorialScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    private void addWelcomePage(FrameLayout page) {
        float halfWidth = page.getWidth() / 2.0f;
        float halfHeight = page.getHeight() / 2.0f;

        // posY starts at 2 and gains the padding of 2, so the first line sits at y = 4 and the
        // second at y = 5.4.
        float posY = 2;
        float padding = 2;
        posY += padding;
        addTextLines(page, getString(R.string.tutorial_market_welcome), 1.3f, halfWidth, posY, 1, 1, 1);
        posY += 1.4f;
        addTextLines(page, getString(R.string.tutorial_market_title), 1.3f, halfWidth, posY, 0.96f, 0.55f, 0.13f);

        ImageControl canvas = new ImageControl();
        canvas.setPivot(0.5f, 0.5f);
        canvas.setSize(4.0f, 4.0f);
        // Centred half a unit below the middle, this 4 by 4 image spans halfHeight - 1.5 to
        // halfHeight + 2.5, leaving one unit above the text at halfHeight + 3.5.
        canvas.setPosition(halfWidth, halfHeight + 0.5f, 0);
        canvas.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_welcome_market));
        page.addChild(canvas);

        addTextLines(page, getString(R.string.tutorial_market_text), 0.9f, halfWidth, halfHeight + 3.5f, 0.8f, 0.8f, 0.8f);
    }

    private void addActivityPanelPage(FrameLayout page) {
        float halfWidth = page.getWidth() / 2.0f;
        float halfHeight = page.getHeight() / 2.0f;

        ImageControl canvas = new ImageControl();
        canvas.setPivot(0.5f, 0.5f);
        canvas.setSize(1.0f, 1.0f);
        // The small icon sits at y = 2, two units above the title placed at y = 4.
        canvas.setPosition(halfWidth, 2, 0);
        canvas.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        page.addChild(canvas);
        float posY = 2;
        float padding = 2;
        posY += padding;
        addTextLines(page, getString(R.string.tutorial_activity_panel_title), 1.3f, halfWidth, posY, 1, 1, 1);

        canvas = new ImageControl();
        canvas.setPivot(0.5f, 0.5f);
        canvas.setSize(5.0f, 5.0f);
        // This 5 by 5 image spans halfHeight - 2 to halfHeight + 3, half a unit above the text
        // below it.
        canvas.setPosition(halfWidth, halfHeight + 0.5f, 0);
        canvas.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_activity_panel));
        page.addChild(canvas);

        addTextLines(page, getString(R.string.tutorial_activity_panel_text), 0.9f, halfWidth, halfHeight + 3.5f, 0.8f, 0.8f, 0.8f);
    }

    @Override
    public void onPageCreated(FrameLayout page, int index) {
        // getPageCount returns 2, so only indices 0 and 1 are filled; any other index leaves the
        // page empty.
        switch (index) {
            case 0: {
                addWelcomePage(page);
                break;
            }
            case 1: {
                addActivityPanelPage(page);
                break;
            }
        }
    }

    @Override
    protected void finishTutorial() {
        // The flag is stored before the base class finishes the tutorial.
        setTutorialDone();
        super.finishTutorial();
    }

    @Override
    public void onActionSelected(int actionId) {
        // Close (0) ends the tutorial too, and it is not shown again
        if (actionId == 0) {
            setTutorialDone();
        }
        super.onActionSelected(actionId);
    }

    private void setTutorialDone() {
        // TextUtils.isEmpty covers both null and "", so an untagged tutorial records nothing.
        if (!TextUtils.isEmpty(tutorialKey)) {
            getResourcesManager().setBooleanProperty(tutorialKey, true);
        }
    }

    @Override
    public void setTag(String key) {
        // Keeps the key for setTutorialDone without calling the base setTag.
        tutorialKey = key;
    }

    @Override
    public int getPageCount() {
        return 2;
    }
}
