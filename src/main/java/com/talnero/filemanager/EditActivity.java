package com.talnero.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paging state lives in BaseApplication, not here. onCreate skips LoadContent while
 * m_bEditInitiated is true (a recreated editor); MainActivity.EditFile clears that flag at each
 * launch, and so do Cancel and a Save that succeeded, so the next file starts fresh.
 */
public class EditActivity extends AppCompatActivity implements View.OnClickListener
{
    private BaseApplication m_tApp;

    private String m_sFileName;
    private TextView m_lblFilename;

    private Button m_btnSave, m_btnCancel, m_btnPrevious, m_btnNext;

    private EditText m_edtContent;

    private MenuItem m_menFind, m_menFindNext, m_menReplace, m_menSaveAs;

    private String m_sCurrentFindString = "";
    private int m_iCurrentFindPosition = -1;

    private String m_sMsgErrorLoad, m_sMsgErrorSave, m_sMsgFind, m_sMsgReplace, m_sMsgReplaceAll, m_sMsgBtnOK, m_sMsgBtnCancel, m_sMsgErrorNotFound;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        //  Get the global application class
        m_tApp = (BaseApplication)getApplication();

        //  Get the labels and buttons
        m_lblFilename = findViewById(R.id.edt_lblFilename);
        m_btnPrevious = findViewById(R.id.edt_btnPrevious);
        m_btnNext = findViewById(R.id.edt_btnNext);
        m_edtContent = findViewById(R.id.edt_edtContent);
        m_btnSave = findViewById(R.id.edt_btnSave);
        m_btnCancel = findViewById(R.id.edt_btnCancel);

        //  Associate the current class to the OnClick events
        m_btnPrevious.setOnClickListener(this);
        m_btnNext.setOnClickListener(this);
        m_btnSave.setOnClickListener(this);
        m_btnCancel.setOnClickListener(this);

        //  Get the passed file name
        m_sFileName = m_tApp.m_sEditingFileName;

        //  Set the editing limit
        if (m_tApp.m_bEditByteArray)
        {
            m_tApp.m_iEditLimitFinal = m_tApp.m_iEditLimitBinary;
        }
        else
        {
            m_tApp.m_iEditLimitFinal = m_tApp.m_iEditLimit;
        }

        // The page size must be positive: it is a divisor for the page count and the step for
        // Previous and Next. 2048 bytes is the fallback.
        if (m_tApp.m_iEditLimitFinal <= 0)
        {
            m_tApp.m_iEditLimitFinal = 2048;
        }

        //  Texts first: LoadContent may show the load error dialog
        UpdateDisplay();

        // Only the first onCreate of an edit session reads the file; later ones keep the stored
        // offsets and pages.
        if (!m_tApp.m_bEditInitiated)
        {
            m_tApp.m_iEditStart = 0;
            m_tApp.m_bEditFullyRead = false;
            LoadContent();
            m_tApp.m_bEditInitiated = true;
        }
        else
        {
            // A recreated editor (rotation) keeps its text but not its button states: they are
            // set again as LoadContent and the paging left them.
            m_btnPrevious.setEnabled(m_tApp.m_iEditStart > 0);
            m_btnNext.setEnabled(m_tApp.m_iEditCurPage < m_tApp.m_iEditTotalPages);
            if (m_tApp.m_bEditFullyRead)
            {
                m_btnPrevious.setVisibility(View.GONE);
                m_btnNext.setVisibility(View.GONE);
            }
            m_btnSave.setEnabled(m_tApp.m_bEditFullyRead && !m_tApp.m_bEditByteArray && !m_tApp.m_bEditReadOnly);
        }

        UpdateInfo();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu tThisMenu)
    {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.edit, tThisMenu);

        //  Get the menu items
        m_menFind = tThisMenu.findItem(R.id.edt_menFind);
        m_menFindNext = tThisMenu.findItem(R.id.edt_menFindNext);
        m_menReplace = tThisMenu.findItem(R.id.edt_menReplace);
        m_menSaveAs = tThisMenu.findItem(R.id.edt_menSaveAs);

        //  Build the menu texts
        UpdateDisplay();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.edt_menFind:
                FindInFile();
                break;
            case R.id.edt_menFindNext:
                // A position of -1 means no earlier match, so there is nothing to continue from.
                if (m_iCurrentFindPosition == -1 || m_sCurrentFindString == null || m_sCurrentFindString.length() <= 0)
                {
                    FindInFile();
                }
                else
                {
                    FindInFileExecute(m_sCurrentFindString);
                }
                break;
            case R.id.edt_menReplace:
                ReplaceInFile();
                break;
            case R.id.edt_menSaveAs:
                SaveFile();
                break;
        }
        return true;
    }

    public void onClick(View v)
    {
        //  Save the file or cancel
        if (v == m_btnSave)
        {
            // Hex-dump text is never written back; in byte mode Save only closes with RESULT_OK.
            // A failed save keeps the editor and its text open under the error message.
            setResult(Activity.RESULT_OK);
            if (!m_tApp.m_bEditByteArray && !SaveContent(m_sFileName))
            {
                return;
            }
            m_tApp.m_bEditInitiated = false;
            finish();
        }
        if (v == m_btnCancel)
        {
            setResult(Activity.RESULT_CANCELED);
            m_tApp.m_bEditInitiated = false;
            finish();
        }
        if (v == m_btnPrevious)
        {
            DoPrevious();
        }
        if (v == m_btnNext)
        {
            DoNext();
        }
    }

    private void FindInFile()
    {
        AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
        final EditText tEditText = new EditText(this);
        tDialog.setTitle(m_sMsgFind);

        if (m_sCurrentFindString != null && m_sCurrentFindString.length() > 0)
        {
            tEditText.setText(m_sCurrentFindString);
        }

        tDialog.setView(tEditText);

        tDialog.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Reset before searching so a new term starts from the top. If it is not found,
                // the stored term stays empty and Find Next reopens this dialog.
                m_sCurrentFindString = "";
                m_iCurrentFindPosition = -1;
                FindInFileExecute(tEditText.getText().toString());
            }
        });
        tDialog.setNegativeButton(m_sMsgBtnCancel, null);
        tDialog.show();
    }

    /**
     * Literal search that wraps around. It starts after the previous match and, if nothing is
     * found there, retries from the beginning. Example: in "abab", "ab" selects 0..2, then 2..4,
     * then wraps to 0..2. Empty input, no match or any exception return false and leave the stored
     * term and position unchanged.
     */
    private boolean FindInFileExecute(String sFind)
    {
        int iPos;

        String sContent = m_edtContent.getText().toString();

        try
        {
            // Any previous highlight is collapsed first, so a failed search leaves the cursor at
            // the start rather than on the old match.
            m_edtContent.setSelection(0);

            if (sFind != null && sFind.length() > 0 && sContent != null && sContent.length() > 0)
            {
                if (m_iCurrentFindPosition == -1)
                {
                    iPos = sContent.indexOf(sFind);
                }
                else
                {
                    iPos = sContent.indexOf(sFind, m_iCurrentFindPosition);
                    if (iPos == -1)
                    {
                        iPos = sContent.indexOf(sFind);
                    }
                }
                if (iPos != -1)
                {
                    m_edtContent.setSelection(iPos, iPos + sFind.length());
                    // Storing the end of the match, not its start, keeps the next search from
                    // finding the same occurrence again, so overlapping matches are skipped.
                    // Example: in "aaa" the term "aa" matches 0..2, the next search from 2 finds
                    // nothing and wraps back to 0.
                    m_iCurrentFindPosition = iPos + sFind.length();
                    m_sCurrentFindString = sFind;
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        catch (Exception _ex)
        {
            return false;
        }
        return false;
    }

    private void ReplaceInFile()
    {
        //  Instantiate the dialog
        AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
        tDialog.setTitle(m_sMsgReplace);

        //  Find controls on the replace dialog
        RelativeLayout tLayout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.activity_edit_replace, null);

        //  String label
        final TextView tLblFind = tLayout.findViewById(R.id.edt_lblFind);
        tLblFind.setText(m_sMsgFind);
        final EditText tEdtFind = tLayout.findViewById(R.id.edt_edtFind);

        //  Replacement string label
        final TextView tLblReplace = tLayout.findViewById(R.id.edt_lblReplace);
        tLblReplace.setText(m_sMsgReplace);
        final EditText tEdtReplace = tLayout.findViewById(R.id.edt_edtReplace);

        //  Replace all
        final CheckBox tChkReplaceAll = tLayout.findViewById(R.id.edt_chkReplaceAll);
        tChkReplaceAll.setText(m_sMsgReplaceAll);

        //  Initialize the display
        tEdtFind.setText(m_sCurrentFindString);

        //  Set the cancel button
        tDialog.setNegativeButton(m_sMsgBtnCancel, null);
        tDialog.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ReplaceInFileExecute(tEdtFind.getText().toString(), tEdtReplace.getText().toString(), tChkReplaceAll.isChecked());
            }
        });

        //  Load the dialog's layout
        tDialog.setView(tLayout);

        //  Show the dialog on screen
        tDialog.show();
    }

    /**
     * Returns true whenever the text was rewritten, even if sFind does not occur. An empty
     * sReplace deletes the matches. Without replace-all, only the first occurrence in the whole
     * text changes, whatever the current find position is.
     */
    public boolean ReplaceInFileExecute(String sFind, String sReplace, boolean bReplaceAll)
    {
        String sNew;

        try
        {
            if (sFind != null && sFind.length() > 0 && sReplace != null)
            {
                String sContent = m_edtContent.getText().toString();
                if (sContent != null && sContent.length() > 0)
                {
                    //  Search and replacement are taken literally, as in the find function
                    if (bReplaceAll)
                    {
                        // quoteReplacement keeps "$" and "\" in the replacement literal instead of
                        // being read as group references.
                        sNew = sContent.replaceAll(Pattern.quote(sFind), Matcher.quoteReplacement(sReplace));
                    }
                    else
                    {
                        sNew = sContent.replaceFirst(Pattern.quote(sFind), Matcher.quoteReplacement(sReplace));
                    }
                    m_edtContent.setText(sNew);
                    return true;
                }
            }
        }
        catch (Exception _ex)
        {
            return false;
        }

        return false;
    }

    /**
     * The write happens in the StartActivity callback, using the name the chooser leaves in
     * m_tFileChooserSettings.m_sFileName.
     */
    private void SaveFile()
    {
        //  Initialize the file chooser
        Intent intent = new Intent(this, FileChooserActivity.class);
        String sFileToSave = m_sFileName;

        //  If we're editing bytes, add a "Binary_" prefix to avoid overriding the original file
        if (m_tApp.m_bEditByteArray)
        {
            String sFileName = m_tApp.m_tClassFile.GetFileName(m_sFileName);
            // The folder is taken from the chooser's previous file name, so this must run before
            // m_sFileName is overwritten below.
            String sCurrentFolder = m_tApp.m_tClassFile.GetFileFolder(m_tApp.m_tFileChooserSettings.m_sFileName);
            sFileToSave = m_tApp.m_tClassFile.AddPathSeparator(sCurrentFolder) + BaseApplication.m_csBinaryPrefix + sFileName;
        }

        //  Set the settings in the global application class
        m_tApp.m_tFileChooserSettings.m_sFolder = m_tApp.m_sCurrentFolder;
        m_tApp.m_tFileChooserSettings.m_sExtension = "";
        m_tApp.m_tFileChooserSettings.m_bIsOpenDialog = false;
        m_tApp.m_tFileChooserSettings.m_sFileName = sFileToSave;

        //  Launch the file chooser
        StartActivity.launch(intent);
    }


    // Starts the file chooser, then saves the content to the chosen file on OK
    protected ActivityResultLauncher<Intent> StartActivity = registerForActivityResult(new
                 ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>()
        {
            @Override
            public void onActivityResult(ActivityResult result)
            {
                // Any other result, including backing out of the chooser, writes nothing.
                if (result.getResultCode() == Activity.RESULT_OK)
                {
                    // What to do with the SaveAs file
                    SaveContent(m_tApp.m_tFileChooserSettings.m_sFileName);
                }
                else
                {
                    //  At cancel, do nothing
                }
            }
        });


    //  Save the given file
    private boolean SaveContent(String sFileName)
    {
        //  Get the current content
        String sContent = m_edtContent.getText().toString();

        //  Save the file
        boolean bReturn = m_tApp.m_tClassFile.SaveStringToFile(sFileName, sContent, m_tApp.m_sCharset);
        if (!bReturn)
        {
            m_tApp.ShowAlertMessage(m_sMsgErrorSave + ": " + sFileName, m_sMsgBtnOK, this);
        }
        return bReturn;
    }

    /**
     * With the limit on and a larger file, only the first page is read and Previous starts
     * disabled. Otherwise the whole file is read and both paging buttons are hidden.
     */
    private void LoadContent()
    {
        //  Determine the requested size to load
        long iFileSize = m_tApp.m_tClassFile.GetFileSize(m_sFileName);

        //  The limit may be off
        m_tApp.m_iEditStart = 0;
        m_tApp.m_iEditCurPage = 0;
        m_tApp.m_iEditTotalPages = 0;
        if (m_tApp.m_bEditLimitOn && iFileSize > m_tApp.m_iEditLimitFinal)
        {
            m_tApp.m_bEditFullyRead = false;
            m_btnPrevious.setEnabled(false);

            m_tApp.m_iEditCurPage = 1;
            // Page count rounds up: 5000 bytes with limit 2048 gives 2, and the remainder 904
            // makes it 3.
            m_tApp.m_iEditTotalPages = ((int)iFileSize / m_tApp.m_iEditLimitFinal);
            if ((iFileSize % m_tApp.m_iEditLimitFinal) != 0)
            {
                m_tApp.m_iEditTotalPages++;
            }

            //  We can't read the entire file
            iFileSize = m_tApp.m_iEditLimitFinal;
        }
        else
        {
            m_tApp.m_bEditFullyRead = true;

            //  Not in paging mode, make next and previous inactive
            m_btnPrevious.setVisibility(View.GONE);
            m_btnNext.setVisibility(View.GONE);
        }

        // For a paged file iFileSize now holds the limit, so only the first page is read.
        DoLoadContent(m_tApp.m_iEditStart, (int) iFileSize);

        // Binary content can't be saved for now
        if (!m_tApp.m_bEditFullyRead || m_tApp.m_bEditByteArray || m_tApp.m_bEditReadOnly)
        {
            // Save stays enabled only for a fully read text file that is not read-only.
            m_btnSave.setEnabled(false);
        }

        UpdateInfo();
    }

    /**
     * Start clamps at 0, and reaching 0 forces page 1 and disables Previous. Next is re-enabled
     * because a later page now exists.
     */
    private void DoPrevious()
    {
        m_tApp.m_iEditStart -= m_tApp.m_iEditLimitFinal;
        m_tApp.m_iEditCurPage--;
        if (m_tApp.m_iEditStart < 0)
        {
            m_tApp.m_iEditStart = 0;
        }

        if (m_tApp.m_iEditStart == 0)
        {
            m_tApp.m_iEditCurPage = 1;
            m_btnPrevious.setEnabled(false);
        }
        m_btnNext.setEnabled(true);

        DoLoadContent(m_tApp.m_iEditStart, m_tApp.m_iEditLimitFinal);

        UpdateInfo();
    }

    /**
     * Advances one page. Once the new page reaches the end of the file, Next is disabled and the
     * page number is pinned to the total. Example: 5000 bytes, limit 2048: start 2048 keeps Next
     * on; start 4096 (4096 + 2048 >= 5000) turns it off on page 3.
     */
    private void DoNext()
    {
        long iFileSize = m_tApp.m_tClassFile.GetFileSize(m_sFileName);

        m_tApp.m_iEditCurPage++;
        if (m_tApp.m_iEditStart < iFileSize)
        {
            m_tApp.m_iEditStart += m_tApp.m_iEditLimitFinal;
        }
        if (m_tApp.m_iEditStart + m_tApp.m_iEditLimitFinal >= iFileSize)
        {
            m_btnNext.setEnabled(false);
            m_tApp.m_iEditCurPage = m_tApp.m_iEditTotalPages;
        }
        m_btnPrevious.setEnabled(true);

        DoLoadContent(m_tApp.m_iEditStart, m_tApp.m_iEditLimitFinal);

        UpdateInfo();
    }

    //  Load and display the text
    private void DoLoadContent(int iStart, int iMaxSize)
    {
        String sContent;

        //  Read the file
        if (!m_tApp.m_bEditByteArray)
        {
            sContent = GetContent(m_sFileName, iStart, iMaxSize);
        }
        else
        {
            sContent = GetContentBinary(m_sFileName, iStart, iMaxSize);
        }

        //  Display it
        m_edtContent.setText(sContent);
    }

    /**
     * A start outside 0..size restarts at 0, and a range past the end is shortened. Example: size
     * 5000, start 4096, max 2048 reads 904 bytes.
     */
    private String GetContent(String sFileName, int iStart, int iMaxSize)
    {
        //  Get the current size
        int iFileSize = (int)m_tApp.m_tClassFile.GetFileSize(sFileName);

        //  Reset an invalid start position
        if (iStart < 0 || iStart > iFileSize)
        {
            iStart = 0;
        }

        //  Might need to reduce the requested size
        if ((iStart + iMaxSize) > iFileSize)
        {
            iMaxSize = iFileSize - iStart;
        }

        //  Read the file using the given character set
        return m_tApp.m_tClassFile.LoadStringFromFilePartial(sFileName, m_tApp.m_sCharset, iStart, iMaxSize);
    }

    /**
     * Builds a hex dump with m_iLineWidth bytes per row. Each row holds an 8-digit offset, "xx "
     * per byte, then the bytes as characters, and ends with CRLF. Example: width 4, offset 0,
     * bytes 41 42 0A 43 give "00000000 41 42 0a 43 AB C".
     */
    private String GetContentBinary(String sFileName, int iStart, int iMaxSize)
    {
        //  Main string builder
        StringBuilder tSbLines = new StringBuilder();

        //  Hex data string builder
        StringBuilder tSbHex = new StringBuilder();

        //  Human readable layout string builder
        StringBuilder tSbTextChars = new StringBuilder();

        //  Get the current size
        int iFileSize = (int)m_tApp.m_tClassFile.GetFileSize(sFileName);

        //  Reset an invalid start position
        if (iStart < 0 || iStart > iFileSize)
        {
            iStart = 0;
        }

        //  Might need to reduce the requested size
        if ((iStart + iMaxSize) > iFileSize)
        {
            iMaxSize = iFileSize - iStart;
        }

        //  Read the raw bytes
        byte[] tContent = m_tApp.m_tClassFile.LoadByteArrayFromFilePartial(sFileName, iStart, iMaxSize);
        if (tContent == null)
        {
            m_tApp.ShowAlertMessage(m_sMsgErrorLoad + ": " + sFileName, m_sMsgBtnOK, this);
            return "";
        }

        //  Initialize values
        int iCharCount = 0;
        int iDecimalValue;

        //  Loop through the entire read content
        for (int iChar = 0; iChar < tContent.length; iChar++)
        {
            //  Write the hex column counter
            if (iCharCount == 0)
            {
                // The leading "0" in the String.format ensures we always have 8 digits
                tSbHex.append(String.format("%08x ", (m_tApp.m_iEditStart + iChar) & 0xFFFFFFFF));
            }

            // Get the byte as an unsigned integer value
            iDecimalValue = tContent[iChar] & 0xff;

            //  Write current byte hex value
            tSbHex.append(String.format("%02x ", iDecimalValue));

            //  Line breaks are shown as a single blank character instead of splitting the line
            if (iDecimalValue == 10 || iDecimalValue == 13)
            {
                tSbTextChars.append(" ");
            }
            else
            {
                tSbTextChars.append(String.format("%c", iDecimalValue));
            }

            //  Increase the char count on line
            iCharCount++;

            //  Break line when required
            if (iCharCount == m_tApp.m_iLineWidth)
            {
                //  Add the line to the main string builder
                tSbLines.append(tSbHex + tSbTextChars.toString() + "\r\n");

                //  Clean the current row
                tSbHex.setLength(0);
                tSbTextChars.setLength(0);

                iCharCount = 0;
            }
        }

        //  Add the last row
        if (tSbHex.length() != 0)
        {
            tSbLines.append(tSbHex + tSbTextChars.toString() + "\r\n");
        }

        //  Return as string
        return tSbLines.toString();
    }

    /**
     * Fully read files show "100%". Otherwise integer math applies: size 5000, limit 2048 gives
     * 2048 * 100 / 5000 = 40, shown as "40% [1/3] - 5000 bytes - charset".
     */
    private void UpdateInfo()
    {
        String sPages;
        int iFileSize = (int)m_tApp.m_tClassFile.GetFileSize(m_sFileName);
        if (m_tApp.m_bEditFullyRead)
        {
            sPages = "100% - " + String.valueOf(iFileSize) + " bytes - " + m_tApp.m_sCharset;
        }
        else
        {
            sPages = String.valueOf(m_tApp.m_iEditLimitFinal * 100L / iFileSize) + "% [" + String.valueOf(m_tApp.m_iEditCurPage) + "/" + String.valueOf(m_tApp.m_iEditTotalPages) + "] - " + String.valueOf(iFileSize) + " bytes - " + m_tApp.m_sCharset;
        }
        m_lblFilename.setText(m_sFileName + " (" + sPages + ")");
    }

    //  Update the translated strings
    private void UpdateDisplay()
    {
        // Dialog titles and button labels read the message fields set here; onCreate runs this
        // before any dialog can open.
        setTitle(m_tApp.m_tClassFile.GetFileName(m_sFileName));

        m_btnSave.setText(m_tApp.m_tLanguage.GetResourceString("edt_btnSave"));
        m_btnCancel.setText(m_tApp.m_tLanguage.GetResourceString("edt_btnCancel"));

        m_sMsgFind = m_tApp.m_tLanguage.GetResourceString("edt_menFind");
        m_sMsgReplace = m_tApp.m_tLanguage.GetResourceString("edt_menReplace");
        m_sMsgReplaceAll = m_tApp.m_tLanguage.GetResourceString("edt_chkReplaceAll");
        m_sMsgErrorLoad = m_tApp.m_tLanguage.GetResourceString("edt_msgErrorLoadFile");
        m_sMsgErrorSave = m_tApp.m_tLanguage.GetResourceString("edt_msgErrorSaveFile");
        m_sMsgBtnOK = m_tApp.m_tLanguage.GetResourceString("edt_msgBtnOK");
        m_sMsgBtnCancel = m_tApp.m_tLanguage.GetResourceString("edt_btnCancel");

        // Menu items are initialized in onCreateOptionsMenu, not necessarily set
        if (m_menSaveAs != null)
        {
            m_menFind.setTitle(m_tApp.m_tLanguage.GetResourceString("edt_menFind"));
            m_menFindNext.setTitle(m_tApp.m_tLanguage.GetResourceString("edt_menFindNext"));
            m_menReplace.setTitle(m_tApp.m_tLanguage.GetResourceString("edt_menReplace"));
            m_menSaveAs.setTitle(m_tApp.m_tLanguage.GetResourceString("edt_menSaveAs"));
        }
    }

}
