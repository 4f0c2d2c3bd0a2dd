/*
 * Shows a paged grid of market apps with a search bar, and gets its data over the EventBus.
 * requestItems clears the list, sets the loading state and posts a MarketRequestEvent; the
 * matching MarketListEvent arrives in onEvent, which stores state and apps and calls refreshState
 * to update the arrows, the status text and the grid. The grid adapter binds each app's title,
 * rating and icon, downloads a missing icon on a background thread into the shared memory cache,
 * and then marks the cell dirty. initialize must run before the other methods, since they use the
 * controls it creates, and release unregisters from the bus.
 */
package in.bravebex.market.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ImageProvider;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractColumnsMenuControl;
import in.bravebex.common.controls.menus.AbstractMenuAdapter;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.utils.HLog;
import in.bravebex.common.utils.MemoryCache;
import in.bravebex.market.R;
import in.bravebex.market.data.ShortAppInfo;
import in.bravebex.market.events.MarketListEvent;
import in.bravebex.market.events.MarketRequestEvent;
import in.bravebex.market.scenes.DetailsScene;
import in.bravebex.market.scenes.SearchScene;
import in.bravebex.market.views.RatingView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class AppsFragment extends FrameLayout implements OnControlClick, SearchScene.OnSearchListener {
    private static final String logTag = AppsFragment.class.getSimpleName();
    /**
     * Chooses which list this fragment asks for and which MarketListEvents it accepts.
     */
    private boolean featured = false;
    private RectangleControl background = null;
    private TextboxControl statusText = null;
    private ButtonControl prevButton = null;
    private ButtonControl nextButton = null;
    private AbstractColumnsMenuControl<ViewControl> itemsMenu = null;
    // 1 = list received, 2 = request failed (touch to update), anything else = loading
    private int state = 0;
    /**
     * Apps currently shown in the grid; null while loading, after a failure or before the first
     * answer, and read by the adapter on every bind.
     */
    public ArrayList<ShortAppInfo> items = null;
    /**
     * Set on a cell's icon whenever the real icon is not cached, and on recycle.
     */
    private Bitmap placeholderIcon = null;
    /**
     * Height of the search bar, also used to centre its icon, query text and clear button
     * vertically.
     */
    private float bottomBarHeight = 2.5f;
    private RectangleControl searchBar = null;
    private TextboxControl queryText = null;
    private ButtonControl clearButton = null;
    /**
     * Current search text; empty means no filter and no "query" entry in the request Bundle.
     */
    private String query = "";

    private final LayoutInflater inflater;
    /**
     * Shared cache keyed by icon URL, read on the UI thread and filled by the download threads.
     */
    private MemoryCache imageCache;

    public AppsFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        inflater = LayoutInflater.from(resourcesManager.getContext());
        this.imageCache = resourcesManager.getMemoryCache();
        this.featured = false;
    }

    /**
     * Builds the adapter that maps items onto a grid of 5 visible columns by 3 rows, so 15 cells
     * on screen; the menu calls createItem for each cell, bindItem to fill a cell for a position
     * and recycleItem to reset it.
     */
    private AbstractMenuAdapter<ViewControl> createMenuAdapter() {
        return new AbstractMenuAdapter<ViewControl>() {
            @Override
            public int getItemCount() {
                // Null items count as an empty grid.
                return items == null ? 0 : items.size();
            }

            @Override
            public int getVisibleColumns() {
                return 5;
            }

            @Override
            public int getItemsPerColumn() {
                return 3;
            }

            @Override
            public ViewControl createItem(float cellWidth, float cellHeight) {
                ViewControl itemControl = new ViewControl(getResourcesManager());
                // Cells start transparent and hidden; bindItem shows them once they are filled.
                itemControl.setAlpha(0f);
                itemControl.setPivot(0.5f, 0.5f);
                itemControl.setShown(false);
                itemControl.setFixedSize(cellWidth, cellHeight);
                itemControl.setView(inflater.inflate(R.layout.app_item, null));
                return itemControl;
            }

            @Override
            public void unbindItem(final ViewControl menuItem) {
            }

            @Override
            public void bindItem(final ViewControl menuItem, final int position) {
                // Reads items directly, so position must be below the count the grid was built
                // with.
                ShortAppInfo app = items.get(position);
                ((TextView)menuItem.findViewById(R.id.title)).setText(app.getTitle());
                ((RatingView)menuItem.findViewById(R.id.rating)).setScore(app.getScore() / 5D);
                final String iconUrl = app.getIcon();
                // The listener captures this position, so rebinding the cell for another position
                // replaces it.
                menuItem.setOnClickListener(new OnControlClick() {
                    @Override
                    public void onClick(Control control) {
                        openDetails(position);
                    }
                });
                // An empty URL skips both the cache lookup and the download.
                Bitmap icon = TextUtils.isEmpty(iconUrl) ? null : imageCache.get(iconUrl);
                if(icon != null) {
                    ((ImageView)menuItem.findViewById(R.id.icon)).setImageBitmap(icon);
                }
                else {
                    ((ImageView)menuItem.findViewById(R.id.icon)).setImageBitmap(placeholderIcon);
                    if(!TextUtils.isEmpty(iconUrl)) {
                        // load the icon in the background, then redraw the item
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the worker thread, since another bind's thread
                                // may have stored the same icon in the meantime.
                                if(imageCache.get(iconUrl) == null) {
                                    try {
                                        URL url = new URL(iconUrl);
                                        URLConnection urlConnection = url.openConnection();
                                        urlConnection.connect();
                                        try (InputStream stream = urlConnection.getInputStream()) {
                                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                            // Stored under its URL, so later binds of any cell
                                            // with this icon read it without downloading.
                                            imageCache.put(iconUrl, bitmap);
                                        }
                                    } catch (Exception e) {
                                        // A failure is only printed; the cell keeps the
                                        // placeholder and the next bind starts another download.
                                        e.printStackTrace();
                                    }
                                }
                                // markDirty is called from the worker thread, and any exception it
                                // throws is only printed.
                                try {
                                    // redraw only with an icon: a rebind without one starts the download again
                                    if(imageCache.get(iconUrl) != null) itemsMenu.markDirty(position);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
                // Called after the title, rating and icon are set so the cell shows them.
                menuItem.invalidateView();
                menuItem.setShown(true);
            }

            // Resets a cell so a stale title, rating or icon never shows when the cell is reused
            // for another position.
            @Override
            public void recycleItem(ViewControl menuItem) {
                ((TextView) menuItem.findViewById(R.id.title)).setText("");
                ((RatingView) menuItem.findViewById(R.id.rating)).setScore(0);
                ((ImageView)menuItem.findViewById(R.id.icon)).setImageBitmap(placeholderIcon);
                menuItem.invalidateView();
                menuItem.setShown(false);
            }
        };
    }

    /**
     * Starts a fresh load: drops the old list, sets the loading state and rebuilds the grid empty,
     * then posts the request; the answer comes back through onEvent.
     */
    private void requestItems()
    {
        // Logs the size of the previous list, or -1 when there was none.
        HLog.debug(logTag, "requestItems: " + (items != null ? items.size() : -1));
        items = null;
        state = 0; // loading, until the answer comes
        itemsMenu.requestRebuild();

        Bundle params = new Bundle();
        // An empty query sends an empty Bundle, so the request carries no filter.
        if(!TextUtils.isEmpty(query)) {
            params.putString("query", query);
        }
        // request type 1 asks for the featured list, 0 for all apps
        EventBus.getDefault().post(new MarketRequestEvent(featured ? 1 : 0, params));
    }

    /**
     * Brings the controls in line with state and items: the arrows show only with a received
     * non-empty list, the status text reads loading, failure or empty, and the background looks
     * pressed after a failure to invite a retry tap. For example, state 1 with 0 apps gives hidden
     * arrows, the empty text shown and a non-focusable grid.
     */
    private void refreshState()
    {
        boolean hasItems = items != null && !items.isEmpty();
        float alpha = state == 1 && hasItems ? 1 : 0;
        nextButton.setAlpha(alpha);
        prevButton.setAlpha(alpha);
        switch (state) {
            case 1:
                statusText.setText(getResourcesManager().getString(R.string.empty));
                if(hasItems) {
                    // Rebuilds so the grid binds the newly received items.
                    itemsMenu.requestRebuild();
                }
                break;
            case 2:
                statusText.setText(getResourcesManager().getString(R.string.touch_to_update));
                break;
            default:
                statusText.setText(getResourcesManager().getString(R.string.loading));
                break;
        }
        background.setPressed(state == 2);
        // an empty grid leaves the gaze to the status text's place on the background
        itemsMenu.setFocusable(hasItems);
        // The status text hides only when a received list has apps, which is the same condition
        // that shows the arrows.
        statusText.setAlpha(state != 1 || items == null || items.isEmpty() ? 1 : 0);

    }

    /**
     * With a query, shows it in white and fades the clear button in; without one, shows the hint
     * in gray and fades the clear button out.
     */
    private void updateSearchBox()
    {
        if(TextUtils.isEmpty(query)) {
            clearButton.animateAlpha(0f);
            queryText.setText(getResourcesManager().getString(R.string.click_for_search));
            queryText.setTextColor(Color.GRAY);
        }
        else {
            clearButton.animateAlpha(1f);
            queryText.setTextColor(Color.WHITE);
            queryText.setText(query);
        }
    }

    /**
     * Plays sound 1 and opens a details scene seeded with the clicked app's short info; index must
     * be valid in the current items.
     */
    private void openDetails(int index)
    {
        getSoundManager().playSound(1);
        ShortAppInfo app = items.get(index);
        DetailsScene details = new DetailsScene(getSceneManager(), getResourcesManager(), getSoundManager());
        details.setShortInfo(app);
        getSceneManager().showScene(details);
    }

    /**
     * Retries only after a failure (state 2) and reports whether a request was sent; other states
     * are left alone.
     */
    public boolean tryUpdate()
    {
        if(state == 2) {
            requestItems();
            return true;
        }
        return false;
    }

    @Override
    public void onSearchQuery(String query) {
        // Acts only when the query really changes: empty to non-empty, non-empty to empty, or
        // different text. Null and empty count as the same, so clearing an already empty query
        // does nothing.
        if(TextUtils.isEmpty(this.query) != TextUtils.isEmpty(query) || (!TextUtils.isEmpty(this.query) && !this.query.equals(query))) {
            this.query = query;
            items = null;
            itemsMenu.requestRebuild();
            updateSearchBox();
            requestItems();
        }
    }

    /**
     * Builds every control; it must run before refreshState, requestItems or onSearchQuery, which
     * all use them.
     */
    @Override
    public void initialize() {
        super.initialize();

        float width = getWidth();
        float height = getHeight();
        float middleW = width / 2;
        // Vertical centre of the area above the 3-unit offset where the search bar sits; for a
        // height of 23 it is (23 - 3) / 2 + 3 = 13.
        float middleH = (height - 3) / 2 + 3;
        final Resources resources = getResourcesManager().getResources();

        background = new RectangleControl();
        background.setCornerRadius(0.2f);
        background.setSize(width, height);
        background.setColor(0.12f, 0.12f, 0.12f);
        background.setAlpha(0.7f);
        background.setOnClickListener(this);
        addChild(background);

        itemsMenu = new AbstractColumnsMenuControl<ViewControl>(getResourcesManager());
        itemsMenu.setSize(25, 18);
        itemsMenu.setPivot(0.5f, 0.5f);
        itemsMenu.setPosition(middleW, middleH + 0.5f, -1.1f);
        // One depth per visible column, with the middle column at 0 and the edges at 1.
        itemsMenu.setDepths(new float[]{1, 0.5f, 0, 0.5f, 1});
        itemsMenu.setAdapter(createMenuAdapter());

        addChild(itemsMenu);

        statusText = new TextboxControl();
        statusText.setSize(10, 1);
        statusText.setPivot(0.5f, 0.5f);
        statusText.setPosition(middleW, middleH, 0);
        statusText.centerText();
        statusText.setText(getResourcesManager().getString(R.string.loading));
        // Hidden until refreshState runs when the fragment is shown.
        statusText.setAlpha(0f);
        statusText.setFocusable(false);

        addChild(statusText);

        prevButton = new ButtonControl();
        Bitmap normalState = BitmapFactory.decodeResource(resources, R.drawable.arrow_left_normal);
        Bitmap pressedState = BitmapFactory.decodeResource(resources, R.drawable.arrow_left_pressed);
        prevButton.setTextures(normalState, pressedState);
        normalState.recycle();
        pressedState.recycle();
        prevButton.setPivot(0.5f, 0.5f);
        prevButton.setSize(4, 4);
        prevButton.setPressedScale(1f);
        prevButton.setPriority(10);
        prevButton.setPosition(3, middleH, -1f);
        prevButton.setAlpha(1f);
        prevButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocus(Control control) {
                // scroll only when the menu is not already moving
                if(itemsMenu.getCurrentIndex() == itemsMenu.getTargetIndex()) {
                    itemsMenu.movePrevious();
                }
            }
            @Override
            public void onBlur(Control control) {
            }
        });
        addChild(prevButton);

        nextButton = new ButtonControl();
        normalState = BitmapFactory.decodeResource(resources, R.drawable.arrow_right_normal);
        pressedState = BitmapFactory.decodeResource(resources, R.drawable.arrow_right_pressed);
        nextButton.setTextures(normalState, pressedState);
        normalState.recycle();
        pressedState.recycle();
        nextButton.setAlpha(1f);
        nextButton.setSize(4, 4);
        nextButton.setPivot(0.5f, 0.5f);
        nextButton.setPriority(10);
        nextButton.setPosition(width - 3, middleH, -1f);
        nextButton.setPressedScale(1f);
        nextButton.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocus(Control control) {
                // Same guard as the previous arrow: one step per focus, and only while the menu is
                // at rest.
                if(itemsMenu.getCurrentIndex() == itemsMenu.getTargetIndex()) {
                    itemsMenu.moveNext();
                }
            }
            @Override
            public void onBlur(Control control) {
            }
        });
        addChild(nextButton);

        searchBar = new RectangleControl();
        searchBar.setSize(width, bottomBarHeight);
        searchBar.setPosY(3f);
        searchBar.setCornerRadius(0.1f);
        searchBar.setColor(0.5f, 0.5f, 0.5f);
        searchBar.setAlpha(0.8f);
        searchBar.setOnClickListener(this);
        addChild(searchBar);

        // Vertical centre of the search bar, e.g. 3 + 2.5 / 2 = 4.25, shared by its icon, its text
        // and the clear button.
        float controlY = searchBar.getPosY() + bottomBarHeight / 2;

        ImageControl searchIcon = new ImageControl();
        searchIcon.setSize(2.5f, 2.5f);
        searchIcon.setPivot(0.5f, 0.5f);
        searchIcon.setPosition(2.25f, controlY, 0);
        searchIcon.setProvider(new ImageProvider() {

            @Override
            public Bitmap createBitmap() {
                return BitmapFactory.decodeResource(resources, R.drawable.search_icon);
            }
        });
        addChild(searchIcon);

        queryText = new TextboxControl();
        queryText.setSize(18, 1.5f);
        queryText.centerText();
        queryText.setTextColor(Color.WHITE);
        queryText.setBackgroundColor(Color.TRANSPARENT);
        queryText.setPivot(0.5f, 0.5f);
        queryText.setPressed(false);
        queryText.setFocusable(false);
        queryText.setPosition(middleW, controlY, 0);
        addChild(queryText);

        clearButton = new ButtonControl();
        clearButton.setSize(2f, 2);
        clearButton.setPivot(0.5f, 0.5f);
        clearButton.setPosition(width - 2, controlY, 0);
        // Hidden until a query exists; updateSearchBox fades it in.
        clearButton.setAlpha(0f);
        clearButton.setPressedScale(1.1f);
        clearButton.setOnClickListener(this);
        clearButton.setImageProvider(new ImageProvider() {
            @Override
            public Bitmap createBitmap() {
                return BitmapFactory.decodeResource(resources, R.drawable.icon_close);
            }
        });
        addChild(clearButton);



        // Registers as sticky, so the last sticky-posted MarketListEvent is delivered at once; the
        // isRegistered check prevents a second registration if initialize runs again.
        try {
            EventBus bus = EventBus.getDefault();
            if(!bus.isRegistered(this)) {
                bus.registerSticky(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shows the hint text for the initial empty query.
        updateSearchBox();
    }

    @Override
    public void setShown (boolean visible) {
        super.setShown(visible);

        if(visible) {
            setAlpha(1f);
            refreshState();
        }
        else {
            setAlpha(0f);
        }
    }

    @Override
    public void onClick(Control control) {
        // Routes clicks: the clear button empties the query, the search bar opens a search scene
        // that reports back through onSearchQuery, and a tap on the background reloads the list.
        if(control == clearButton) {
            onSearchQuery("");
        }
        else if(control == searchBar) {
            SearchScene searchScene = new SearchScene(getSceneManager(), getResourcesManager(), getSoundManager());
            searchScene.setSearchListener(this);
            getSceneManager().showScene(searchScene);
        }
        else if(control == background) {
            requestItems();
            // Shows the loading text right away, before the answer arrives.
            refreshState();
        }
    }

    /**
     * Unregisters before the parent release, so no more list events reach this fragment.
     */
    @Override
    public void release() {
        try {
            EventBus bus = EventBus.getDefault();
            if(bus.isRegistered(this)) {
                bus.unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.release();
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    /**
     * Called by EventBus for each MarketListEvent. Only events for the same list kind change state
     * and items, but the controls refresh on every event; for example, a featured fragment given
     * an event with featured false keeps its list and only refreshes.
     */
    public void onEvent(MarketListEvent event) {
        try {
            if(featured == event.featured) {
                state = event.state;

                items = event.apps;
            }
            refreshState();
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error("fftf", e.toString());
        }
    }

    /**
     * Requests the list only when there is none or it is empty; otherwise it just redraws from the
     * items already held.
     */
    public void reloadOrRefresh() {
        boolean hasData = items != null && !items.isEmpty();
        if(!hasData) {
            requestItems();
        }
        else {
            refreshState();
        }
    }
}
