package com.talnero.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app in tests as a user would: storage folder, the main screen, dialogs and the
 * screens it launches for a result.
 */
final class AppDriver {
    private AppDriver() {
    }

    // Points the device's shared storage at the folder and launches the main screen there
    static MainActivity StartMain(File _tStorage) {
        ShadowEnvironment.setExternalStorageDirectory(_tStorage.getAbsoluteFile().toPath());
        MainActivity tActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Idle();
        return tActivity;
    }

    // Writes Settings.tab ("Name\tValue" lines) as Options would, then starts the main screen
    static MainActivity StartMain(File _tStorage, String... _saSettings) throws IOException {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Settings.tab").toPath(), String.join("\n", _saSettings).getBytes(StandardCharsets.UTF_8));
        return StartMain(_tStorage);
    }

    static void Idle() {
        ShadowLooper.idleMainLooper();
    }

    static BaseApplication App(Activity _tActivity) {
        return (BaseApplication) _tActivity.getApplication();
    }

    // Captions of the list rows, as the mapping holds them
    static List<String> Rows(MainActivity _tActivity) {
        List<String> tlRows = new ArrayList<>();
        ClassTable tMapping = App(_tActivity).m_tMapping;
        for (int iRow = 0; iRow < tMapping.GetRows(); iRow++) {
            tlRows.add(tMapping.GetValue(0, iRow));
        }
        return tlRows;
    }

    // Taps the list row with that caption
    static void Tap(MainActivity _tActivity, String _sCaption) {
        ListView tList = _tActivity.findViewById(R.id.lvwMain);
        int iRow = Rows(_tActivity).indexOf(_sCaption);
        tList.performItemClick(tList.getAdapter().getView(iRow, null, tList), iRow, iRow);
        Idle();
    }

    static AlertDialog Dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the newest dialog
    static void Press(int _iButton) {
        Dialog().getButton(_iButton).performClick();
        Idle();
    }

    static void Ok() {
        Press(DialogInterface.BUTTON_POSITIVE);
    }

    // Creates the screen that _tFrom launched for a result, as Android would
    static <T extends Activity> T Launched(Activity _tFrom, Class<T> _tClass) {
        return Robolectric.buildActivity(_tClass, shadowOf(_tFrom).peekNextStartedActivityForResult().intent).setup().get();
    }

    // Hands the finished screen's result back to the screen that launched it
    static void Deliver(Activity _tFrom, Activity _tChild) {
        shadowOf(_tFrom).receiveResult(shadowOf(_tFrom).getNextStartedActivityForResult().intent, shadowOf(_tChild).getResultCode(), shadowOf(_tChild).getResultIntent());
        Idle();
    }
}
