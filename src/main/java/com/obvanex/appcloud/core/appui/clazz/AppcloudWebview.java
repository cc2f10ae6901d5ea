/*
 * Wraps WebView so that, once destroyed, it ignores loads, reloads and client changes, and so that
 * URLs are screened before loading. Every touch goes to the WebView first. Some events are then
 * forwarded to the hosting AppcloudActivity's gesture detector, so it can recognise horizontal
 * swipes without being sent the ends of taps or vertical drags. The context must be an
 * AppcloudActivity, because both loads and touches cast it.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.UrlFilter;

public class AppcloudWebview extends WebView{
    private WebChromeClient chromeClient = null;
    /**
     * Set by destroy and never cleared; setWebChromeClient, reload and loadUrl all return early
     * once it is true.
     */
    private boolean destroyed = false;
    public String currentUrl = "";
    private float touchDownX;
    private float touchDownY;
    /**
     * True from ACTION_DOWN until a horizontal swipe is seen. While it is true, UP and CANCEL are
     * not forwarded, so the detector only receives the end of a swipe.
     */
    private boolean tapPending = false;
    private boolean touchEnabled = true;

    public AppcloudWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final String getCurrentUrl() {
        return this.currentUrl;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client)
    {
        if (this.destroyed) {
            return;
        }
        this.chromeClient = client;
        super.setWebChromeClient(client);
    }

    public final WebChromeClient getChromeClient()
    {
        return this.chromeClient;
    }

    @Override
    public void destroy()
    {
        this.destroyed = true;
        super.destroy();
    }

    @Override
    public void reload()
    {
        if (this.destroyed) {
            return;
        }
        super.reload();
    }

    public final boolean isDestroyed()
    {
        return this.destroyed;
    }

    @Override
    public void loadUrl(String url)
    {
        if (this.destroyed) {
            return;
        }
        // A null URL, one shorter than four characters, or one UrlFilter blocks leaves currentUrl
        // unchanged and only hides the activity's loading bar.
        if (url == null || url.length() < 4 || UrlFilter.isBlocked(url)) {
            ((AppcloudActivity)getContext()).uiManager.loadingView.hideLoadingBar();
            return;
        }
        this.currentUrl = url;

        Log.i("AppcloudWebview", "finally loadUrl:" + url);
        super.loadUrl(url);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = super.onTouchEvent(event);
        switch (event.getAction())
        {
            default:
                return handled;
            case MotionEvent.ACTION_DOWN:
                this.tapPending = true;
                if (this.touchEnabled) {
                    ((AppcloudActivity)getContext()).gestureDetector.onTouchEvent(event);
                    this.touchDownX = event.getRawX();
                    this.touchDownY = event.getRawY();
                }
                return handled;


            case MotionEvent.ACTION_UP:
                if (this.tapPending) return handled;
                ((AppcloudActivity)getContext()).gestureDetector.onTouchEvent(event);
                return handled;
            case MotionEvent.ACTION_MOVE:
                if (this.touchEnabled) {
                    float dx = event.getRawX() - this.touchDownX;
                    float dy = event.getRawY() - this.touchDownY;
                    // Example with a slop of 16 px: dx=40, dy=10 counts as a horizontal swipe and
                    // is forwarded. dx=40, dy=50 does not, and tapPending is set back to true.
                    if (Math.abs(dx) > ViewConfiguration.getTouchSlop() && Math.abs(dx) > Math.abs(dy)) {
                        this.tapPending = false;
                        ((AppcloudActivity)getContext()).gestureDetector.onTouchEvent(event);
                        return handled;
                    }
                    this.tapPending = true;
                    return handled;
                }
                return handled;
            case MotionEvent.ACTION_CANCEL:
                if (this.tapPending) return handled;
                ((AppcloudActivity)getContext()).gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * When false, ACTION_DOWN still sets tapPending but forwards nothing, and moves are ignored,
     * so the detector sees no part of the gesture.
     */
    public final void setTouchEnabled(boolean enabled)
    {
        this.touchEnabled = enabled;
    }
}
