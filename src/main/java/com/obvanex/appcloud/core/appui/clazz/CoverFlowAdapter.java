/*
 * Feeds a cover flow with one image tile per album in a JSON array, and tags each tile with its
 * album object. Images download one at a time on a single background thread, are cached by URL and
 * are set on their tile back on the UI thread. stop() ends this loader for good, after which tiles
 * whose image is not cached stay gray.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cover flow's albums: an ImageView each, tagged with its album, whose image loads off the UI thread.
 */
public class CoverFlowAdapter extends BaseAdapter {
    private final AppcloudActivity activity;
    /**
     * A single thread fetches the images in the order the tiles ask for them.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Concurrent because the loader thread writes it while getView reads it on the UI thread.
     */
    private final Map<String, Bitmap> images = new ConcurrentHashMap<String, Bitmap>();
    private JSONArray items = new JSONArray();
    private int itemWidth;
    private int itemHeight;

    public CoverFlowAdapter(AppcloudActivity activity) {
        this.activity = activity;
    }

    /**
     * Tiles made before this call get a size of 0 by 0.
     */
    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Ends the loads still pending. */
    public void stop() {
        loader.shutdownNow();
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        return items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView view = new ImageView(activity);
        view.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setBackgroundColor(Color.GRAY);
        // getItem gives null for an entry that is not an object; JsonUtil then returns null for
        // the URL and the tile stays a plain gray square.
        JSONObject album = (JSONObject) getItem(position);
        view.setTag(album);
        final String url = JsonUtil.getString(album, "image", null);
        if (url == null) {
            return view;
        }
        Bitmap image = images.get(url);
        if (image != null) {
            view.setImageBitmap(image);
        } else if (!loader.isShutdown()) {
            loader.execute(new Runnable() {
                public void run() {
                    try {
                        InputStream in = new URL(url).openStream();
                        final Bitmap loaded = BitmapFactory.decodeStream(in);
                        in.close();
                        // A stream that does not decode yields null; nothing is cached then, so a
                        // later tile for the same album tries again.
                        if (loaded != null) {
                            images.put(url, loaded);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    view.setImageBitmap(loaded);
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return view;
    }
}
