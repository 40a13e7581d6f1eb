package com.lordevel.checkcapture.core;

public interface ImageCaptureListener {
    void onPictureTaken(byte[] data);
}
