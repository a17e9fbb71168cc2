package com.talvevel.live.http.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The background image config: the image URIs to offer and the cached images to delete.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigJson {

    private List<String> images;

    private List<String> imagesForRemoving;

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public List<String> getImagesForRemoving() {
        return imagesForRemoving;
    }

    public void setImagesForRemoving(List<String> imagesForRemoving) {
        this.imagesForRemoving = imagesForRemoving;
    }
}
