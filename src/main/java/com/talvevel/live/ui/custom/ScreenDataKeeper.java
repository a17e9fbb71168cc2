/*
 * Holds the screen-editing state in one shared instance: registered images keyed by random UUID
 * strings, each with an optional size and position and an optional reaction name. It also keeps
 * the background image, title, user-picked images, a main bitmap and the key of the image being
 * resized. registerUri hands out keys, and registerImageSize or registerImagePosition give a key
 * its ImageInfo, which makes it count as registered for getRegisteredImages, getUserReactions and
 * getImagesUriWithInfo. Only the bitmap accessors are synchronized.
 */
package com.talvevel.live.ui.custom;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ScreenDataKeeper {

    private Map<String, Uri> imagesUriMap;

    private Map<String, ImageInfo> imageInfoMap;

    private Uri backgroundImageUri;

    private String title;

    private List<Uri> userImagesList;

    private Map<String, String> reactionsKeyMap;

    private Bitmap mainBitmap;

    private String resizedImageKey;

    public ScreenDataKeeper() {
        userImagesList = new LinkedList<>();
        imagesUriMap = new HashMap<>();
        imageInfoMap = new HashMap<>();
        reactionsKeyMap = new HashMap<>();
    }

    /**
     * The instance is created when the holder class is first loaded, so every caller shares it.
     */
    public static ScreenDataKeeper getInstance() {
        return ScreenDataKeeperHolder.HOLDER_INSTANCE;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Clears the key, info and reaction maps only; the title, background, user images, bitmap and
     * resize key remain.
     */
    public void unregisterAll() {
        imagesUriMap.clear();
        imageInfoMap.clear();
        reactionsKeyMap.clear();
    }

    /**
     * Returns the map's live key view, so later registrations and removals show through it.
     */
    public Set<String> getRegisteredImages() {
        return imageInfoMap.keySet();
    }

    public ImageInfo getImageInfoByKey(String key) {
        return imageInfoMap.get(key);
    }

    /**
     * Linear scan; if several keys share a reaction, which one is returned depends on HashMap
     * order.
     */
    public String getKeyByReaction(String reaction) {
        for (Map.Entry<String, String> entry : reactionsKeyMap.entrySet()) {
            if (reaction.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Only reactions whose key still has ImageInfo are returned, so a key removed by unregisterUri
     * drops its reaction here.
     */
    public Set<String> getUserReactions() {
        Set<String> reactions = new HashSet<>();
        Collection collection = reactionsKeyMap.keySet();
        for (Map.Entry<String, ImageInfo> entry : imageInfoMap.entrySet()) {
            if (collection.contains(entry.getKey())) {
                reactions.add(reactionsKeyMap.get(entry.getKey()));
            }
        }
        return reactions;
    }

    /**
     * A new bitmap is stored only when none is held or when null is passed, so a second non-null
     * bitmap is ignored until the stored one is cleared with null.
     */
    public synchronized void setMainBitmap(Bitmap bitmap) {
        if (mainBitmap == null || bitmap == null) {
            this.mainBitmap = bitmap;
        }
    }

    public synchronized Bitmap getMainBitmap() {
        return mainBitmap;
    }

    public void onResizeImage(String key) {
        resizedImageKey = key;
    }

    public void resetResizeImage() {
        resizedImageKey = null;
    }

    /**
     * The key must be non-null; after resetResizeImage every key returns false.
     */
    public boolean isImageInResizeMode(String key) {
        return key.equals(resizedImageKey);
    }

    /**
     * Duplicates are filtered with List.contains, a linear check on the linked list.
     */
    public void onUserPictureLoaded(Uri imagePath) {
        if (!userImagesList.contains(imagePath)) {
            userImagesList.add(imagePath);
        }
    }


    /**
     * Returns the internal list itself, so changes by the caller affect this keeper.
     */
    public List<Uri> getUserImages() {
        return userImagesList;
    }

    /**
     * Joins the two maps by key; URIs without ImageInfo, including ones passed to unregisterUri,
     * are left out.
     */
    public Map<Uri, ImageInfo> getImagesUriWithInfo() {
        Map<Uri, ImageInfo> uriImageInfoMap = new HashMap<>();

        for (Map.Entry<String, Uri> entry : imagesUriMap.entrySet()) {
            if (imageInfoMap.containsKey(entry.getKey())) {
                uriImageInfoMap.put(entry.getValue(), imageInfoMap.get(entry.getKey()));
            }
        }
        return uriImageInfoMap;
    }

    public void onBackGroundImageSelected(Uri backgroundImageUri) {
        this.backgroundImageUri = backgroundImageUri;
    }

    public Uri getBackgroundImageUri() {
        return backgroundImageUri;

    }

    /**
     * The same Uri always gets back its first key, so keys stay stable across repeated
     * registration; only an unseen Uri gets a fresh UUID.
     */
    public String registerUri(Uri uri) {
        String key;
        if (imagesUriMap.containsValue(uri)) {
            for (Map.Entry<String, Uri> entry : imagesUriMap.entrySet()) {
                if (uri.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        key = UUID.randomUUID().toString();
        imagesUriMap.put(key, uri);
        return key;
    }

    /**
     * Registering an existing Uri with another reaction replaces the reaction stored for its key.
     */
    public String registerUri(Uri uri, String reaction) {
        String uriKey = registerUri(uri);
        reactionsKeyMap.put(uriKey, reaction);
        return uriKey;
    }

    /**
     * Only the ImageInfo is removed; the key still resolves through getImageUriByKey.
     */
    public void unregisterUri(String uriKey) {
        imageInfoMap.remove(uriKey);
    }

    public Uri getImageUriByKey(String uriKey) {
        return imagesUriMap.get(uriKey);
    }

    /**
     * Creates ImageInfo on first use, so x and y stay 0 until registerImagePosition is called.
     */
    public void registerImageSize(String uriKey, int width, int height) {
        ImageInfo imageInfo = imageInfoMap.get(uriKey);
        if (imageInfo == null) {
            imageInfo = new ImageInfo();
        }
        imageInfo.setWidth(width);
        imageInfo.setHeight(height);
        imageInfoMap.put(uriKey, imageInfo);
    }

    /**
     * Creates ImageInfo on first use, so width and height stay 0 until registerImageSize is
     * called.
     */
    public void registerImagePosition(String uriKey, float x, float y) {
        ImageInfo imageInfo = imageInfoMap.get(uriKey);
        if (imageInfo == null) {
            imageInfo = new ImageInfo();
        }
        imageInfo.setX(x);
        imageInfo.setY(y);
        imageInfoMap.put(uriKey, imageInfo);
    }

    public static class ScreenDataKeeperHolder {
        public static final ScreenDataKeeper HOLDER_INSTANCE = new ScreenDataKeeper();
    }

    public static class ImageInfo {
        private int width;

        private int height;

        private float x;

        private float y;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

}
