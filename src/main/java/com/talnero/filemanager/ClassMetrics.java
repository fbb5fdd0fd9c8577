package com.talnero.filemanager;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Real display size in pixels, including system bars, which the previews fit pictures and videos into.
 */
public class ClassMetrics {
    public int GetScreenWidthReal(Context _tContext) {
        return GetRealMetrics(_tContext).widthPixels;
    }

    public int GetScreenHeightReal(Context _tContext) {
        return GetRealMetrics(_tContext).heightPixels;
    }

    private DisplayMetrics GetRealMetrics(Context _tContext) {
        DisplayMetrics tMetrics = new DisplayMetrics();
        WindowManager tWindowManager = (WindowManager)_tContext.getSystemService(Context.WINDOW_SERVICE);
        tWindowManager.getDefaultDisplay().getRealMetrics(tMetrics);
        return tMetrics;
    }
}
