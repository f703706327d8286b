/*
 * Callbacks for choosing a picture source (camera or gallery) or removing the picture.
 */
package com.pridalio.storyrbt.interfaces;

public interface OnSelectImageSelection {
    void openCamera();

    void openGallery(boolean isMultiselect);

    void deletePicture();

}
