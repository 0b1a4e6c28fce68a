/*
 * Text-box detection contract: detectTextBoundingBoxes takes a Bitmap and an OcrLanguage and
 * reports results by callback, either a Rect list to onSuccess or a Throwable to onFailure.
 */
package com.uxcam.screenshot.ai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ocr.OcrLanguage;

public interface AITextOcclusionEngine {

    void detectTextBoundingBoxes(Bitmap input, OcrLanguage language, Function1<List<Rect>, Unit> onSuccess, Function1<Throwable, Unit> onFailure);

    void initialize(Context androidContext);
}
