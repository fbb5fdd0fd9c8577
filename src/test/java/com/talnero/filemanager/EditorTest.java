/*
 * Runs the editor, the save chooser and the info screen end to end under Robolectric, on files
 * written into a temporary folder that AppDriver makes the device storage. Each test starts the
 * main screen with Settings.tab lines such as "OnClick\t3", under which a tap opens the text
 * editor, or "OnClick\t4" for the byte view. It then taps a row and builds the launched screen
 * from the recorded intent. Results travel back only through AppDriver.Deliver, so checks on
 * written files come after the chooser's result has reached the editor or main screen.
 */
package com.talnero.filemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    @Rule public TemporaryFolder m_tTemp = new TemporaryFolder();

    private File Write(String _sName, String _sText) throws Exception {
        File tFile = new File(m_tTemp.getRoot(), _sName);
        tFile.getParentFile().mkdirs();
        Files.write(tFile.toPath(), _sText.getBytes(StandardCharsets.ISO_8859_1));
        return tFile;
    }

    private String Read(String _sName) throws Exception {
        return new String(Files.readAllBytes(new File(m_tTemp.getRoot(), _sName).toPath()), StandardCharsets.ISO_8859_1);
    }

    private EditActivity Open(MainActivity _tMain, String _sName) {
        AppDriver.Tap(_tMain, _sName);
        // Tapping only queues the intent; Launched builds the editor from it, as Android would.
        return AppDriver.Launched(_tMain, EditActivity.class);
    }

    private static String Text(Activity _tActivity, int _iId) {
        return ((TextView) _tActivity.findViewById(_iId)).getText().toString();
    }

    private static void Click(Activity _tActivity, int _iId) {
        _tActivity.findViewById(_iId).performClick();
        AppDriver.Idle();
    }

    private static EditText Content(EditActivity _tEdit) {
        return _tEdit.findViewById(R.id.edt_edtContent);
    }

    // Save as through the chooser; returns the proposed name
    private static String SaveAs(EditActivity _tEdit, String _sName, int _iButton) {
        shadowOf(_tEdit).clickMenuItem(R.id.edt_menSaveAs);
        FileChooserActivity tChooser = AppDriver.Launched(_tEdit, FileChooserActivity.class);
        EditText tName = tChooser.findViewById(R.id.fch_edtFileName);
        // Read before the name is replaced, so the returned value is what the chooser offered.
        String sProposed = tName.getText().toString();
        if (_sName != null) tName.setText(_sName);
        Click(tChooser, _iButton);
        // Until Deliver runs, the editor has not seen the chooser's result, so nothing has been
        // written yet.
        AppDriver.Deliver(_tEdit, tChooser);
        return sProposed;
    }

    private static List<String> Items(ListView _tList) {
        List<String> tlItems = new ArrayList<>();
        for (int iItem = 0; iItem < _tList.getAdapter().getCount(); iItem++) tlItems.add(_tList.getAdapter().getItem(iItem).toString());
        return tlItems;
    }

    @Test
    public void editAndSave() throws Exception {
        File tFile = Write("a.txt", "caf\u00e9");
        EditActivity tEdit = Open(AppDriver.StartMain(m_tTemp.getRoot(), "OnClick\t3\n"), "a.txt");
        assertEquals("caf\u00e9", Content(tEdit).getText().toString());
        // The label ends with the share of the file loaded, its size in bytes and the encoding;
        // the whole 4-byte file fits in the editor, hence 100%.
        assertEquals(tFile.getPath() + " (100% - 4 bytes - ISO-8859-1)", Text(tEdit, R.id.edt_lblFilename));
        Content(tEdit).setText("th\u00e9");
        Click(tEdit, R.id.edt_btnSave);
        assertEquals("th\u00e9", Read("a.txt"));
        // A successful Save closes the editor with RESULT_OK.
        assertTrue(tEdit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tEdit).getResultCode());
    }

    @Test
    public void pageThroughLargeFile() throws Exception {
        // 90 characters with a 40-character limit split into pages of 40, 40 and 10; the first
        // page is 40 of 90, shown as 44%.
        Write("big.txt", "a".repeat(40) + "b".repeat(40) + "c".repeat(10));
        EditActivity tEdit = Open(AppDriver.StartMain(m_tTemp.getRoot(), "OnClick\t3\nEditLimit\t40\n"), "big.txt");
        View tPrevious = tEdit.findViewById(R.id.edt_btnPrevious), tNext = tEdit.findViewById(R.id.edt_btnNext);
        // Save stays disabled while only part of the file is loaded, and Previous is off on the
        // first page.
        assertFalse(tEdit.findViewById(R.id.edt_btnSave).isEnabled());
        assertFalse(tPrevious.isEnabled());
        String[][] saPages = {{"a".repeat(40), "44% [1/3]"}, {"b".repeat(40), "[2/3]"}, {"c".repeat(10), "[3/3]"}};
        // Walks pages 0, 1, 2, 1, 0; each step clicks Next when the page index rises and Previous
        // when it falls.
        int[] iaSteps = {0, 1, 2, 1, 0};
        for (int iStep = 0; iStep < iaSteps.length; iStep++) {
            if (iStep > 0) Click(tEdit, iaSteps[iStep] > iaSteps[iStep - 1] ? R.id.edt_btnNext : R.id.edt_btnPrevious);
            assertEquals(saPages[iaSteps[iStep]][0], Content(tEdit).getText().toString());
            assertTrue(Text(tEdit, R.id.edt_lblFilename).contains(saPages[iaSteps[iStep]][1]));
            // Next is off on the last page.
            if (iStep == 2) assertFalse(tNext.isEnabled());
        }
        assertFalse(tPrevious.isEnabled());
        assertTrue(tNext.isEnabled());
    }

    // A recreated editor (rotation) keeps its page, and Save stays off for a part of a file
    @Test
    public void rotationKeepsPageAndButtons() throws Exception {
        Write("big.txt", "a".repeat(40) + "b".repeat(10));
        MainActivity tMain = AppDriver.StartMain(m_tTemp.getRoot(), "OnClick\t3\nEditLimit\t40\n");
        AppDriver.Tap(tMain, "big.txt");
        // The controller is built directly, not through AppDriver.Launched, so that the same
        // editor can be recreated.
        ActivityController<EditActivity> tController = Robolectric.buildActivity(EditActivity.class, shadowOf(tMain).peekNextStartedActivityForResult().intent).setup();
        Click(tController.get(), R.id.edt_btnNext);
        // recreate destroys and rebuilds the activity as a configuration change does; the second
        // page, the last 10 of 50 characters, must come back.
        EditActivity tEdit = tController.recreate().get();
        assertEquals("b".repeat(10), Content(tEdit).getText().toString());
        assertFalse(tEdit.findViewById(R.id.edt_btnSave).isEnabled());
        assertTrue(tEdit.findViewById(R.id.edt_btnPrevious).isEnabled());
        assertFalse(tEdit.findViewById(R.id.edt_btnNext).isEnabled());
    }

    // A failed save keeps the editor and its text open under the error message
    @Test
    public void saveFailureKeepsEditor() throws Exception {
        File tFile = Write("sub/a.txt", "A");
        MainActivity tMain = AppDriver.StartMain(m_tTemp.getRoot(), "OnClick\t3\n");
        AppDriver.Tap(tMain, "sub/");
        EditActivity tEdit = Open(tMain, "a.txt");
        // Removing the file and its folder after opening makes the later write fail.
        tFile.delete();
        tFile.getParentFile().delete();
        Content(tEdit).setText("B");
        Click(tEdit, R.id.edt_btnSave);
        assertFalse(tEdit.isFinishing());
        // The error text is the translated edt_msgErrorSaveFile, a colon and the full path.
        assertEquals(AppDriver.App(tEdit).m_tLanguage.GetResourceString("edt_msgErrorSaveFile") + ": " + tFile.getPath(), shadowOf(AppDriver.Dialog()).getMessage().toString());
        assertEquals("B", Content(tEdit).getText().toString());
    }

    @Test
    public void byteView() throws Exception {
        Write("b.bin", "AB\nCD");
        EditActivity tEdit = Open(AppDriver.StartMain(m_tTemp.getRoot(), "OnClick\t4\nLineWidth\t3\n"), "b.bin");
        // With LineWidth 3 each line holds an 8-digit hex offset, up to three hex bytes and the
        // same bytes as text, ending in "\r\n". The newline byte 0a shows as a space in the text
        // column. The second line starts at offset 3 with only two bytes.
        assertEquals("00000000 41 42 0a AB \r\n00000003 43 44 CD\r\n", Content(tEdit).getText().toString());
        // Byte view cannot be saved back with Save.
        assertFalse(tEdit.findViewById(R.id.edt_btnSave).isEnabled());
    }

    @Test
    public void loadErrorShowsTranslatedMessage() throws Exception {
        File tFile = Write("gone.bin", "AB");
        MainActivity tMain = AppDriver.StartMain(m_tTemp.getRoot(), "OnClick\t4\nLanguage\tDE\n");
        // The row was listed before the delete, so tapping it still tries to load the now missing
        // file.
        tFile.delete();
        Open(tMain, "gone.bin");
        // Language DE switches both the message and the neutral button's caption.
        assertEquals("Datei konnte nicht geladen werden: " + tFile.getPath(), shadowOf(AppDriver.Dialog()).getMessage().toString());
        assertEquals("OK", AppDriver.Dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void findAndReplace() throws Exception {
        Write("f.txt", "ab ab ab");
        EditActivity tEdit = Open(AppDriver.StartMain(m_tTemp.getRoot(), "OnClick\t3\n"), "f.txt");
        EditText tContent = Content(tEdit);
        shadowOf(tEdit).clickMenuItem(R.id.edt_menFind);
        ((EditText) shadowOf(AppDriver.Dialog()).getView()).setText("ab");
        AppDriver.Ok();
        // Find selects the first "ab" at 0; each FindNext moves to 3, then 6, then wraps to 0. The
        // last FindNext leaves the selection at 3.
        for (int iStart : new int[] {0, 3, 6, 0}) {
            assertEquals(iStart, tContent.getSelectionStart());
            assertEquals(iStart + 2, tContent.getSelectionEnd());
            shadowOf(tEdit).clickMenuItem(R.id.edt_menFindNext);
        }
        for (boolean bAll : new boolean[] {false, true}) {
            // The replace dialog is prefilled with the last search term.
            shadowOf(tEdit).clickMenuItem(R.id.edt_menReplace);
            View tView = shadowOf(AppDriver.Dialog()).getView();
            assertEquals("ab", ((EditText) tView.findViewById(R.id.edt_edtFind)).getText().toString());
            ((EditText) tView.findViewById(R.id.edt_edtReplace)).setText("c");
            ((CheckBox) tView.findViewById(R.id.edt_chkReplaceAll)).setChecked(bAll);
            AppDriver.Ok();
            // A single replace changes the first "ab" even though the selection sits at index 3;
            // replace all then turns "c ab ab" into "c c c".
            assertEquals(bAll ? "c c c" : "c ab ab", tContent.getText().toString());
        }
    }

    @Test
    public void saveAsThroughChooser() throws Exception {
        Write("a.txt", "AB");
        MainActivity tMain = AppDriver.StartMain(m_tTemp.getRoot(), "OnClick\t3\n");
        EditActivity tEdit = Open(tMain, "a.txt");
        Content(tEdit).setText("new");
        // The chooser proposes the edited file's name; OK writes the edited text under the new
        // name.
        assertEquals("a.txt", SaveAs(tEdit, "b.txt", R.id.fch_btnOK));
        assertEquals("new", Read("b.txt"));
        SaveAs(tEdit, "c.txt", R.id.fch_btnCancel);
        // Cancel writes nothing, and the edited text was never saved to a.txt, which still holds
        // "AB".
        assertEquals("AB", Read("a.txt"));
        // Byte view from the operation chooser (item 7)
        int iRow = AppDriver.Rows(tMain).indexOf("a.txt");
        // The long-click handler is called directly, with a null view.
        tMain.onItemLongClick(tMain.findViewById(R.id.lvwMain), null, iRow, iRow);
        shadowOf(AppDriver.Dialog()).clickOnItem(7);
        AppDriver.Ok();
        EditActivity tBytes = AppDriver.Launched(tMain, EditActivity.class);
        // The byte view's proposed name is the file name prefixed with "Binary_", and saving
        // writes the dump text itself.
        assertEquals("Binary_a.txt", SaveAs(tBytes, null, R.id.fch_btnOK));
        assertEquals("00000000 41 42 AB\r\n", Read("Binary_a.txt"));
    }

    @Test
    public void exportList() throws Exception {
        File tSub = m_tTemp.newFolder("sub");
        Write("x.csv", "");
        File tFile = Write("y.txt", "hello");
        MainActivity tMain = AppDriver.StartMain(m_tTemp.getRoot(), "");
        shadowOf(tMain).clickMenuItem(R.id.menExport);
        FileChooserActivity tChooser = AppDriver.Launched(tMain, FileChooserActivity.class);
        // A cancelled export is delivered first; no export file may appear.
        Click(tChooser, R.id.fch_btnCancel);
        AppDriver.Deliver(tMain, tChooser);
        assertFalse(new File(m_tTemp.getRoot(), "Export.csv").exists());
        shadowOf(tMain).clickMenuItem(R.id.menExport);
        tChooser = AppDriver.Launched(tMain, FileChooserActivity.class);
        // The chooser proposes Export.csv in the folder the main screen shows.
        assertEquals("Export.csv", Text(tChooser, R.id.fch_edtFileName));
        assertEquals(m_tTemp.getRoot().getPath(), Text(tChooser, R.id.fch_lblFolder));
        ListView tList = tChooser.findViewById(R.id.fch_lvwEntries);
        // Only the .csv file is listed beside ".." and the folder; y.txt is left out.
        assertEquals(Arrays.asList("..", "sub/", "x.csv"), Items(tList));
        // Row 1 is "sub/", which the chooser enters; it is empty, so only ".." remains.
        tList.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(".."), Items(tList));
        Click(tChooser, R.id.fch_btnOK);
        AppDriver.Deliver(tMain, tChooser);
        List<String> tlLines = Files.readAllLines(new File(tSub, "Export.csv").toPath());
        // One line per main-list row (".." , "sub/", "x.csv", "y.txt"), with no header line.
        assertEquals(4, tlLines.size());
        assertTrue(tlLines.get(0).startsWith("..,"));
        // The columns are name, extension, size, date and time, permissions and full path.
        assertTrue(tlLines.get(3), tlLines.get(3).matches("y\\.txt,\\.txt,5 B,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,-rw-," + Pattern.quote(tFile.getPath())));
    }

    @Test
    public void info() throws Exception {
        MainActivity tMain = AppDriver.StartMain(m_tTemp.getRoot(), "");
        shadowOf(tMain).clickMenuItem(R.id.menInfo);
        InfoActivity tInfo = AppDriver.Launched(tMain, InfoActivity.class);
        // The caption is the app name followed by the manifest's versionName.
        assertEquals("File Manager 1.0", Text(tInfo, R.id.inf_lblName));
        // The program state marks the info screen while it is open, and returns to none once its
        // result reaches the main screen.
        assertEquals(BaseApplication.PROGRAM_STATE.STATE_INFODIALOG, AppDriver.App(tMain).m_tProgramState);
        Click(tInfo, R.id.inf_btnOK);
        assertTrue(tInfo.isFinishing());
        AppDriver.Deliver(tMain, tInfo);
        assertEquals(BaseApplication.PROGRAM_STATE.STATE_NONE, AppDriver.App(tMain).m_tProgramState);
    }
}
