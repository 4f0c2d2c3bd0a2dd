/*
 * Shows the details of one market app and lets the user install or launch it. setShortInfo must be
 * called before the scene is activated, because requestDetails reads the package id from
 * shortInfo. onActivate posts a details request on the EventBus when no full info is held yet. The
 * reply arrives in onEvent, which stores the AppInfo and refreshes every panel. Four ViewControls
 * inflate their layouts on their own schedule, and their inflate listeners capture child views and
 * call the same update methods, so each update checks both isDataLoaded and its views before
 * writing. Screenshot and icon images are fetched on background threads into the shared
 * MemoryCache, keyed by URL.
 */
package in.bravebex.market.scenes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractColumnsMenuControl;
import in.bravebex.common.controls.menus.AbstractMenuAdapter;
import in.bravebex.common.events.OrientationListenerEvent;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.logging.IActionTracker;
import in.bravebex.common.utils.HLog;
import in.bravebex.common.utils.MemoryCache;
import in.bravebex.market.R;
import in.bravebex.market.data.AppInfo;
import in.bravebex.market.data.MarketNotificationManager;
import in.bravebex.market.data.MetaInfo;
import in.bravebex.market.data.ScreenshotItem;
import in.bravebex.market.data.ShortAppInfo;
import in.bravebex.market.events.MarketDetailsEvent;
import in.bravebex.market.events.MarketRequestEvent;
import in.bravebex.market.views.RatingView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class DetailsScene extends ActionsScene {
    /**
     * Default bus, used both to post MarketRequestEvent and to deliver MarketDetailsEvent to
     * onEvent once onCreate has registered this scene.
     */
    private final EventBus eventBus;
    /**
     * Child views of the inflated layouts, filled in by the inflate listeners in onCreate. They
     * stay null until inflation, so every writer checks them first; onDestroy clears the header,
     * info and description ones.
     */
    private TextView titleView;
    private TextView dateView;
    private RatingView ratingView;
    private ImageView iconView;
    private TextView infoView;
    private TextView whatsNewTitleView;
    private TextView whatsNewView;
    private ImageView buttonIconView;
    private TextView buttonLabelView;
    private TextView descriptionView;

    /**
     * Whitelist of MetaInfo itemprop keys shown in the info text by updateWhatsNew; meta entries
     * with any other key are skipped.
     */
    private static final HashSet<String> infoKeys = new HashSet<String>();
    static {
        infoKeys.add("fileSize");
        infoKeys.add("numDownloads");
        infoKeys.add("operatingSystems");
        infoKeys.add("contentRating");
    }


    /**
     * Set through setShortInfo before activation; supplies the package id for requests, install
     * checks and launch, plus the title and score.
     */
    private ShortAppInfo shortInfo;
    private TextboxControl statusText;
    private ViewControl detailsControl;
    private ViewControl descriptionControl;
    private ViewControl additionalControl;
    private ViewControl buttonControl;

    /**
     * Null until a MarketDetailsEvent with state 1 arrives; the render listeners fade each panel
     * to 0 or 1 depending only on whether this is null.
     */
    private AppInfo fullInfo;

    // 0 - loading, 1 - loaded, 2 - error
    private int state;
    /**
     * Result of the last install check in refreshSaveButton; the button click uses it to choose
     * between launching and requesting an install.
     */
    private boolean installed;

    private AbstractColumnsMenuControl<ViewControl> screenshotsControl;
    private AbstractMenuAdapter<ViewControl> screenshotsAdapter;

    private final LayoutInflater inflater;
    /**
     * Shared bitmap cache keyed by image URL, read and filled by both the header icon loader and
     * the screenshot cells.
     */
    private final MemoryCache imageCache;

    /**
     * Decoded in onCreate and recycled in onDestroy; shown in screenshot cells while their image
     * loads and after a cell is recycled.
     */
    private Bitmap placeholderBitmap;

    private final IActionTracker actionTracker;

    /**
     * Carousel arrows, hidden until updateScreenshots finds at least one screenshot.
     */
    private ButtonControl prevButton;
    private ButtonControl nextButton;

    public DetailsScene(@NonNull SceneManager sceneManager,
                        @NonNull ResourcesManager resourcesManager,
                        @NonNull SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        eventBus = EventBus.getDefault();
        titleView = null;
        dateView = null;
        ratingView = null;
        iconView = null;
        descriptionView = null;
        infoView = null;
        whatsNewTitleView = null;
        whatsNewView = null;
        buttonLabelView = null;
        buttonIconView = null;
        shortInfo = null;
        statusText = null;
        descriptionControl = null;
        buttonControl = null;
        additionalControl = null;
        detailsControl = null;

        fullInfo = null;
        state = 0;
        installed = false;

        screenshotsControl = null;
        screenshotsAdapter = null;

        inflater = LayoutInflater.from(resourcesManager.getContext());
        imageCache = resourcesManager.getMemoryCache();

        placeholderBitmap = null;
        actionTracker = sceneManager.getActionTracker();
        prevButton = null;
        nextButton = null;
    }

    /**
     * Returns true only when PackageManager resolves the package; any exception from the lookup,
     * such as the package not being found, falls through to false, and an empty name returns false
     * without asking.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        if(!TextUtils.isEmpty(packagename)) {
            try {
                PackageManager pm = context.getPackageManager();
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (Exception ignored) { }
        }

        return false;
    }

    /**
     * Runs only once both button views exist and shortInfo has a non-empty id. It is called from
     * the details render listener, so the install state is checked again on each render and the
     * label flips after an install. It also centres the button on the details panel, e.g. top 2
     * and bottom -6 give posY -2.
     */
    private void refreshSaveButton() {
        if(buttonLabelView != null && buttonIconView != null && shortInfo != null && !TextUtils.isEmpty(shortInfo.getId())) {
            installed = isPackageInstalled(shortInfo.getId(), getResourcesManager().getContext());
            buttonLabelView.setText(installed ? R.string.saved : R.string.save);
            buttonIconView.setImageResource(installed ? R.drawable.saved : R.drawable.save);
            buttonControl.invalidateView();
            if(detailsControl != null) {
                buttonControl.setPosY((detailsControl.getTop() + detailsControl.getBottom()) / 2f);
            }
        }
    }

    private void updateHeader() {
        // Needs both loaded data and the inflated header views; whichever arrives second triggers
        // the fill.
        if(isDataLoaded() && titleView != null) {
            titleView.setText(fullInfo.getTitle());
            // The rating view takes a fraction, so a score of 4.0 becomes 0.8.
            ratingView.setScore(shortInfo.getScore() / 5.0);
            // Fills the market_text2 format string with the datePublished meta value;
            // Locale.ENGLISH keeps the formatting independent of the device locale.
            dateView.setText(String.format(Locale.ENGLISH, getString(R.string.market_text2), fullInfo.getMetaValue("datePublished")));

            final String coverUrl = fullInfo.getCoverUrl();
            // A cached icon is shown at once; otherwise the placeholder is shown and, if there is
            // a URL, a background thread fetches the icon.
            Bitmap icon = TextUtils.isEmpty(coverUrl) ? null : imageCache.get(coverUrl);
            if(icon != null) {
                iconView.setImageBitmap(icon);
            } else {
                iconView.setImageResource(R.drawable.preview_icon);
                if(!TextUtils.isEmpty(coverUrl)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because another loader may have cached this URL after
                            // the check above.
                            Bitmap newIcon = imageCache.get(coverUrl);
                            if(newIcon == null) {
                                try {
                                    URL url = new URL(coverUrl);
                                    URLConnection conn = url.openConnection();
                                    conn.connect();
                                    // try-with-resources closes the stream even when decoding
                                    // throws.
                                    try (InputStream stream = conn.getInputStream()) {
                                        newIcon = BitmapFactory.decodeStream(stream);
                                    }
                                    imageCache.put(coverUrl, newIcon);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // A failed download or decode leaves the placeholder in place.
                            if(newIcon != null) {
                                try {
                                    iconView.setImageBitmap(newIcon);
                                    detailsControl.invalidateView();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }

            // Redraws the panel so the new text appears without waiting for the icon.
            detailsControl.invalidateView();
        }
    }

    private void updateDescription() {
        if(isDataLoaded() && descriptionView != null) {
            // An empty or null description becomes an empty string, so Html.fromHtml is called
            // only with real text.
            descriptionView.setText(TextUtils.isEmpty(fullInfo.getDescription()) ? "" : Html.fromHtml(fullInfo.getDescription()));
            descriptionControl.invalidateView();
        }
    }

    private void updateWhatsNew() {
        // infoView, whatsNewTitleView and whatsNewView are set together by one inflate listener,
        // so checking infoView covers all three.
        if(isDataLoaded() && infoView != null) {
            whatsNewTitleView.setText(String.format(Locale.ENGLISH, getString(R.string.market_additional_whatsnew), fullInfo.getMetaValue("softwareVersion")));
            ArrayList<String> whatsNew = fullInfo.getWhatsNew();
            StringBuilder sb = new StringBuilder();
            // Joins the items with HTML line breaks, e.g. ["Fixes", "Speed"] gives
            // "Fixes<br/>Speed"; an empty list gives empty text.
            for(String item : whatsNew) {
                if(sb.length() > 0) {
                    sb.append("<br/>");
                }
                sb.append(item);
            }
            whatsNewView.setText(Html.fromHtml(sb.toString()));

            // The builder is cleared and reused for the info text.
            sb.delete(0, sb.length());
            for(MetaInfo info : fullInfo.getMetaInfos()) {
                String key = info.getItemprop();
                // An entry is shown only when it has a title and a whitelisted key, e.g. fileSize
                // with title "Size" renders as bold "Size" followed by its value.
                if(!TextUtils.isEmpty(info.getTitle()) && !TextUtils.isEmpty(key) && infoKeys.contains(key)) {
                    if(sb.length() > 0) {
                        sb.append("<br/>");
                    }
                    sb.append("<b>").append(info.getTitle()).append("</b> ").append(info.getValue());
                }
            }
            infoView.setText(Html.fromHtml(sb.toString()));
            additionalControl.invalidateView();
        }
    }

    private void updateStatus() {
        // A state outside 0 to 2 leaves the status text unchanged.
        switch(state) {
            case 0: // loading
                statusText.setText(getString(R.string.loading));
                statusText.animateAlpha(1.0f);
                break;
            case 1: // loaded
                statusText.animateAlpha(0.0f);
                break;
            case 2: // error
                statusText.setText(getString(R.string.touch_to_update));
                statusText.animateAlpha(1.0f);
                break;
        }
    }

    /**
     * Needs onCreate to have built the controls and shortInfo to be set. It hides all four panels
     * and shows the loading text until onEvent reports a result. It is used both on first
     * activation and as the retry after an error.
     */
    private void requestDetails() {
        detailsControl.setAlpha(0f);
        buttonControl.setAlpha(0f);
        additionalControl.setAlpha(0f);
        descriptionControl.setAlpha(0f);
        state = 0; // loading, until the answer comes
        updateStatus();

        Bundle bundle = new Bundle();
        bundle.putString("packageName", shortInfo.getId());
        // The language is fixed to English, matching the Locale.ENGLISH formatting used for the
        // header and version text.
        bundle.putString("locale", "en");
        // request type 2: application details
        eventBus.post(new MarketRequestEvent(2, bundle));
    }

    private void launchApp(String id) {
        try {
            // Tells the orientation listener to turn on before leaving for the other app;
            // onActivate turns it off again on return.
            EventBus.getDefault().post(new OrientationListenerEvent(true));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failure in looking up the launch intent or starting the activity is printed and
        // swallowed, so the scene stays usable.
        try {
            Context context = getResourcesManager().getContext();
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(id);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateScreenshots() {
        // Stays 0 when there is no carousel or no screenshots, so the arrows are hidden in those
        // cases.
        float alpha = 0f;

        if(screenshotsControl != null) {
            int itemsCount = screenshotsAdapter.getItemCount();
            if(itemsCount > 0) {
                // A rebuild is requested only when there is something to show.
                screenshotsControl.requestRebuild();
            }

            if(detailsControl != null) {
                // Keeps the carousel just below the details panel, e.g. a panel bottom at -4 puts
                // it at -3.
                screenshotsControl.setPosY(detailsControl.getBottom() + 1.0f);
            }

            alpha = itemsCount != 0 ? 1f : 0f;
        }

        if(prevButton != null) {
            prevButton.setAlpha(alpha);
        }

        if(nextButton != null) {
            nextButton.setAlpha(alpha);
        }
    }

    private boolean isDataLoaded() {
        // A stored AppInfo alone is not enough: after an error event state is 2, so old data is
        // not written into the views.
        return fullInfo != null && state == 1;
    }

    public void setShortInfo(ShortAppInfo info) {
        shortInfo = info;
    }

    @Override
    public void onActionSelected(int actionId) {
        goBack();
    }

    @Override
    public boolean dispatchClick(@Nullable Control control) {
        // A click that no control handles retries the request while in the error state, matching
        // the touch_to_update text. Returning true always stops the click here.
        if(!super.dispatchClick(control)) {
            if (state == 2) {
                requestDetails();
            }
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setBackgroundAlpha(0f);
        setDefaultDistance(0f);
        setBackgroundDistance(9.0f);
        setDampingY(3.1415927f);
        // The scene starts invisible; onActivate fades it in unless a dialogue covers it.
        setAlpha(0.0f);

        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.preview_icon);

        statusText = new TextboxControl();
        statusText.setSize(10.0f, 1.0f);
        statusText.setPivot(0.5f, 0.5f);
        statusText.setPosition(0.0f, 0.0f, 16.0f);
        statusText.centerText();
        addControl(statusText);
        // state is still 0, so this shows the loading text before any request is made.
        updateStatus();

        try {
            // The isRegistered check avoids registering twice, which EventBus rejects with an
            // exception.
            if(!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        detailsControl = new ViewControl(getResourcesManager());
        detailsControl.setLayoutId(R.layout.market_details_main);
        detailsControl.setPivot(0.5f, 0.0f);
        detailsControl.setFixedSize(20.0f, 0.0f);
        detailsControl.setPosition(0.0f, -7.0f, 15.0f);
        detailsControl.setAlpha(0.0f);
        // Captures the header views and fills them if data has already arrived.
        detailsControl.setOnViewInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                titleView = (TextView) view.findViewById(R.id.title);
                ratingView = (RatingView) view.findViewById(R.id.rating);
                iconView = (ImageView) view.findViewById(R.id.icon);
                dateView = (TextView) view.findViewById(R.id.text2);
                updateHeader();
            }
        });
        // Runs on each render of the details panel; the button and the carousel are placed
        // relative to its top and bottom, so they are repositioned here.
        detailsControl.setOnRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl control) {
                detailsControl.animateAlpha((fullInfo == null) ? 0f : 1f);
                refreshSaveButton();
                updateScreenshots();
            }
        });
        addControl(detailsControl);

        buttonControl = new ViewControl(getResourcesManager());
        buttonControl.setLayoutId(R.layout.market_details_button);
        buttonControl.setPivot(0.5f, 0.5f);
        buttonControl.setFixedSize(5.0f, 0.0f);
        buttonControl.setPosition(8.333333f, -6.0f, 14.5f);
        buttonControl.setAlpha(0.0f);
        // Focused button grows by ten percent and returns to normal size on blur.
        buttonControl.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocus(Control control) {
                control.setScale(1.1f);
            }

            @Override
            public void onBlur(Control control) {
                control.setScale(1.0f);
            }
        });
        buttonControl.setOnClickListener(new OnControlClick() {
            @Override
            public void onClick(Control control) {
                // Reads shortInfo at click time; any failure, including a missing shortInfo, is
                // logged rather than thrown into the scene.
                try {
                    final String id = shortInfo.getId();

                    Bundle analyticsData = new Bundle();
                    analyticsData.putString("Package", id);

                    // Not installed: records a request, posts a notification for the package and
                    // shows the install message dialogue. Installed: records a run and launches
                    // the app.
                    if (!installed) {
                        actionTracker.trackAction("Market_Request", analyticsData);
                        MarketNotificationManager notificationManager = MarketNotificationManager.getInstance();
                        notificationManager.showNotification(getResourcesManager().getContext(), id, shortInfo.getTitle());
                        showDialogue(new InstallMessageScene(getSceneManager(), getResourcesManager(), getSoundManager()), false);
                    } else {
                        actionTracker.trackAction("Market_Run", analyticsData);
                        launchApp(id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.error("DetailsScene", e.toString());
                }
            }
        });
        buttonControl.setOnViewInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                buttonLabelView = (TextView) view.findViewById(R.id.label);
                buttonIconView = (ImageView) view.findViewById(R.id.icon);
                // Sets the label and icon as soon as the button views exist.
                refreshSaveButton();
            }
        });
        buttonControl.setOnRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl control) {
                buttonControl.animateAlpha((fullInfo == null) ? 0f : 1f);
            }
        });
        addControl(buttonControl);

        // Info and what's new panel, at the same position as the details panel but pre-rotated the
        // opposite way from the description panel.
        additionalControl = new ViewControl(getResourcesManager());
        additionalControl.setPivot(0.5f, 0.0f);
        additionalControl.setRadius(4.0f);
        additionalControl.setSegmentCount(10);
        additionalControl.setLayoutId(R.layout.market_details_additional);
        additionalControl.setFixedSize(20.0f, 0.0f);
        additionalControl.setPosition(0f, -7.0f, 15.0f);
        additionalControl.setPreRotate(0.0, 1.4);
        additionalControl.setAlpha(0.0f);
        additionalControl.setOnViewInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                infoView = (TextView) view.findViewById(R.id.info_text);
                whatsNewTitleView = (TextView) view.findViewById(R.id.whatsnew_title);
                whatsNewView = (TextView) view.findViewById(R.id.whatsnew_text);
                updateWhatsNew();
            }
        });
        additionalControl.setOnRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl control) {
                additionalControl.animateAlpha((fullInfo == null) ? 0f : 1f);
            }
        });
        addControl(additionalControl);

        // Description panel, pre-rotated by -1.4 to mirror the additional panel.
        descriptionControl = new ViewControl(getResourcesManager());
        descriptionControl.setPivot(0.5f, 0.0f);
        descriptionControl.setRadius(4.0f);
        descriptionControl.setSegmentCount(10);
        descriptionControl.setLayoutId(R.layout.market_details_description);
        descriptionControl.setFixedSize(20.0f, 0.0f);
        descriptionControl.setPosition(0.0f, -7.0f, 15.0f);
        descriptionControl.setPreRotate(0.0, -1.4);
        descriptionControl.setAlpha(0.0f);
        descriptionControl.setOnViewInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                descriptionView = (TextView) view.findViewById(R.id.description);
                updateDescription();
            }
        });
        descriptionControl.setOnRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl control) {
                descriptionControl.animateAlpha((fullInfo == null) ? 0f : 1f);
            }
        });
        addControl(descriptionControl);

        // Screenshot carousel: a 15-wide strip with 5 by 5 cells and three one-item columns
        // visible, so 3 × 5 fills the width.
        screenshotsControl = new AbstractColumnsMenuControl<>(getResourcesManager());
        screenshotsControl.setSize(15.0f, 5.0f);
        screenshotsControl.setCellSize(5.0f, 5.0f);
        screenshotsControl.setMargin(0.1f);
        screenshotsControl.setPivot(0.5f, 0.0f);
        screenshotsControl.setPosition(0.0f, -3.0f, 15.0f);
        screenshotsAdapter = new AbstractMenuAdapter<ViewControl>() {
            @Override
            public int getItemCount() {
                // Zero while no data is loaded or the app has no screenshots, which also hides the
                // arrows through updateScreenshots.
                return (fullInfo == null || fullInfo.getScreenshots().isEmpty()) ? 0 : fullInfo.getScreenshots().size();
            }

            @Override
            public void bindItem(final ViewControl control, int index) {
                final ScreenshotItem screenshot = fullInfo.getScreenshots().get(index);
                final String imageUrl = screenshot.getUrl();

                control.setOnClickListener(new OnControlClick() {
                    @Override
                    public void onClick(Control control) {
                        // Falls back to the thumbnail URL when there is no full-size URL; with
                        // neither, the click does nothing.
                        String fullUrl = screenshot.getFullUrl();
                        if(TextUtils.isEmpty(fullUrl)) {
                            fullUrl = screenshot.getUrl();
                        }

                        if(!TextUtils.isEmpty(fullUrl)) {
                            ScreenshotScene scene = new ScreenshotScene(getSceneManager(), getResourcesManager(), getSoundManager());
                            scene.setImageUrl(fullUrl);
                            showDialogue(scene, false);
                        }
                    }
                });
                Bitmap bitmap = TextUtils.isEmpty(imageUrl) ? null : imageCache.get(imageUrl);
                HLog.debug(DetailsScene.class.getSimpleName(), "bindControl: " + index + "  bitmap: " + bitmap);
                if(bitmap != null) {
                    ((ImageView)control.findViewById(R.id.icon)).setImageBitmap(bitmap);
                } else {
                    ((ImageView)control.findViewById(R.id.icon)).setImageBitmap(placeholderBitmap);

                    if(!TextUtils.isEmpty(imageUrl)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again in case another cell's thread cached the same URL
                                // first.
                                Bitmap newBitmap = imageCache.get(imageUrl);
                                if(newBitmap == null) {
                                    try {
                                        URL url = new URL(imageUrl);
                                        URLConnection conn = url.openConnection();
                                        conn.connect();
                                        try (BufferedInputStream stream = new BufferedInputStream(conn.getInputStream())) {
                                            newBitmap = BitmapFactory.decodeStream(stream);
                                        }
                                        imageCache.put(imageUrl, newBitmap);
                                        // the cell may show another screenshot by now: rebind this one from the cache
                                        if(newBitmap != null) screenshotsControl.markDirty(index);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                    }
                }

                // Redraws and shows the cell whether it got a real image or the placeholder.
                control.invalidateView();
                control.setShown(true);
            }

            @Override
            public void unbindItem(ViewControl control) {
            }

            @Override
            public void recycleItem(ViewControl control) {
                ((ImageView)control.findViewById(R.id.icon)).setImageBitmap(placeholderBitmap);
                control.invalidateView();
                control.setShown(false);
            }

            @Override
            public int getVisibleColumns() {
                return 3;
            }

            @Override
            public int getItemsPerColumn() {
                return 1;
            }

            @Override
            public ViewControl createItem(float width, float height) {
                ViewControl item = new ViewControl(getResourcesManager());
                item.setAlpha(0.0f);
                item.setPivot(0.5f, 0.5f);
                item.setFixedSize(width, height);
                item.setView(inflater.inflate(R.layout.screenshot_item, null));
                return item;
            }
        };
        screenshotsControl.setAdapter(screenshotsAdapter);
        addControl(screenshotsControl);

        // Left arrow: gaining focus moves the carousel back by one.
        prevButton = new ButtonControl();
        prevButton.setFocusOverride(false);
        Bitmap prevNormal = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_normal);
        Bitmap prevPressed = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_pressed);
        prevButton.setTextures(prevNormal, prevPressed);
        prevNormal.recycle();
        prevPressed.recycle();

        prevButton.setPivot(0.5f, 0.5f);
        prevButton.setSize(3.0f, 3.0f);
        prevButton.setPressedScale(1.0f);
        prevButton.setPosition(-9.0f, 1.0f, 12.0f);
        prevButton.setAlpha(0f);
        prevButton.setPriority(-10);
        prevButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocus(Control control) {
                // Moves only when the carousel is at rest (target equals current), so holding
                // focus does not queue several moves during one animation.
                if(screenshotsControl.getTargetIndex() == screenshotsControl.getCurrentIndex()) {
                    screenshotsControl.movePrevious();
                }
            }

            @Override
            public void onBlur(Control control) {

            }
        });
        addControl(prevButton);

        nextButton = new ButtonControl();
        nextButton.setFocusOverride(false);
        Bitmap nextNormal = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_normal);
        Bitmap nextPressed = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_pressed);
        nextButton.setTextures(nextNormal, nextPressed);
        nextNormal.recycle();
        nextPressed.recycle();

        nextButton.setAlpha(0f);
        nextButton.setSize(3.0f, 3.0f);
        nextButton.setPivot(0.5f, 0.5f);
        nextButton.setPosition(9.0f, 1.0f, 12.0f);
        nextButton.setPressedScale(1.0f);
        nextButton.setPriority(-10);
        nextButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocus(Control control) {
                // Same rule as the left arrow: one step forward, and only while the carousel is at
                // rest.
                if(screenshotsControl.getTargetIndex() == screenshotsControl.getCurrentIndex()) {
                    screenshotsControl.moveNext();
                }
            }

            @Override
            public void onBlur(Control control) {

            }
        });
        addControl(nextButton);
    }

    @Override
    public void onDestroy() {
        titleView = null;
        dateView = null;
        descriptionView = null;
        ratingView = null;
        iconView = null;
        infoView = null;
        whatsNewTitleView = null;
        whatsNewView = null;

        try {
            if(placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
                placeholderBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Receives the market reply through EventBus. Only state 1 replaces fullInfo and refreshes
     * every panel. Any other state keeps the old fullInfo but makes isDataLoaded false. The status
     * text is updated in all cases.
     */
    public void onEvent(MarketDetailsEvent event) {
        state = event.state;

        if(state == 1) {
            fullInfo = event.appInfo;
            updateHeader();
            updateWhatsNew();
            updateDescription();
            refreshSaveButton();
            updateScreenshots();
        }
        updateStatus();
    }

    @Override
    protected ArrayList<ActionItem> createActions() {
        final ArrayList<ActionItem> result = new ArrayList<>();

        result.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));

        return result;
    }

    @Override
    public void onActivate() {
        super.onActivate();
        setBackgroundAlpha(0.0f);
        setDefaultAlpha(1.0f);
        // Stays hidden while a dialogue is shown over the scene.
        if (!hasDialogue()) {
            animateAlpha(1.0f);
        }

        // Requests only when nothing is held, so returning from the install or screenshot dialogue
        // does not fetch again.
        if(fullInfo == null) {
            requestDetails();
        }

        try {
            // Turns the orientation listener off while this scene is active; launchApp turns it
            // back on.
            EventBus.getDefault().post(new OrientationListenerEvent(false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
