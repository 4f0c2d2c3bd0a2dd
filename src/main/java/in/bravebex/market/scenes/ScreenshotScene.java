/*
 * Shows one remote image wrapped on a panoramic control. onCreate adds a loading text and a
 * transparent panorama control bound to a shared texture, then starts loadScreenshot. That method
 * downloads and decodes the image on a new thread, falls back to the bundled preview icon when
 * this fails, sizes the control to the bitmap, loads it into the shared texture and cross-fades
 * the text out and the image in. The back action, or any click that the base class leaves
 * unhandled while the menu is closed, leaves the scene, and onDestroy deletes the texture.
 */
package in.bravebex.market.scenes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.PanoramicImageControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.ActionsScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.market.R;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ScreenshotScene extends ActionsScene {
    /**
     * Read by the loader thread, so it has to be set before onCreate; if it is unset or bad,
     * building the URL fails, the error is caught and the placeholder is shown.
     */
    private String imageUrl = null;
    private PanoramicImageControl panoramaControl = null;
    private SharedTexture sharedTexture = new SharedTexture();
    private TextboxControl loadingText = null;

    public ScreenshotScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    /**
     * Only the fade-in of the loading text runs on the calling thread; everything after it runs on
     * the new thread.
     */
    private void loadScreenshot(final Context context) {
        loadingText.animateAlpha(1.0f);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap image = null;
                try {
                    URL url = new URL(imageUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    try (BufferedInputStream stream = new BufferedInputStream(connection.getInputStream())) {
                        image = BitmapFactory.decodeStream(stream);
                    }
                } catch (Exception e) {
                    // Any failure while connecting or reading leaves image null, and decodeStream
                    // also returns null for data it cannot decode.
                    image = null;
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    image = null;
                    System.gc();
                }

                // fall back to the placeholder icon when the download failed
                try {
                    if (image == null)
                        image = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_icon);
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
                try {
                    // If even the placeholder could not be decoded, the control stays hidden and
                    // the loading text stays visible.
                    if (panoramaControl != null && image != null && sharedTexture != null) {
                        // The control is sized in bitmap pixels, e.g. a 2048 by 512 image gives a
                        // 2048 by 512 control.
                        panoramaControl.setSize(image.getWidth(), image.getHeight());
                        sharedTexture.setBitmap(image, false);
                        panoramaControl.animateAlpha(1.0f);
                        loadingText.animateAlpha(0.0f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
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
    public boolean dispatchClick(@Nullable Control control) {
        // Always returns true, so every click is treated as handled here.
        if (!super.dispatchClick(control)) {
            // Goes back only when the base class did not handle the click and the action menu is
            // closed.
            if (!isMenuOpen()) {
                goBack();
            }
        }
        return true;
    }

    public void setImageUrl(String url) {
        imageUrl = url;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getResourcesManager().getContext();
        setDefaultDistance(0);
        setBackgroundDistance(4.0f);
        setDampingY(1.5707964f);

        loadingText = new TextboxControl();
        loadingText.setSize(10.0f, 1.0f);
        loadingText.setPivot(0.5f, 0.5f);
        loadingText.setPosition(0, 0, 10.0f);
        loadingText.centerText();
        loadingText.setText(getString(R.string.loading));
        addControl(loadingText);

        // Hidden until the loader thread fades it in, and it draws from the same sharedTexture
        // that the thread fills.
        panoramaControl = new PanoramicImageControl();

        panoramaControl.setPanoramaHeight(4.0f);
        panoramaControl.setRadius(5.0f);

        panoramaControl.setAlpha(0);
        panoramaControl.setSharedTexture(sharedTexture);
        addControl(panoramaControl);

        // Started only after both controls exist, because the thread uses panoramaControl and
        // loadingText.
        loadScreenshot(context);

        updateActions();
    }

    @Override
    public void onDestroy() {
        // The texture is deleted before the base class tears down the scene.
        sharedTexture.deleteTexture();
        super.onDestroy();
    }

    @Override
    protected ArrayList<ActionItem> createActions() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        return actions;
    }
}
