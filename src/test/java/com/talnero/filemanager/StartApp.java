/*
 * Drives one Robolectric test that boots the main screen through AppDriver and lets queued
 * main-thread work run. It then prints the visible labels and list rows to standard output and
 * renders the window into a PNG. The storage folder is settled first because StartMain needs it.
 * The looper is idled before any view is read, so the output reflects work posted during startup.
 */
package com.talnero.filemanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app as Android would: launches MainActivity (with the manifest's BaseApplication)
 * under Robolectric, with the shared storage at -Dstorage=DIR (default: a new folder under
 * target/), prints what the main screen shows and writes target/screen-main.png.
 * Run: mvn -q test -Dtest=StartApp -Dstorage=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        String sStorage = System.getProperty("storage", "");
        // An empty property means none was given; the temporary folder is created inside target,
        // which must already exist relative to the working directory.
        File tStorage = sStorage.isEmpty() ? Files.createTempDirectory(new File("target").toPath(), "storage").toFile() : new File(sStorage);
        MainActivity tActivity = AppDriver.StartMain(tStorage);
        // Runs main-looper tasks that fall due within the next 100 ms of Robolectric's paused
        // clock, so content posted after startup is in place before the views are read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);

        System.out.println("Title: " + tActivity.getTitle());
        System.out.println(((TextView) tActivity.findViewById(R.id.lblPath)).getText());
        System.out.println(((TextView) tActivity.findViewById(R.id.lblDetails)).getText());
        ListView tList = tActivity.findViewById(R.id.lvwMain);
        for (int iIndex = 0; iIndex < tList.getAdapter().getCount(); iIndex++) {
            // Each row is built fresh by the adapter with no recycled view and must contain
            // lvw_lblName for the name to print.
            View tRow = tList.getAdapter().getView(iIndex, null, tList);
            System.out.println("  " + ((TextView) tRow.findViewById(R.id.lvw_lblName)).getText());
        }

        View tRoot = tActivity.getWindow().getDecorView().getRootView();
        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap tBitmap = Bitmap.createBitmap(tRoot.getWidth(), tRoot.getHeight(), Bitmap.Config.ARGB_8888);
        tRoot.draw(new Canvas(tBitmap));
        try (FileOutputStream tOut = new FileOutputStream("target/screen-main.png")) {
            tBitmap.compress(Bitmap.CompressFormat.PNG, 100, tOut);
        }
        System.out.println("Screenshot: target/screen-main.png");
    }
}
