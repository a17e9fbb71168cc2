/*
 * Keeps one shared list of background image URIs. The list is filled from a JSON config downloaded
 * over HTTP, or from a bundled asset file when the download or parsing fails. getInstance returns
 * the same instance each time and replaces its context on every call, and initConfig starts
 * loading only while the list is empty. The download runs on a background thread, and
 * onPostExecute then runs on the main thread: it either purges cached files named by the config
 * and appends its image URIs, or falls back to initConfigLocally. Purging runs in a separate
 * background task that matches files in the cache folder against MD5 hashes of the listed names.
 */
package com.talvevel.live.common;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvevel.live.R;
import com.talvevel.live.http.json.ConfigJson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ConfigKeeper {

    /**
     * Appended to only from main-thread callbacks. getBackgroundImages hands out this same list,
     * so callers see entries added later.
     */
    private List<Uri> backgroundImages = new LinkedList<>();
    /**
     * Overwritten by each getInstance call, so the last context passed is the one used to read the
     * config link resource and the assets.
     */
    private Context context;

    /**
     * Holder idiom: the JVM builds HOLDER_INSTANCE when this class is first touched, which yields
     * a single lazily created instance.
     */
    public static class ConfigKeeperHolder {
        public static final ConfigKeeper HOLDER_INSTANCE = new ConfigKeeper();
    }

    public static ConfigKeeper getInstance(Context context) {
        ConfigKeeperHolder.HOLDER_INSTANCE.context = context;
        return ConfigKeeperHolder.HOLDER_INSTANCE;
    }

    public List<Uri> getBackgroundImages() {
        return backgroundImages;
    }

    public void addBackgroundImage(Uri image) {
        backgroundImages.add(image);
    }

    /**
     * The list stays empty until the first result arrives, so a second call made before then
     * starts another load.
     */
    public void initConfig() {
        if (backgroundImages.size() == 0) {
            initConfigFromInternet();
        }
    }

    private void initConfigFromInternet() {
        new AsyncTask<Void, Integer, ConfigJson>() {

            @Override
            protected ConfigJson doInBackground(Void... voids) {
                ConfigJson configJson;
                try {
                    // The config address comes from a string resource. Any URL, connect or read
                    // failure falls into the catch and yields null, which sends onPostExecute to
                    // the local fallback.
                    URL url = new URL(context.getString(R.string.json_config_link));
                    HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                    // 60000 ms is a 60 s connect timeout; no read timeout is set here.
                    httpUrlConnection.setConnectTimeout(60000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    // readLine strips line breaks, so the lines are joined directly; this is
                    // harmless for JSON, where newlines are only whitespace.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    ObjectMapper mapper = new ObjectMapper();
                    // Malformed JSON or fields that don't map onto ConfigJson also end in the
                    // catch and yield null.
                    configJson = mapper.readValue(response.toString(), ConfigJson.class);
                } catch (Exception e) {
                    configJson = null;
                    e.printStackTrace();
                }
                return configJson;
            }

            @Override
            protected void onPostExecute(ConfigJson configJson) {
                super.onPostExecute(configJson);
                // A null result means download or parsing failed, so the bundled config is used
                // instead.
                if (configJson != null) {
                    if (configJson.getImagesForRemoving() != null) {
                        removeCachedImages(configJson.getImagesForRemoving());
                    }
                    saveImages(configJson);
                } else {
                    initConfigLocally();
                }
            }
        }.execute();
    }

    private void removeCachedImages(final List<String> imagesForRemoving) {
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The set collapses duplicate names, so each distinct hash is compared once per
                // file.
                Set<String> imageIds = new HashSet<>();
                for (String imageToRemove : imagesForRemoving) {
                    imageIds.add(CryptoUtil.getMD5String(imageToRemove));
                }
                // listFiles gives null where the folder can't be listed, such as without storage.
                File[] files = getCacheDirectory().listFiles();
                // With no ids, or a folder that can't be listed, nothing is deleted.
                if (imageIds.size() > 0 && files != null) {
                    // Remove the images from the device
                    for (File file : files) {
                        for (String id : imageIds) {
                            // Prefix match: a file is deleted when its name begins with the
                            // 32-character hex MD5 of an image string, whatever follows it. The
                            // result of delete is not checked.
                            if (file.getName().startsWith(id)) {
                                file.delete();
                            }
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    private File getCacheDirectory() {
        // The folder is named after the app package at the root of external storage. mkdir creates
        // only this one level, and its result is not checked.
        File cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "com.talvevel.live");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }

    private void saveImages(ConfigJson configJson) {
        if (configJson.getImagesForRemoving() != null) {
            removeCachedImages(configJson.getImagesForRemoving());
        }
        // Each string is parsed into a Uri and appended in order; entries already in the list are
        // not deduplicated.
        for (String image : configJson.getImages()) {
            try {
                backgroundImages.add(Uri.parse(image));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initConfigLocally() {
        ObjectMapper mapper = new ObjectMapper();
        InputStream configJsonInputStream = null;
        try {
            // The fallback reads config.json from the app assets. A failure is only logged and
            // leaves the list as it was, so a later initConfig on an empty list tries the network
            // again.
            configJsonInputStream = context.getAssets().open("config.json");
            ConfigJson configJson = mapper.readValue(configJsonInputStream, ConfigJson.class);
            saveImages(configJson);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the asset stream whether parsing succeeded or not.
            if (configJsonInputStream != null) {
                try {
                    configJsonInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
