/*
 * Small working replacement for an image-picker library that is not served: it opens the
 * system's image picker. See README.md.
 */
package com.wisecrab.imageselector;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class ImageSelectorConfig {

    public static class Builder {

        private final Fragment fragment;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        /** The system picker lays out its own grid. */
        public Builder spanCount(int spanCount) {
            return this;
        }

        /** The picked image is handed on as it is; the app resizes what it shows. */
        public Builder maxWidthHeight(int maxWidthHeight) {
            return this;
        }

        /** The system picker has its own toolbar. */
        public Builder toolbarColor(int toolbarColor) {
            return this;
        }

        /** Opens the picker; its result comes back to the fragment's onActivityResult. */
        public void build(int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            fragment.startActivityForResult(intent, requestCode);
        }
    }
}
