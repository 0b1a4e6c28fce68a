package com.uxcam.screenshot.ai;

import android.content.Context;
import android.graphics.Bitmap;

import hh.k_2;

import xe.OcrLanguage;

public interface AITextOcclusionEngine {

    /**
     * Returns nothing; a result arrives only through the onSuccess or onFailure callback.
     */
    void detectTextBoundingBoxes(Bitmap input, OcrLanguage language, k_2 onSuccess, k_2 onFailure);

    void initialize(Context androidContext);
}
