/*
 * Runs a paged tutorial overlay on top of ActionsScene. onCreate sizes the pages array from
 * getPageCount, starts decoding the two dot bitmaps on a background thread, and shows the first
 * page through goToNextPage. showPage builds each page on its first visit, with a translucent
 * background, a row of page dots and subclass content from onPageCreated, then slides it in while
 * hidePage fades the previous page out to the left. Unconsumed clicks and the next action advance
 * the pages; past the last page, finishTutorial logs completion once and hides the page with
 * goBack. Because currentPage starts at -1, goToNextPage needs pages, which onCreate allocates.
 */
package in.bravebex.common.framework;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import in.bravebex.common.R;
import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.DoubleImageControl;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.logging.IActionTracker;

import java.util.ArrayList;

public class TutorialScene extends ActionsScene {

    private final long startDelayMs = 10;
    private final long endDelayMs = 20;
    /**
     * The X a hidden page slides to; the hide duration is 10 per unit of distance to it, so a page
     * at 0 hides over 30 * 10 = 300.
     */
    private final float hiddenOffsetX = -30;
    /**
     * The X a newly built page starts from; the show duration is 20 per unit, so a slide in from
     * 40 lasts 800.
     */
    private final float pageStartOffsetX = 40;

    /**
     * Stays null until onCreate, then holds one slot per page that showPage fills lazily;
     * isLastPage treats null as being on the last page.
     */
    private FrameLayout[] pages = null;
    private SharedTexture activeDotTexture;
    private SharedTexture inactiveDotTexture;
    /**
     * -1 means no page is shown yet, so the first goToNextPage hides nothing, because hidePage
     * ignores index -1, and then shows page 0.
     */
    private int currentPage;
    private boolean finished = false;
    private final IActionTracker actionTracker;

    /**
     * Dot layout in scene units: the gap between dot centres, each dot's size, and how far above
     * the scene's bottom the row sits.
     */
    private float dotSpacing = 1.0f;
    private float dotSize = 0.5f;
    private float dotRowOffsetY = 2.0f;

    public TutorialScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        activeDotTexture = new SharedTexture();
        inactiveDotTexture = new SharedTexture();
        currentPage = -1;

        // The tracker is taken once here and reports the start, complete and close events.
        actionTracker = sceneManager.getActionTracker();
        setSize(18, 18);
    }

    // True when there is no page after the current one
    private boolean isLastPage() {
        // createActions uses this to choose between the finish and next buttons.
        return pages == null || currentPage >= pages.length - 1;
    }

    /**
     * Every branch requests goBack when asked, including an out-of-range index or a page never
     * built, so close and finish leave the scene even with nothing to animate; on the animated
     * path goBack comes from onEnd or onCancel.
     */
    protected void hidePage(final int index, final boolean goBack){
        if(index >= 0 && index < pages.length) {
            final FrameLayout page = pages[index];
            if(page != null) {
                final Animation anim = startAnimation(new Animation() {
                    float startAlpha = 0;
                    float startPosX = 0;

                    private long duration;

                    @Override
                    public void onStart(Entity control) {
                        startAlpha = control.getAlpha();
                        startPosX = control.getPosX();
                        // Math.max keeps the duration at least 1 when the page already sits at
                        // hiddenOffsetX.
                        duration = Math.max(1, (long) (10.0f * Math.abs(startPosX - hiddenOffsetX)));

                        // The page is forced visible for the fade, because a page caught mid-show
                        // must stay drawn while it leaves.
                        control.setProperty("visible", 1);
                    }

                    @Override
                    public long getDuration() {
                        return duration;
                    }

                    @Override
                    public long getDelay() {
                        return 0;
                    }

                    @Override
                    public void onUpdate(Entity control, float progress) {
                        control.setAlpha(Utilities.remapValue(progress, 0.0f, 1.0f, startAlpha, 0.0f));
                        control.setPosX(Utilities.remapValue(progress, 0.0f, 1.0f, startPosX, hiddenOffsetX));
                    }

                    @Override
                    public int getRepeatCount() {
                        return 1;
                    }

                    @Override
                    public void onEnd(Entity control) {
                        control.setProperty("visible", 0);
                        if (goBack) goBack();
                    }

                    @Override
                    public void onCancel(Entity control) {
                        if (goBack) goBack();
                    }
                }, page, "page_" + index + "_" + hashCode(), (page.getPosX() == 0) ? resourcesManager.getAccelerateInterpolator() : resourcesManager.getLinearInterpolator());
                // When no animation is started, the end state is applied at once and goBack is
                // still honoured.
                if (anim == null){
                    page.setAlpha(0.0f);
                    page.setPosX(hiddenOffsetX);
                    page.setShown(false);
                    if (goBack) goBack();
                }
            }else{
                if (goBack) goBack();
            }
        }else{
            if (goBack) goBack();
        }
    }

    /**
     * A subclass hook that receives the page after its background and dots exist and before the
     * page is stored in pages.
     */
    public void onPageCreated(FrameLayout page, int pageIndex) {
    }

    protected void addDots(FrameLayout layout, int pageIndex, int pageCount) {
        // Centres the row on the page's width: width 18, 3 pages and spacing 1 give (18 - 2) / 2 =
        // 8, so the dots sit at X 8, 9 and 10.
        float posX = (layout.getWidth() - dotSpacing * (Math.max(0, (pageCount - 1))))/2.0f;
        for (int i = 0; i < pageCount; i++) {
            final DoubleImageControl dot = new DoubleImageControl();

            dot.setSize(dotSize, dotSize);
            dot.setPosition(posX, getHeight() - dotRowOffsetY, 0.0f);
            dot.setPivot(0.5f, 0.5f);
            dot.setSharedTextures(activeDotTexture, inactiveDotTexture);
            layout.addChild(dot);

            posX += dotSpacing;

            // The current page's dot gets progress 0 and every other dot gets 1.
            dot.setProgress((i == pageIndex) ? 0.0f : 1.0f);
        }
    }

    protected void addTextLines(FrameLayout page, String text, float line, float posX, float posY, float r, float g, float b) {
        String[] textLines = TextUtils.split(text, "\n");

        float linePosY = posY;
        for (String textLine : textLines) {
            TextboxControl textBox = new TextboxControl();
            textBox.setSize(0.0f, line);
            textBox.setPivot(0.5f, 0.5f);
            textBox.setPosition(posX, linePosY, 0.0f);
            textBox.setTint(r, g, b);
            textBox.setText(textLine);
            textBox.centerText();
            textBox.setFitText(true);

            page.addChild(textBox);

            linePosY += line;
        }
    }

    protected void finishTutorial() {
        // The finished flag makes completion log once, even when finish is triggered again while
        // the last page is still hiding.
        if (finished) return;
        finished = true;
        Bundle b = new Bundle();
        b.putString("TutorialId", getClass().getSimpleName());
        actionTracker.trackAction("Tutorial_Complete", b);

        hidePage(currentPage, true);
    }

    /**
     * Action 0 (close) hides the current page with goBack and logs the page reached and the total.
     * Action 1 (next or finish) defers to goToNextPage, which finishes after the last page.
     */
    @Override
    public void onActionSelected(int actionId) {
        switch (actionId) {
            case 0: {
                hidePage(currentPage, true);

                Bundle b = new Bundle();
                b.putString("TutorialId", getClass().getSimpleName());
                b.putString("Click", "Close");
                b.putInt("CurrentPage", currentPage);
                b.putInt("AllPages", (pages == null) ? 0 : pages.length);
                actionTracker.trackAction("Tutorial_Action", b);
            }break;
            case 1: {
                goToNextPage();
            }break;
        }
    }

    protected void showPage(int pageIndex) {
        if (pageIndex >= 0 && pageIndex < pages.length) {
            FrameLayout page = pages[pageIndex];
            if(page == null) {
                page = new FrameLayout(sceneManager, resourcesManager, soundManager);
                page.setSize(getWidth(), getHeight());
                page.setPivot(0.5f, 0.5f);
                // Later pages get lower Z: page 2 sits at -0.25.
                page.setPosition(pageStartOffsetX, 0, -(float)pageIndex * 0.125f);
                page.setAlpha(0.0f);
                addControl(page);

                RectangleControl background = new RectangleControl();
                background.setPosZ(0.2f);
                background.setSize(getWidth(), getHeight());
                background.setColor(0.12f, 0.12f, 0.12f);
                background.setAlpha(0.8f);
                page.addChild(background);

                addDots(page, pageIndex, pages.length);

                onPageCreated(page, pageIndex);
                // The page is stored only after onPageCreated, so a revisited page is reused
                // instead of being rebuilt.
                pages[pageIndex] = page;
            }

            final Animation anim = startAnimation(new Animation() {
                float startAlpha = 0;
                float startPosX = pageStartOffsetX;

                private long duration;

                @Override
                public void onStart(Entity control) {
                    control.setProperty("visible", 1);
                    startAlpha = control.getAlpha();
                    startPosX = control.getPosX();
                    // The start X is read live, so a page shown again from -15 slides back over 20
                    // * 15 = 300.
                    duration = Math.max(1, (long) (10.0f * 2.0f * Math.abs(startPosX)));
                }

                @Override
                public long getDuration() {
                    return duration;
                }

                @Override
                public long getDelay() {
                    return 0;
                }

                @Override
                public void onUpdate(Entity control, float progress) {
                    control.setAlpha(Utilities.remapValue(progress, 0.0f, 1.0f, startAlpha, 1.0f));
                    control.setPosX(Utilities.remapValue(progress, 0.0f, 1.0f, startPosX, 0.0f));
                }

                @Override
                public int getRepeatCount() {
                    return 1;
                }

                @Override
                public void onEnd(Entity control) {
                    control.setProperty("visible", 1);
                }

                @Override
                public void onCancel(Entity control) {
                }
            }, page, "page_" + pageIndex + "_" + hashCode(), resourcesManager.getDecelerateInterpolator());
            // When no animation is started, the page jumps straight to shown at X 0.
            if (anim == null) {
                page.setAlpha(1.0f);
                page.setShown(true);
                page.setPosX(0.0f);
            }
        }
    }

    @Override
    public boolean dispatchClick(@Nullable Control clickedControl) {
        // A click not consumed by the base scene advances the tutorial, and the scene reports
        // every click as handled.
        if(!super.dispatchClick(clickedControl)) {
            goToNextPage();
        }
        return true;
    }

    /**
     * Subclasses return their page count. With 0, onCreate's goToNextPage goes straight to
     * finishTutorial.
     */
    public int getPageCount() {
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Bundle b = new Bundle();
        b.putString("TutorialId", getClass().getSimpleName());
        actionTracker.trackAction("Tutorial_Start", b);

        setPosZ(10.0f);
        setDampingY((float)(Math.PI / 2.0f));

        // The dot bitmaps are decoded off the calling thread, and a failure is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activeDotTexture.setBitmap(BitmapFactory.decodeResource(
                        resourcesManager.getResources(),
                        R.drawable.dot_active
                    ));
                    inactiveDotTexture.setBitmap(BitmapFactory.decodeResource(
                        resourcesManager.getResources(),
                        R.drawable.dot_inactive
                    ));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

        // This must run before goToNextPage, which reads pages.length.
        pages = new FrameLayout[getPageCount()];

        goToNextPage();
    }

    @Override
    public void onDestroy() {
        // The GPU textures are released and the references cleared before the base scene tears
        // down.
        activeDotTexture.deleteTexture();
        inactiveDotTexture.deleteTexture();

        activeDotTexture = null;
        inactiveDotTexture = null;

        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> createActions() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        actions.add(new ActionItem(0, R.drawable.close_icon_normal, R.drawable.close_icon_pressed, resourcesManager.getString(R.string.actionbar_close)));
        if (isLastPage()) {
            actions.add(new ActionItem(1, R.drawable.check_icon_normal, R.drawable.check_icon_pressed, resourcesManager.getString(R.string.actionbar_finish)));
        }else {
            actions.add(new ActionItem(1, R.drawable.skip_normal, R.drawable.skip_pressed, resourcesManager.getString(R.string.actionbar_next)));
        }
        return actions;
    }

    protected void goToNextPage() {
        // Hides the old page without goBack, shows the next one, then refreshes the actions so the
        // button turns into finish on the last page.
        if (currentPage + 1 < pages.length) {
            hidePage(currentPage, false);
            showPage(++currentPage);

            updateActions();
        }else {
            finishTutorial();
        }
    }
}
