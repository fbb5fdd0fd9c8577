/*
 * Exercises the main screen's file operations under Robolectric on a temporary folder. Copy, move,
 * rename, delete and shred are picked from the operation chooser, and the Paste, New file, New
 * folder and Search menu items are driven directly. The tests also cover tap actions by the
 * OnClick setting, and ClassFile's listing and file rules called directly. The chooser's item
 * order is relied on: 0 copy, 1 move, 2 rename, 3 delete, 4 shred, 5 details. Runs over several
 * files use ticked row checkboxes; each file's dialog follows the previous one, and an error alert
 * holds the chain until its OK.
 */
package com.talnero.filemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    @Rule public TemporaryFolder m_tTemp = new TemporaryFolder();
    private MainActivity m_tMain;

    // Writes Settings.tab ("Name\tValue" lines) and starts the main screen on the temp folder
    private void Start(String... _saSettings) throws Exception {
        // Each call writes Settings.tab anew and builds a new main screen, replacing m_tMain.
        m_tMain = AppDriver.StartMain(m_tTemp.getRoot(), _saSettings);
    }

    private File Put(String _sPath, String _sText) throws Exception {
        File tFile = new File(m_tTemp.getRoot(), _sPath);
        tFile.getParentFile().mkdirs();
        // Text goes to disk as UTF-8 here, and Read decodes it the same way.
        Files.write(tFile.toPath(), _sText.getBytes(StandardCharsets.UTF_8));
        return tFile;
    }

    private String Read(String _sPath) throws Exception {
        return new String(Files.readAllBytes(new File(m_tTemp.getRoot(), _sPath).toPath()), StandardCharsets.UTF_8);
    }

    private boolean Has(String _sPath) {
        return new File(m_tTemp.getRoot(), _sPath).exists();
    }

    private View Row(String _sCaption) {
        ListView tList = m_tMain.findViewById(R.id.lvwMain);
        // Builds a fresh row view from the adapter; a caption not in the list gives index -1.
        return tList.getAdapter().getView(AppDriver.Rows(m_tMain).indexOf(_sCaption), null, tList);
    }

    // Long-presses the row through the list's listener and picks the operation in the chooser
    private void Choose(String _sCaption, int _iOperation) {
        ListView tList = m_tMain.findViewById(R.id.lvwMain);
        int iRow = AppDriver.Rows(m_tMain).indexOf(_sCaption);
        // The listener is called directly with a built row view, rather than through a click on
        // the list.
        tList.getOnItemLongClickListener().onItemLongClick(tList, Row(_sCaption), iRow, iRow);
        shadowOf(AppDriver.Dialog()).clickOnItem(_iOperation);
        AppDriver.Ok();
    }

    private void Menu(int _iId, String _sInput) {
        shadowOf(m_tMain).clickMenuItem(_iId);
        ((EditText) shadowOf(AppDriver.Dialog()).getView()).setText(_sInput);
        AppDriver.Ok();
    }

    private String Message() {
        return shadowOf(AppDriver.Dialog()).getMessage().toString();
    }

    private String Text(String _sName) {
        return AppDriver.App(m_tMain).m_tLanguage.GetResourceString(_sName);
    }

    private List<String> Names(File _tFolder) {
        // File.list has no set order, so names are sorted before comparing.
        List<String> tlNames = new ArrayList<>(Arrays.asList(_tFolder.list()));
        Collections.sort(tlNames);
        return tlNames;
    }

    // Ticks the other rows, long-presses the first, renames with the pattern and "remember decision"
    private void RenameAll(String _sPattern, String... _saCaptions) {
        // Row 0 is skipped because it is the one long-pressed; the others are ticked first.
        for (int iRow = 1; iRow < _saCaptions.length; iRow++) {
            Row(_saCaptions[iRow]).findViewById(R.id.lvw_chkFile).performClick();
        }
        Choose(_saCaptions[0], 2);
        View tView = shadowOf(AppDriver.Dialog()).getView();
        ((EditText) tView.findViewById(R.id.edtNewName)).setText(_sPattern);
        ((CheckBox) tView.findViewById(R.id.chkRememberDecision)).setChecked(true);
        // With the decision remembered, one OK renames every file in the selection.
        AppDriver.Ok();
    }

    @Test
    public void copyPasteIntoFolderSameFolderAndOverwrite() throws Exception {
        Put("a.txt", "A");
        new File(m_tTemp.getRoot(), "sub").mkdir();
        Start();
        Choose("a.txt", 0);
        // Copy only marks the file; the bytes are written by Paste, into the folder shown at that
        // moment.
        AppDriver.Tap(m_tMain, "sub/");
        shadowOf(m_tMain).clickMenuItem(R.id.menPaste);
        assertEquals("A", Read("sub/a.txt"));
        AppDriver.Tap(m_tMain, "..");
        shadowOf(m_tMain).clickMenuItem(R.id.menPaste);
        // Pasting into the source folder names the copy with the translated msgCopyOf prefix.
        String sCopy = Text("msgCopyOf") + " a.txt";
        assertEquals("A", Read(sCopy));
        Put(sCopy, "X");
        // A third paste meets the existing copy and asks before overwriting; OK replaces "X" with
        // "A".
        shadowOf(m_tMain).clickMenuItem(R.id.menPaste);
        assertEquals(Text("msgQuestOverwrite"), Message());
        AppDriver.Ok();
        assertEquals("A", Read(sCopy));
        // Copy leaves the source in place.
        assertTrue(Has("a.txt"));
    }

    @Test
    public void moveByEditButtonThenPaste() throws Exception {
        Put("a.txt", "A");
        new File(m_tTemp.getRoot(), "sub").mkdir();
        Start();
        // The row's edit button opens the same operation list, where item 1 moves.
        Row("a.txt").findViewById(R.id.lvw_btnEdit).performClick();
        shadowOf(AppDriver.Dialog()).clickOnItem(1);
        AppDriver.Ok();
        AppDriver.Tap(m_tMain, "sub/");
        shadowOf(m_tMain).clickMenuItem(R.id.menPaste);
        assertEquals("A", Read("sub/a.txt"));
        // After the paste, the moved source is gone.
        assertFalse(Has("a.txt"));
    }

    @Test
    public void renameOne() throws Exception {
        Put("a.txt", "A");
        Start();
        Choose("a.txt", 2);
        ((EditText) shadowOf(AppDriver.Dialog()).getView()).setText("b.txt");
        AppDriver.Ok();
        assertEquals(Arrays.asList("b.txt"), Names(m_tTemp.getRoot()));
        // The list is rebuilt after the rename, with ".." still first.
        assertEquals(Arrays.asList("..", "b.txt"), AppDriver.Rows(m_tMain));
    }

    @Test
    public void renameSeveralWithPattern() throws Exception {
        Put("a.jpg", "");
        Put("b.jpg", "");
        Put("c.jpg", "");
        Start("MultiSelect\ttrue");
        // Multi selection is switched on before rows are ticked.
        m_tMain.m_chkMultiSelect.performClick();
        String sFolder = m_tTemp.getRoot().getName();
        RenameAll("%F-%N-%C.jpg", "b.jpg", "a.jpg", "c.jpg");
        // %F is the folder's name, %N the old name without its extension and %C a counter. The
        // long-pressed b.jpg gets 1, and the ticked a.jpg and c.jpg get 2 and 3.
        List<String> tlNew = Arrays.asList(sFolder + "-a-2.jpg", sFolder + "-b-1.jpg", sFolder + "-c-3.jpg");
        assertEquals(tlNew, Names(m_tTemp.getRoot()));
        // A pattern without placeholder numbers the following files
        RenameAll("photo.jpg", tlNew.get(0), tlNew.get(1), tlNew.get(2));
        // Without placeholders, one file takes the name as given and the next ones get "_2" and
        // "_3" before the extension.
        assertEquals(Arrays.asList("photo.jpg", "photo_2.jpg", "photo_3.jpg"), Names(m_tTemp.getRoot()));
    }

    @Test
    public void deleteWithConfirmationCancelAndRememberDecision() throws Exception {
        Put("a.txt", "A");
        Put("d/x.txt", "X");
        Put("m1", "");
        Put("m2", "");
        Put("m3", "");
        Start("MultiSelect\ttrue");
        Choose("a.txt", 3);
        // The question names the file by its full path.
        assertEquals(Text("msgQuestDelete") + ": " + new File(m_tTemp.getRoot(), "a.txt") + "?", Message());
        // The negative button cancels, and the file remains.
        AppDriver.Press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Has("a.txt"));
        Choose("a.txt", 3);
        AppDriver.Ok();
        // A folder is deleted together with its contents.
        Choose("d/", 3);
        AppDriver.Ok();
        assertEquals(Arrays.asList("m1", "m2", "m3"), Names(m_tTemp.getRoot()));
        m_tMain.m_chkMultiSelect.performClick();
        Row("m2").findViewById(R.id.lvw_chkFile).performClick();
        Row("m3").findViewById(R.id.lvw_chkFile).performClick();
        Choose("m1", 3);
        ((CheckBox) shadowOf(AppDriver.Dialog()).getView()).setChecked(true);
        AppDriver.Ok();
        assertEquals(0, m_tTemp.getRoot().list().length);
    }

    // After a failed step the chain waits for the error alert, whose OK goes on
    @Test
    public void failedStepWaitsForErrorAlert() throws Exception {
        Put("a", "");
        Put("b", "");
        Put("c", "C");
        new File(m_tTemp.getRoot(), "d").mkdir();
        Start("MultiSelect\ttrue");
        m_tMain.m_chkMultiSelect.performClick();
        Row("c").findViewById(R.id.lvw_chkFile).performClick();
        Choose("a", 2);
        ((EditText) shadowOf(AppDriver.Dialog()).getView().findViewById(R.id.edtNewName)).setText("b");
        AppDriver.Ok();
        // The error alert's OK moves on to the ticked "c", whose rename dialog is then cancelled.
        AssertErrorThenNext("msgErrorRename", Text("msgRename") + ": c");
        // "a" is gone from the disk but still listed
        new File(m_tTemp.getRoot(), "a").delete();
        // Delete and shred of the vanished "a" fail in turn, each followed by the dialog for "c".
        Choose("a", 3);
        AppDriver.Ok();
        AssertErrorThenNext("msgErrorDelete", Text("msgDelete"));
        Choose("a", 4);
        AppDriver.Ok();
        AssertErrorThenNext("msgErrorShred", Text("msgShred"));
        // Copying "d" into itself fails; "c" is pasted only after the alert's OK
        Choose("d/", 0);
        AppDriver.Tap(m_tMain, "d/");
        shadowOf(m_tMain).clickMenuItem(R.id.menPaste);
        assertTrue(Message().startsWith(Text("msgErrorCopy")));
        assertFalse(Has("d/c"));
        AppDriver.Ok();
        assertEquals("C", Read("d/c"));
    }

    // The newest dialog is the error alert; its OK asks for the next file, which is cancelled
    private void AssertErrorThenNext(String _sError, String _sNextTitle) {
        assertTrue(Message().startsWith(Text(_sError)));
        AppDriver.Ok();
        assertEquals(_sNextTitle, shadowOf(AppDriver.Dialog()).getTitle().toString());
        // Cancelling the next file's dialog ends the chain without touching it.
        AppDriver.Press(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void shredFileAndFolder() throws Exception {
        // 4096 NUL characters, one byte each in UTF-8, so the file starts as 4096 zero bytes.
        File tFile = Put("a.bin", new String(new char[4096]));
        File tLink = new File(m_tTemp.newFolder("keep"), "link");
        // A hard link in another folder keeps the data reachable after the file's name is removed.
        Files.createLink(tLink.toPath(), tFile.toPath());
        Put("d/x.txt", "X");
        Start();
        Choose("a.bin", 4);
        assertTrue(Message().startsWith(Text("msgQuestShred")));
        AppDriver.Ok();
        Choose("d/", 4);
        AppDriver.Ok();
        // Only "keep" remains: a.bin and "d" with its contents are gone.
        assertEquals(Arrays.asList("keep"), Names(m_tTemp.getRoot()));
        // The hard link shares the bytes: they were overwritten before the delete
        assertFalse(Arrays.equals(new byte[4096], Files.readAllBytes(tLink.toPath())));
        // The overwrite kept all 4096 bytes in place.
        assertEquals(4096, tLink.length());
    }

    @Test
    public void newFileAndFolderWithExistingNameError() throws Exception {
        Start();
        Menu(R.id.menNewFile, "n.txt");
        assertTrue(Has("n.txt"));
        // The new file appears in the list at once.
        assertTrue(AppDriver.Rows(m_tMain).contains("n.txt"));
        Menu(R.id.menNewFile, "n.txt");
        // A second create under the same name fails with the translated error followed by the
        // name.
        assertEquals(Text("msgErrorCreateFile") + ": n.txt", Message());
        Menu(R.id.menNewFolder, "nf");
        Menu(R.id.menNewFolder, "nf");
        assertEquals(Text("msgErrorCreateFolder") + ": nf", Message());
    }

    @Test
    public void detailsByInfoButtonAndChooserCopyToClipboard() throws Exception {
        File tFile = Put("a.txt", "hello");
        Start();
        Row("a.txt").findViewById(R.id.lvw_btnInfo).performClick();
        // The details hold name, size, date as ClassFile formats it, permissions and MIME type.
        String sMessage = Message();
        ClassFile tClassFile = AppDriver.App(m_tMain).m_tClassFile;
        for (String sPart : new String[]{": a.txt", ": 5 B", tClassFile.GetFileDateAsString(tFile.getPath()), ": -rw", ": text/plain"}) {
            assertTrue(sPart + " in " + sMessage, sMessage.contains(sPart));
        }
        AppDriver.Ok();
        ClipboardManager tClipboard = (ClipboardManager) m_tMain.getSystemService(Context.CLIPBOARD_SERVICE);
        // Closing the details with OK puts the whole message on the clipboard.
        assertEquals(sMessage, tClipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Choose("a.txt", 5);
        // Chooser item 5 shows the same details.
        assertEquals(sMessage, Message());
    }

    // Restarts the main screen with that OnClick setting and taps the file
    private Intent Tap(int _iOnClick, String _sCaption) throws Exception {
        Start("OnClick\t" + _iOnClick);
        AppDriver.Tap(m_tMain, _sCaption);
        // Takes the next start recorded on the application, from whichever screen made it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tapFileByOnClickSetting() throws Exception {
        Put("a.txt", "A");
        Put("b.png", "");
        Put("c.mp3", "");
        Intent tIntent = Tap(1, "a.txt");
        // OnClick 1 hands the file to another app as a content URI of the app's file provider,
        // with read permission granted.
        assertEquals(Intent.ACTION_VIEW, tIntent.getAction());
        assertEquals("content", tIntent.getData().getScheme());
        assertEquals("com.talnero.filemanager.fileprovider", tIntent.getData().getAuthority());
        assertTrue((tIntent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Tap(2, "a.txt");
        // OnClick 2 shows the details message.
        assertTrue(Message().contains(": a.txt"));
        assertEquals(EditActivity.class.getName(), Tap(3, "a.txt").getComponent().getClassName());
        // OnClick 3 opens the editor as text and 4 as bytes, told apart by m_bEditByteArray.
        assertFalse(AppDriver.App(m_tMain).m_bEditByteArray);
        assertEquals(EditActivity.class.getName(), Tap(4, "a.txt").getComponent().getClassName());
        assertTrue(AppDriver.App(m_tMain).m_bEditByteArray);
        // OnClick 5 picks the preview screen by file type: image for .png, media for .mp3.
        assertEquals(PreviewImageActivity.class.getName(), Tap(5, "b.png").getComponent().getClassName());
        assertEquals(PreviewMediaActivity.class.getName(), Tap(5, "c.mp3").getComponent().getClassName());
    }

    @Test
    public void searchSubfoldersBackAndNotFound() throws Exception {
        Put("sub/deep/hit.txt", "");
        Put("other.txt", "");
        Start();
        // The uppercase term finds hit.txt two folder levels down; the result list holds ".." and
        // the matches.
        Menu(R.id.menSearch, "HIT");
        assertEquals(Arrays.asList("..", "hit.txt"), AppDriver.Rows(m_tMain));
        // ".." from the result list returns to the folder where the search started.
        AppDriver.Tap(m_tMain, "..");
        assertEquals(Arrays.asList("..", "sub/", "other.txt"), AppDriver.Rows(m_tMain));
        Menu(R.id.menSearch, "zzz");
        // No match shows msgErrorSearch with the term.
        assertEquals(Text("msgErrorSearch") + ": zzz", Message());
    }

    private List<String> Listing(ClassFile _tClassFile) {
        List<String> tlNames = new ArrayList<>();
        // GetDirectoryContent yields full paths, with folders ending in "/"; only the names are
        // compared.
        for (String sPath : _tClassFile.GetDirectoryContent(m_tTemp.getRoot().getPath())) {
            tlNames.add(_tClassFile.GetFileName(sPath));
        }
        return tlNames;
    }

    @Test
    public void listingRules() throws Exception {
        Put("b.txt", "");
        Put("A.png", "");
        Put(".h", "");
        new File(m_tTemp.getRoot(), "z").mkdir();
        Start();
        ClassFile tFile = AppDriver.App(m_tMain).m_tClassFile;
        // Defaults: ".." first, folders before files, ascending order, and the hidden ".h" left
        // out.
        assertEquals(Arrays.asList("..", "z/", "A.png", "b.txt"), Listing(tFile));
        tFile.SetDirectoriesOnTop(false);
        // Without folders on top, "z/" sorts among the files.
        assertEquals(Arrays.asList("..", "A.png", "b.txt", "z/"), Listing(tFile));
        tFile.SetSortAscending(false);
        tFile.SetShowHiddenFiles(true);
        // Descending order still keeps ".." first and folders on top, and ".h" now shows.
        assertEquals(Arrays.asList("..", "z/", "b.txt", "A.png", ".h"), Listing(tFile));
        tFile.SetCheckFileExtensions(true);
        tFile.SetFileExtensions("*.jpg; *.PNG");
        // The extension filter ignores case, so "*.PNG" keeps A.png, and folders pass it.
        assertEquals(Arrays.asList("..", "z/", "A.png"), Listing(tFile));
        assertTrue(tFile.HasExtension("/x/Y.PNG", "*.jpg; *.png"));
        // Only the end of the name counts: png.txt does not match *.png.
        assertFalse(tFile.HasExtension("/x/png.txt", "*.png"));
        // The parent of a top-level folder is the root "/".
        assertEquals("/", tFile.GetPreviousFolder("/x"));
    }

    @Test
    public void fileRules() throws Exception {
        File tData = Put("data.bin", "0123456789");
        Start();
        ClassFile tFile = AppDriver.App(m_tMain).m_tClassFile;
        // %N is filled first, then %F.
        assertEquals("pic-a-d", tFile.InjectFolderIntoName(tFile.InjectNameIntoName("pic-%N-%F", "a"), "d"));
        assertEquals("n03", tFile.InjectNumberIntoName("n%C", 3, 12));
        // The counter is zero-padded to the digit count of the total: 12 gives "03", 9 gives "3".
        assertEquals("n3", tFile.InjectNumberIntoName("n%C", 3, 9));
        // Offset 2 and length 3 in "0123456789" give "234".
        assertEquals("234", tFile.LoadStringFromFilePartial(tData.getPath(), "UTF-8", 2, 3));
        // Offset 8 with length 5 returns only the two bytes left.
        assertArrayEquals("89".getBytes(), tFile.LoadByteArrayFromFilePartial(tData.getPath(), 8, 5));
        // A missing file gives null from both partial loads.
        assertNull(tFile.LoadByteArrayFromFilePartial(tData.getPath() + "x", 0, 5));
        assertNull(tFile.LoadStringFromFilePartial(tData.getPath() + "x", "UTF-8", 0, 5));
        File tOther = Put("other.bin", "");
        // Renaming onto an existing file, with the last argument false, fails and leaves the
        // source in place.
        assertFalse(tFile.RenameFile(tData.getPath(), tOther.getPath(), false));
        assertTrue(tData.exists());
        // Creating a folder that already exists returns false.
        assertFalse(tFile.CreateFolder(m_tTemp.getRoot().getPath()));
    }
}
