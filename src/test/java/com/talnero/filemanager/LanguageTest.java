/*
 * Robolectric tests that every screen of the app shows translated text rather than raw
 * string-resource names, and that picking another language in the options screen changes those
 * texts. A temporary folder holding a text, an image and a sound file is opened on the main
 * screen. Menu clicks and taps on these files launch each child screen, which Child captures and
 * closes by handing its result back. AssertNoNames checks an activity's title, the menu it builds
 * and its whole view tree, failing on any text shaped like a resource name. Str looks up the
 * expected translation by resource name through reflection on R.string.
 */
package com.talnero.filemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Rule public TemporaryFolder m_tTemp = new TemporaryFolder();

    @Test
    public void everyScreenShowsTexts() throws Exception {
        MainActivity tMain = Start();
        AssertNoNames(tMain);
        // Each child screen is checked and then closed through Child before the next menu click or
        // tap, so the main screen is in front again each time.
        shadowOf(tMain).clickMenuItem(R.id.menOptions);
        AssertNoNames(Child(tMain, OptionsActivity.class));
        shadowOf(tMain).clickMenuItem(R.id.menInfo);
        AssertNoNames(Child(tMain, InfoActivity.class));
        shadowOf(tMain).clickMenuItem(R.id.menExport);
        AssertNoNames(Child(tMain, FileChooserActivity.class));
        AppDriver.Tap(tMain, "a.txt");
        AssertNoNames(Child(tMain, EditActivity.class));
        AppDriver.Tap(tMain, "p.png");
        AssertNoNames(Child(tMain, PreviewImageActivity.class));
        AppDriver.Tap(tMain, "s.mp3");
        AssertNoNames(Child(tMain, PreviewMediaActivity.class));
    }

    @Test
    public void switchLanguage() throws Exception {
        MainActivity tMain = Start();
        // Built once before the loop, so the first title check in each pass reads a menu built
        // before that language switch: existing menu items must take the new title too, not only
        // freshly built menus.
        Menu tMenu = Menu(tMain);
        // Each pass moves the language spinner one position on, so the test relies on the spinner
        // listing these four languages in this order after the starting one; expected resource
        // names are the base name plus the suffix, for example menOptions_de.
        for (String sSuffix : new String[] {"_de", "_it", "_dk", "_el"}) {
            shadowOf(tMain).clickMenuItem(R.id.menOptions);
            OptionsActivity tOptions = AppDriver.Launched(tMain, OptionsActivity.class);
            Spinner tLanguages = tOptions.findViewById(R.id.opt_spinLanguage);
            tLanguages.setSelection(tLanguages.getSelectedItemPosition() + 1);
            tOptions.findViewById(R.id.opt_btnOK).performClick();
            // Hands the options result back so the main screen applies the new language before the
            // checks below.
            AppDriver.Deliver(tMain, tOptions);

            // Only the prefix is compared because the label goes on with the folder path.
            assertTrue(Text(tMain, R.id.lblPath).startsWith(Str("msgPath" + sSuffix) + ": "));
            assertEquals(Str("menOptions" + sSuffix), tMenu.findItem(R.id.menOptions).getTitle().toString());
            // Keeps the menu built after this switch for the next pass's title check.
            tMenu = AssertNoNames(tMain);
            shadowOf(tMain).clickMenuItem(R.id.menOptions);
            tOptions = Child(tMain, OptionsActivity.class);
            AssertNoNames(tOptions);
            assertEquals(Str("opt_title" + sSuffix), tOptions.getTitle().toString());
            AppDriver.Tap(tMain, "a.txt");
            EditActivity tEdit = Child(tMain, EditActivity.class);
            AssertNoNames(tEdit);
            assertEquals(Str("edt_btnSave" + sSuffix), Text(tEdit, R.id.edt_btnSave));
            AppDriver.Tap(tMain, "p.png");
            Menu tPreview = AssertNoNames(Child(tMain, PreviewImageActivity.class));
            assertEquals(Str("pvi_menRotateLeft" + sSuffix), tPreview.findItem(R.id.pvi_menRotateLeft).getTitle().toString());
        }
    }

    // The string resource R.string._sName
    private static String Str(String _sName) throws Exception {
        // Reads the static int id of the field named _sName from R.string by reflection, so an
        // unknown name throws NoSuchFieldException; getInt takes null because the field is static.
        return RuntimeEnvironment.getApplication().getString(R.string.class.getField(_sName).getInt(null));
    }

    // Main screen on a folder with a text, an image and a sound file; a tap previews the file
    private MainActivity Start() throws Exception {
        Files.write(m_tTemp.newFile("a.txt").toPath(), "text".getBytes());
        // Writes the bytes decoded from the Base64 text under a .png name, for the image preview.
        Files.write(m_tTemp.newFile("p.png").toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        // Registers the empty s.mp3 with the media player shadow as 1000 ms long, so the media
        // preview can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_tTemp.newFile("s.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return AppDriver.StartMain(m_tTemp.getRoot(), "OnClick\t5");
    }

    // The screen the main screen launched, its result handed back
    private static <T extends Activity> T Child(MainActivity _tMain, Class<T> _tClass) {
        T tChild = AppDriver.Launched(_tMain, _tClass);
        AppDriver.Deliver(_tMain, tChild);
        return tChild;
    }

    // The menu as the screen builds it
    private static Menu Menu(Activity _tActivity) {
        // The RoboMenu stands apart from the activity; onCreateOptionsMenu fills it the way the
        // real options menu is filled.
        Menu tMenu = new RoboMenu(_tActivity);
        _tActivity.onCreateOptionsMenu(tMenu);
        return tMenu;
    }

    private static String Text(Activity _tActivity, int _iId) {
        return ((TextView) _tActivity.findViewById(_iId)).getText().toString();
    }

    // Neither the title, a menu title nor any text on the screen is a string resource's name
    private static Menu AssertNoNames(Activity _tActivity) {
        AssertNoName(_tActivity.getTitle());
        Menu tMenu = Menu(_tActivity);
        for (int i = 0; i < tMenu.size(); i++) {
            AssertNoName(tMenu.getItem(i).getTitle());
        }
        // The decor view is the window's root, so the walk reaches every view in the window.
        AssertNoNames(_tActivity.getWindow().getDecorView());
        return tMenu;
    }

    private static void AssertNoNames(View _tView) {
        if (_tView instanceof TextView) {
            AssertNoName(((TextView) _tView).getText());
        }
        // The loop runs only for view groups; the instanceof test in the condition ends it at once
        // for plain views.
        for (int i = 0; _tView instanceof ViewGroup && i < ((ViewGroup) _tView).getChildCount(); i++) {
            AssertNoNames(((ViewGroup) _tView).getChildAt(i));
        }
    }

    private static void AssertNoName(CharSequence _sText) {
        // matches needs the whole text to fit, so a label such as "Path: /tmp" passes while
        // "msgPath" or "pvi_menRotateLeft" fail, with the text as the assertion message;
        // String.valueOf turns a null title into "null", which passes.
        assertFalse(String.valueOf(_sText), String.valueOf(_sText).matches("(msg|men)[A-Z]\\w*|[a-z]{3}_\\w+"));
    }
}
