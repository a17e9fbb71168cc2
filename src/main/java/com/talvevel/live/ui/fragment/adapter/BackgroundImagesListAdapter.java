/*
 * Shows the background image URIs that ConfigKeeper supplies and loads each one through a single
 * static Picasso instance. That instance is built on the first bind, with an OkHttp disk cache in
 * a folder at the external storage root. Every adapter instance shares it. Clicking a row
 * broadcasts BACKGROUND_CHANGED locally, with that row's URI as the extra.
 */
package com.talvevel.live.ui.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.talvevel.live.R;
import com.talvevel.live.common.ConfigKeeper;
import com.talvevel.live.common.Const;

import java.io.File;

public class BackgroundImagesListAdapter extends ArrayAdapter<Uri> {

    /**
     * Static, so it outlives any one adapter. It is built with the application context so it holds
     * no reference to an activity.
     */
    private static Picasso picasso;

    private LayoutInflater layoutInflater;
    private Context context;

    public BackgroundImagesListAdapter(Context context) {
        super(context, -1, ConfigKeeper.getInstance(context).getBackgroundImages());
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_background_image, parent, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.list_background_image);

        // Lazy creation here relies on getView running on the UI thread, so no two builds can
        // race.
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).downloader(new OkHttpDownloader(getCacheDirectory())).build();
        }
        // resizeDimen reads both preview dimensions from resources, and centerCrop fills that box
        // exactly, trimming whichever side overflows.
        picasso.load(getItem(position))
                .resizeDimen(R.dimen.configure_screen_image_preview_width, R.dimen.configure_screen_image_preview_height)
                .centerCrop()
                .into(imageView);

        // The final position is captured per bind, and rebinding a recycled row replaces the
        // listener, so the click sends the current item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Const.BACKGROUND_CHANGED);
                // The action name is reused as the extra key, so receivers read the Uri back under
                // Const.BACKGROUND_CHANGED.
                intent.putExtra(Const.BACKGROUND_CHANGED, getItem(position));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        return convertView;
    }

    /**
     * Returns a "com.talvevel.live" folder at the external storage root and creates it when it is
     * absent.
     */
    private File getCacheDirectory() {
        File sdcard = Environment.getExternalStorageDirectory();
        // mkdir creates only this one folder level, directly under the storage root.
        File cacheDir = new File(sdcard, "com.talvevel.live");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        return cacheDir;
    }
}
