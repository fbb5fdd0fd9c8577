/*
 * Robolectric tests of the main file list screen, driven through AppDriver on a temporary folder.
 * Each test builds files and folders, starts MainActivity there, then taps rows, menu items, the
 * path spinner, the back key or the options screen. It checks the listed rows, the labels and the
 * files the app writes under its files directory (Settings.tab, History.tab). Settings writes
 * Settings.tab before the start, and the tests that call it expect the screen to begin with that
 * value. Frames advances the main looper in 100 ms steps and counts how often the app swapped its
 * list adapter, which shows whether a visit lists the folder only once.
 */
package com.talnero.filemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    @Rule public TemporaryFolder m_tTemp = new TemporaryFolder();

    private static String AppFile(String _sName) {
        // Files the app keeps in its private files directory, such as Settings.tab and
        // History.tab.
        return RuntimeEnvironment.getApplication().getFilesDir() + "/" + _sName;
    }

    private static List<String> Lines(String _sName) throws Exception {
        return Files.readAllLines(new File(AppFile(_sName)).toPath());
    }

    // Settings.tab as OptionsActivity would have saved it
    private static void Settings(String _sName, String _sValue) {
        ClassSettings tSettings = new ClassSettings();
        tSettings.SetParameter(_sName, _sValue);
        tSettings.SaveToFile(AppFile("Settings.tab"));
    }

    private static String Label(MainActivity _tMain, int _iId) {
        return ((TextView) _tMain.findViewById(_iId)).getText().toString();
    }

    // Runs the app a few frames; returns how often the list was filled anew
    private static int Frames(MainActivity _tMain) {
        int iListings = 0;
        for (int iFrame = 0; iFrame < 5; iFrame++) {
            // The adapter object is taken before each 100 ms step; a different object afterwards
            // means the list was built anew, so five steps give a count from 0 to 5.
            ListMainArrayAdapter tAdapter = AppDriver.App(_tMain).m_tAdapter;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (tAdapter != AppDriver.App(_tMain).m_tAdapter) iListings++;
        }
        return iListings;
    }

    private static View Row(MainActivity _tMain, int _iRow) {
        ListView tList = _tMain.findViewById(R.id.lvwMain);
        // getView with a null convertView inflates a new row from the adapter's current data,
        // independent of what the ListView has laid out.
        return tList.getAdapter().getView(_iRow, null, tList);
    }

    private static void Back(MainActivity _tMain) {
        // The key event goes straight to onKeyDown; Idle then runs what the key queued.
        _tMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.Idle();
    }

    private static void NewFolder(MainActivity _tMain, String _sName) {
        shadowOf(_tMain).clickMenuItem(R.id.menNewFolder);
        ((EditText) shadowOf(AppDriver.Dialog()).getView()).setText(_sName);
        AppDriver.Ok();
    }

    @Test
    public void startListsStorage() throws Exception {
        File tRoot = m_tTemp.getRoot();
        for (String sName : new String[] {"b", "A"}) new File(tRoot, sName).mkdir();
        for (String sName : new String[] {"z.txt", "c.txt", ".h"}) new File(tRoot, sName).createNewFile();
        MainActivity tMain = AppDriver.StartMain(tRoot);
        // Expected order: the parent entry first, folders with a trailing slash ahead of files,
        // names compared without case (A before b), and the hidden .h left out.
        assertEquals(Arrays.asList("..", "A/", "b/", "c.txt", "z.txt"), AppDriver.Rows(tMain));
        assertEquals("Path: " + tRoot, Label(tMain, R.id.lblPath));
        // The bracketed counts include hidden entries: two of three files are shown because .h is
        // hidden, while both folders are shown.
        assertEquals("Folders: 2 (2) - Files: 2 (3)", Label(tMain, R.id.lblDetails));
        Spinner tSpin = tMain.findViewById(R.id.spinPath);
        assertEquals(tRoot.getPath(), tSpin.getSelectedItem());
    }

    @Test
    public void navigateByRowBackAndSpinner() throws Exception {
        File tRoot = m_tTemp.getRoot();
        File tSub = new File(tRoot, "a/b");
        tSub.mkdirs();
        MainActivity tMain = AppDriver.StartMain(tRoot);
        AppDriver.Tap(tMain, "a/");
        AppDriver.Tap(tMain, "b/");
        assertEquals("Path: " + tSub, Label(tMain, R.id.lblPath));
        Back(tMain);
        // Back returns to the folder visited before, a, whose rows are the parent entry and b.
        assertEquals(Arrays.asList("..", "b/"), AppDriver.Rows(tMain));
        AppDriver.Tap(tMain, "..");
        assertEquals("Path: " + tRoot, Label(tMain, R.id.lblPath));
        Spinner tSpin = tMain.findViewById(R.id.spinPath);
        // The spinner lists visited folders most recent first without repeats: the root after the
        // .. tap, then a (reached by Back), then a/b.
        assertEquals(Arrays.asList(tRoot.getPath(), tSub.getParent(), tSub.getPath()), Arrays.asList(tSpin.getItemAtPosition(0), tSpin.getItemAtPosition(1), tSpin.getItemAtPosition(2)));
        tSpin.setSelection(2);
        // Runs the looper so the spinner selection is handled before the label is read.
        Frames(tMain);
        assertEquals("Path: " + tSub, Label(tMain, R.id.lblPath));
        assertEquals(tSub.getPath(), tSpin.getSelectedItem());
    }

    @Test
    public void historyKeeps25AndRestoresFolder() throws Exception {
        File tRoot = m_tTemp.getRoot();
        // Folder names run from fa upward by character code, the 27th built from 'a' + 26; each
        // tap and Back adds that folder and then the root to the history.
        for (int iFolder = 0; iFolder < 27; iFolder++) new File(tRoot, "f" + (char) ('a' + iFolder)).mkdir();
        MainActivity tMain = AppDriver.StartMain(tRoot);
        for (int iFolder = 0; iFolder < 27; iFolder++) {
            AppDriver.Tap(tMain, "f" + (char) ('a' + iFolder) + "/");
            Back(tMain);
        }
        AppDriver.Tap(tMain, "fx/");
        // Worked count: the root plus 27 folders make 28 distinct entries; keeping 25 drops the
        // three oldest, fa, fb and fc, and the new tap on fx moves it to the front, ahead of the
        // root and the last folder.
        List<String> tlHistory = Lines("History.tab");
        assertEquals(25, tlHistory.size());
        // A set of the same size shows the history holds no duplicates.
        assertEquals(25, new HashSet<>(tlHistory).size());
        assertEquals(Arrays.asList(tRoot + "/fx", tRoot.getPath(), tRoot + "/f" + (char) ('a' + 26)), tlHistory.subList(0, 3));
        assertFalse(tlHistory.contains(tRoot + "/fc"));
        assertEquals(25, ((Spinner) tMain.findViewById(R.id.spinPath)).getCount());
        // With m_bInitiated cleared, the new MainActivity is expected to open at the newest
        // History.tab entry, fx.
        AppDriver.App(tMain).m_bInitiated = false;
        MainActivity tAgain = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.Idle();
        assertEquals("Path: " + tRoot + "/fx", Label(tAgain, R.id.lblPath));
    }

    @Test
    public void optionsOkAppliesAndCancelKeeps() throws Exception {
        File tRoot = m_tTemp.getRoot();
        new File(tRoot, "b").mkdir();
        for (String sName : new String[] {"a.txt", ".h"}) new File(tRoot, sName).createNewFile();
        MainActivity tMain = AppDriver.StartMain(tRoot);
        shadowOf(tMain).clickMenuItem(R.id.menOptions);
        OptionsActivity tOptions = AppDriver.Launched(tMain, OptionsActivity.class);
        // Toggles directories-on-top off, hidden files on, details on and multi select on from
        // their starting states, as the saved lines below show for the first two.
        for (int iId : new int[] {R.id.opt_chkDirectoriesOnTop, R.id.opt_chkHiddenFiles, R.id.opt_chkDetails, R.id.opt_chkMultiSelect}) tOptions.findViewById(iId).performClick();
        ((Spinner) tOptions.findViewById(R.id.opt_spinOnClick)).setSelection(2);
        tOptions.findViewById(R.id.opt_btnOK).performClick();
        AppDriver.Deliver(tMain, tOptions);
        List<String> tlSettings = Lines("Settings.tab");
        assertTrue(tlSettings.containsAll(Arrays.asList("ShowHiddenFiles\ttrue", "DirectoriesOnTop\tfalse", "OnClick\t2")));
        // With folders no longer on top and hidden files shown, folders and files sort together:
        // .h, a.txt, b/.
        assertEquals(Arrays.asList("..", ".h", "a.txt", "b/"), AppDriver.Rows(tMain));
        assertEquals(View.VISIBLE, tMain.findViewById(R.id.chkMultiSelect).getVisibility());
        assertEquals(2, AppDriver.App(tMain).m_iClickOperation);
        // Row 2 is a.txt; with details on, its name label goes on after a line break.
        assertTrue(((TextView) Row(tMain, 2).findViewById(R.id.lvw_lblName)).getText().toString().startsWith("a.txt\n"));
        shadowOf(tMain).clickMenuItem(R.id.menOptions);
        tOptions = AppDriver.Launched(tMain, OptionsActivity.class);
        tOptions.findViewById(R.id.opt_chkHiddenFiles).performClick();
        // Cancel must leave Settings.tab line for line as before and the list still showing .h
        // among its four rows.
        tOptions.findViewById(R.id.opt_btnCancel).performClick();
        AppDriver.Deliver(tMain, tOptions);
        assertEquals(tlSettings, Lines("Settings.tab"));
        assertEquals(4, AppDriver.Rows(tMain).size());
    }

    @Test
    public void storageMenusBecomeCurrentFolderWithoutHistory() throws Exception {
        // History is off before the start; the test then expects the internal-storage menu to go
        // to the temporary root, where the new folder lands.
        Settings("FolderHistory", "false");
        File tRoot = m_tTemp.getRoot();
        new File(tRoot, "a/b").mkdirs();
        MainActivity tMain = AppDriver.StartMain(tRoot);
        AppDriver.Tap(tMain, "a/");
        AppDriver.Tap(tMain, "b/");
        shadowOf(tMain).clickMenuItem(R.id.menInternalStorage);
        NewFolder(tMain, "n");
        assertTrue(new File(tRoot, "n").isDirectory());
        AppDriver.Tap(tMain, "..");
        assertEquals("Path: " + tRoot.getParent(), Label(tMain, R.id.lblPath));
        // The first external files dir is marked removable so the external-storage menu has a card
        // to go to.
        File tCard = tMain.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(tCard, true);
        shadowOf(tMain).clickMenuItem(R.id.menExternalStorage);
        // The expected card root is the part of that path before /Android/.
        File tCardRoot = new File(tCard.getPath().substring(0, tCard.getPath().indexOf("/Android/")));
        assertEquals("Path: " + tCardRoot, Label(tMain, R.id.lblPath));
        NewFolder(tMain, "m");
        assertTrue(new File(tCardRoot, "m").isDirectory());
    }

    @Test
    public void pathSpinnerListsOncePerVisit() throws Exception {
        File tRoot = m_tTemp.getRoot();
        new File(tRoot, "sub").mkdir();
        MainActivity tMain = AppDriver.StartMain(tRoot);
        // Zero means the idle looper never lists the folder again once the visit is shown.
        assertEquals(0, Frames(tMain));
        AppDriver.Tap(tMain, "sub/");
        assertEquals(0, Frames(tMain));
        Spinner tSpin = tMain.findViewById(R.id.spinPath);
        tSpin.setSelection(1);
        // The spinner selection changes the folder before any looper step.
        assertEquals("Path: " + tRoot, Label(tMain, R.id.lblPath));
        assertEquals(0, Frames(tMain));
    }

    @Test
    public void refreshOfDeletedFolderStaysUp() throws Exception {
        File tRoot = m_tTemp.getRoot();
        File tSub = new File(tRoot, "sub");
        tSub.mkdir();
        MainActivity tMain = AppDriver.StartMain(tRoot);
        AppDriver.Tap(tMain, "sub/");
        // The shown folder disappears; a refresh on it must not keep relisting, and navigation
        // still works afterwards.
        tSub.delete();
        shadowOf(tMain).clickMenuItem(R.id.menRefresh);
        assertEquals(0, Frames(tMain));
        AppDriver.Tap(tMain, "..");
        shadowOf(tMain).clickMenuItem(R.id.menInternalStorage);
        assertEquals("Path: " + tRoot, Label(tMain, R.id.lblPath));
    }

    @Test
    public void multiSelectAndSelectAll() throws Exception {
        Settings("MultiSelect", "true");
        new File(m_tTemp.getRoot(), "a.txt").createNewFile();
        new File(m_tTemp.getRoot(), "b.txt").createNewFile();
        MainActivity tMain = AppDriver.StartMain(m_tTemp.getRoot());
        CheckBox tAll = tMain.findViewById(R.id.chkMultiSelectAll);
        // The select-all box stays hidden until multi select is switched on with the main screen's
        // check box.
        assertEquals(View.GONE, tAll.getVisibility());
        tMain.m_chkMultiSelect.performClick();
        assertEquals(View.VISIBLE, tAll.getVisibility());
        assertEquals(View.VISIBLE, Row(tMain, 1).findViewById(R.id.lvw_chkFile).getVisibility());
        tAll.performClick();
        ClassTable tMapping = AppDriver.App(tMain).m_tMapping;
        // Column 5 of the mapping table holds each row's selected flag; rows 0 to 2 are the parent
        // entry, a.txt and b.txt, all set by select all.
        for (int iRow = 0; iRow < 3; iRow++) assertTrue(tMapping.GetValueAsBoolean(5, iRow));
        tMain.m_chkMultiSelect.performClick();
        assertEquals(View.GONE, tAll.getVisibility());
        // Switching multi select off clears the flags.
        assertFalse(tMapping.GetValueAsBoolean(5, 1));
    }

    @Test
    public void imageRowGetsThumbnail() throws Exception {
        Bitmap tBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        tBitmap.eraseColor(Color.RED);
        try (FileOutputStream tOut = new FileOutputStream(new File(m_tTemp.getRoot(), "p.png"))) {
            tBitmap.compress(Bitmap.CompressFormat.PNG, 100, tOut);
        }
        new File(m_tTemp.getRoot(), "t.txt").createNewFile();
        MainActivity tMain = AppDriver.StartMain(m_tTemp.getRoot());
        // The thumbnail for p.png is made while the looper runs.
        Frames(tMain);
        Bitmap[] taThumbs = AppDriver.App(tMain).m_tAdapter.m_tThumbnails;
        // Thumbnails are indexed by row: row 1 is p.png, sampled at its middle pixel, while row 2,
        // t.txt, has none.
        assertEquals(Color.RED, taThumbs[1].getPixel(4, 4));
        assertNull(taThumbs[2]);
        ImageView tIcon = Row(tMain, 1).findViewById(R.id.lvw_imgIcon);
        // The row's icon shows the very Bitmap object the adapter holds as thumbnail.
        assertSame(taThumbs[1], ((BitmapDrawable) tIcon.getDrawable()).getBitmap());
    }
}
