/*
 * Stand-in for PhotoPicker (me.iwf.photopicker), which no registry serves. Written from its
 * callers (MyProfileAct, MyFamilyAddAct): builder()...start(activity, requestCode) opens
 * PhotoPickerActivity, which returns the picked file paths as an ArrayList<String> extra under
 * KEY_SELECTED_PHOTOS. The camera tile and the preview screen the callers switch on are not part
 * of this stand-in: the picker lists the images already on the device.
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

public class PhotoPicker {

    public static final int REQUEST_CODE = 0x5e1;
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

    static final String EXTRA_PHOTO_COUNT = "PHOTO_COUNT";
    static final String EXTRA_SHOW_GIF = "SHOW_GIF";

    public static PhotoPickerBuilder builder() {
        return new PhotoPickerBuilder();
    }

    public static class PhotoPickerBuilder {
        private int photoCount = 1;
        private boolean showGif;

        public PhotoPickerBuilder setPhotoCount(int photoCount) {
            this.photoCount = photoCount;
            return this;
        }

        public PhotoPickerBuilder setShowCamera(boolean showCamera) {
            return this;
        }

        public PhotoPickerBuilder setShowGif(boolean showGif) {
            this.showGif = showGif;
            return this;
        }

        public PhotoPickerBuilder setPreviewEnabled(boolean previewEnabled) {
            return this;
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(new Intent(activity, PhotoPickerActivity.class)
                    .putExtra(EXTRA_PHOTO_COUNT, photoCount)
                    .putExtra(EXTRA_SHOW_GIF, showGif), requestCode);
        }
    }
}
