/*
 * Holds constants and state shared across the app through this single Application object: table
 * column indices, settings and history file names, edit limits, click-operation codes and the
 * current file operation and dialog state. Other code reads and writes the public fields directly,
 * so no accessors guard them. InitLanguages must run before m_tLanguage is used, since the field
 * stays null until then. The remaining methods show a one-button alert and release the shared
 * media player.
 */
package com.talnero.filemanager;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;

public class BaseApplication extends Application {
    /**
     * Semicolon-separated wildcard patterns, in the same form the file chooser's m_sExtension
     * field takes.
     */
    public static final String m_csTextExtensions = "*.txt;*.htm;*.html;*.cs;*.js;*.java;*.cpp;*.h;*.bat;*.py;*.xml;*.csv";
    public static final String m_csDefaultExportName = "Export.csv";
    public static final String m_sCSVExtension = ".csv";

    public static final int m_ciHistoryColumnFolder = 0;
    public static final int m_ciHistoryColumns = 1;
    /**
     * Indices 0 to 5 address the cells of one m_tMapping row, and m_ciMapColumns (6) is the column
     * count used to build that table, so adding a column means adding an index and raising the
     * count together.
     */
    public static final int m_ciMapColumnName = 0;
    public static final int m_ciMapColumnPath = 1;
    public static final int m_ciMapColumnFolder = 2;
    public static final int m_ciMapColumnType = 3;
    public static final int m_ciMapColumnIcon = 4;
    public static final int m_ciMapColumnChecked = 5;
    public static final int m_ciMapColumns = 6;
    public static final int m_ciSourceFilesColumns = 1;
    public static final int m_ciSourceFilesColumnFile = 0;

    public static final String m_csSettingsFile = "/Settings.tab";
    public static final String m_csHistoryFile = "/History.tab";

    public static final int m_ciTimerInterval = 600;
    public static final int m_ciMaxHistory = 25;

    public static final String m_csDefCharset = "ISO-8859-1";
    /**
     * 32 * 1024 = 32768 for text editing and 2 * 1024 = 2048 for binary editing; m_iEditLimitFinal
     * starts at the text value.
     */
    public static final int m_ciDefEditLimit = 32 * 1024;
    public static final int m_ciDefEditLimitBinary = 2 * 1024;
    public static final int m_ciDefLineWidth = 4;
    public static final String m_csBinaryPrefix = "Binary_";

    /**
     * Codes stored in m_iClickOperation, which defaults to 4 (m_ciClickOperation_EditBinary).
     */
    public static final int m_ciClickOperation_None = 0;
    public static final int m_ciClickOperation_ExecuteIntent = 1;
    public static final int m_ciClickOperation_Details = 2;
    public static final int m_ciClickOperation_Edit = 3;
    public static final int m_ciClickOperation_EditBinary  = 4;
    public static final int m_ciClickOperation_InternalPreview  = 5;

    public static final boolean m_bDefSearchIgnoreCase = true;
    public static final boolean m_bDefSearchSubfolders = true;

    public ClassFile m_tClassFile;
    public ListMainArrayAdapter m_tAdapter;
    public String m_sCurrentFolder = "";  // Last working directory
    public String m_sCharset = m_csDefCharset;
    public String m_sEditingFileName = "";
    public String m_sPreviewFileName = "";  // The file for the preview
    public boolean m_bEditMode = true;
    public boolean m_bShowButtons = true;
    public boolean m_bLoadThumbnails = true;
    public boolean m_bInitiated = false;
    public boolean m_bEditInitiated = false;
    public boolean m_bEditByteArray = false;
    public boolean m_bFillHistory = true;  // Fill history list when loading files and folders
    public boolean m_bMultiSelect = false;
    public boolean m_bShowDetails = true;
    public boolean m_bEditFullyRead = false;  // For identifying if edit limit gets reached
    public boolean m_bEditLimitOn = true;
    public boolean m_bEditReadOnly = false;
    public int m_iEditLimit = m_ciDefEditLimit;
    public int m_iEditLimitBinary = m_ciDefEditLimitBinary;
    public int m_iEditLimitFinal = m_ciDefEditLimit;  // The actual used limit when files get loaded in edit mode
    public int m_iLineWidth = m_ciDefLineWidth;
    public int m_iEditStart = 0;  // Start of byte buffer to edit
    public int m_iEditCurPage = 0;
    public int m_iEditTotalPages = 0;
    public int m_iShredIterations = ClassFile.m_ciDefShredIterations;
    public int m_iFileOperationButton = 0; // Index for the current file operation button
    public int m_iClickOperation = m_ciClickOperation_EditBinary;
    public FILE_OPERATION m_tFileOperation = FILE_OPERATION.FILE_OPERATION_NONE;
    /**
     * Each table is constructed from the column-count constants above, so those counts and the
     * column indices must stay in step.
     */
    public ClassTable m_tMapping = new ClassTable(m_ciMapColumns, 0);
    public ClassTable m_tHistory = new ClassTable(m_ciHistoryColumns, m_ciMaxHistory);
    public ClassTable m_tSourceFiles = new ClassTable(m_ciSourceFilesColumns, 1);
    public ClassLanguage m_tLanguage;
    public ClassFileChooserSettings m_tFileChooserSettings = new ClassFileChooserSettings();
    public ClassSettings m_tSettings = null;
    public PROGRAM_STATE m_tProgramState = PROGRAM_STATE.STATE_NONE;

    public MediaPlayer m_tMediaPlayer = null;

    public enum FILE_OPERATION {
        FILE_OPERATION_NONE,
        FILE_OPERATION_COPY,
        FILE_OPERATION_MOVE
    }

    public enum PROGRAM_STATE {
        STATE_NONE,
        STATE_EXPORTDIALOG,
        STATE_INFODIALOG,
        STATE_OPTIONSDIALOG,
        STATE_EDITDIALOG
    }

    public class ClassFileChooserSettings {
        public String m_sFileName = ""; // Pre-defined filename
        public String m_sExtension = ""; // Pre-defined extension(s) in *.txt;*.htm;*.html;*.cs;*.js;*.java;*.cpp format seperated by ;
        public String m_sFolder = "";  // Default path for File Chooser
        public boolean m_bIsOpenDialog = false;

        // File Chooser deletion method for extensions
        public boolean DeleteFileExtensionMethod(String _sFile) {
            // Accepts every file name without examining it.
            return true;
        }
    }

    /**
     * Uses the AddLanguage overload that takes the list size as the index, so English gets index 0
     * and Greek index 4. English has an empty suffix, so resource names are looked up unchanged;
     * the others append their suffix, for example "_de". English is then selected. Calling this
     * again replaces m_tLanguage with a fresh instance and resets the selection to English.
     */
    public void InitLanguages(Context _tContext) {
        m_tLanguage = new ClassLanguage(_tContext);
        m_tLanguage.AddLanguage("English", "EN", "");
        m_tLanguage.AddLanguage("Deutsch", "DE", "_de");
        m_tLanguage.AddLanguage("Italiano", "IT", "_it");
        m_tLanguage.AddLanguage("Dansk", "DK", "_dk");
        m_tLanguage.AddLanguage("Ελληνικά", "EL", "_el");  // Greek

        m_tLanguage.SetLanguageByAbbreviation("EN");
    }

    public void ShowAlertMessage(String _sMessage, String _sButtonMessage, Context _tContext) {
        AlertDialog.Builder tAlertDialog = new AlertDialog.Builder(_tContext);
        tAlertDialog.setMessage(_sMessage);
        // A null listener means tapping the single button only dismisses the dialog.
        tAlertDialog.setNeutralButton(_sButtonMessage, null);
        tAlertDialog.show();
    }

    /**
     * Returns true when no player exists or it was released. If release throws, it returns false
     * and m_tMediaPlayer keeps its old reference, because the assignment to null is skipped.
     */
    public boolean ResetMediaPlayer() {
        try {
            if(m_tMediaPlayer != null) {
                m_tMediaPlayer.release();
                m_tMediaPlayer = null;
            }
        } catch(Exception tError) {
            return false;
        }

        return true;
    }
}
