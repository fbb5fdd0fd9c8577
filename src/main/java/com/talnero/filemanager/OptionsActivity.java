/*
 * Shows the application's settings in a form and lets the user edit them. On OK it writes them
 * back into the shared settings object and saves that to a file in the app's files directory.
 * onCreate binds the controls, fills the language spinner and the charset suggestions, and then
 * calls UpdateDisplay. UpdateDisplay sets the localized texts, rebuilds the on-click spinner and
 * calls GetSettings to load the stored values. Only after that is the language selection applied.
 * The state shared with the rest of the program lives in the application object: its settings, its
 * language table and its current folder.
 */
package com.talnero.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Implements both listener interfaces, so one object handles the clicks on buttons and checkboxes
 * and the selections from both spinners, telling the senders apart by reference.
 */
public class OptionsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
    /**
     * Assigned in onCreate before UpdateDisplay runs, so every method that reads settings or
     * localized strings depends on onCreate having set it first.
     */
    private BaseApplication m_tApp;

    //
    // GUI elements
    //

    private TextView m_lblLanguage;                   // Language
    private Spinner m_spinLanguage;                   // Language

    private CheckBox m_chkDirectoriesOnTop;           // Directories on top of list
    private CheckBox m_chkSortAscending;              // Sort ascending
    private CheckBox m_chkFileExtension;              // File extension
    private EditText m_edtFileExtension;              // File extension
    private CheckBox m_chkLoadThumbnails;             // Load thumbnails
    private CheckBox m_chkEditMode;                   // Edit mode
    private CheckBox m_chkShowButtons;                // Show buttons
    private CheckBox m_chkFolderHistory;              // Folder history
    private CheckBox m_chkHiddenFiles;                // Show hidden files
    private CheckBox m_chkDetails;                    // Show details
    private CheckBox m_chkMultiSelect;                // Multi select mode
    private TextView m_lblOnClick;                    // On click action
    private Spinner m_spinOnClick;                    // On click action
    private TextView m_lblCharset;                    // Default charset
    private AutoCompleteTextView m_edtCharset;        // Default charset
    private CheckBox m_chkEditLimit;                  // Only load text files up to a certain size
    private TextView m_lblEditLimit;                  // Edit limit text file
    /**
     * Numeric entry field, like the three plain EditText fields below it; StoreSettings parses all
     * four with Integer.valueOf.
     */
    private EditText m_edtEditLimit;
    private TextView m_lblEditLimitBinary;            // Edit limit binary file
    private EditText m_edtEditLimitBinary;
    private TextView m_lblLineWidth;                  // Line width
    private EditText m_edtLineWidth;
    private TextView m_lblShredIterations;            // Shredder iterations
    private EditText m_edtShredIterations;

    private Button m_btnOK;                           // OK
    private Button m_btnCancel;                       // Cancel

    //
    // Activity methods
    //

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // Do the default actions on create
        super.onCreate (savedInstanceState);

        // Set the GUI layout
        setContentView (R.layout.activity_options);

        // Get the GUI controls for the activity
        m_lblLanguage = findViewById (R.id.opt_lblLanguage);
        m_spinLanguage = findViewById (R.id.opt_spinLanguage);
        m_chkDirectoriesOnTop = findViewById (R.id.opt_chkDirectoriesOnTop);
        m_chkSortAscending = findViewById (R.id.opt_chkSortAscending);
        m_chkFileExtension = findViewById (R.id.opt_chkFileExtension);
        m_edtFileExtension = findViewById (R.id.opt_edtFileExtension);
        m_chkLoadThumbnails = findViewById (R.id.opt_chkLoadThumbnails);
        m_chkEditMode = findViewById (R.id.opt_chkEditMode);
        m_chkShowButtons = findViewById (R.id.opt_chkShowButtons);
        m_chkFolderHistory = findViewById (R.id.opt_chkFolderHistory);
        m_chkHiddenFiles = findViewById (R.id.opt_chkHiddenFiles);
        m_chkDetails = findViewById (R.id.opt_chkDetails);
        m_chkMultiSelect = findViewById (R.id.opt_chkMultiSelect);
        m_lblOnClick = findViewById (R.id.opt_lblOnClick);
        m_spinOnClick = findViewById (R.id.opt_spinOnClick);
        m_lblCharset = findViewById (R.id.opt_lblCharset);
        m_edtCharset = findViewById (R.id.opt_edtCharset);
        m_chkEditLimit = findViewById (R.id.opt_chkEditLimit);
        m_lblEditLimit = findViewById (R.id.opt_lblEditLimit);
        m_edtEditLimit = findViewById (R.id.opt_edtEditLimit);
        m_lblEditLimitBinary = findViewById (R.id.opt_lblEditLimitBinary);
        m_edtEditLimitBinary = findViewById (R.id.opt_edtEditLimitBinary);
        m_lblLineWidth = findViewById (R.id.opt_lblLineWidth);
        m_edtLineWidth = findViewById (R.id.opt_edtLineWidth);
        m_lblShredIterations = findViewById (R.id.opt_lblShredIterations);
        m_edtShredIterations = findViewById (R.id.opt_edtShredIterations);
        m_btnOK = findViewById (R.id.opt_btnOK);
        m_btnCancel = findViewById (R.id.opt_btnCancel);

        // Set the event handler
        m_chkFileExtension.setOnClickListener (this);
        m_btnOK.setOnClickListener (this);
        m_btnCancel.setOnClickListener (this);
        m_chkEditLimit.setOnClickListener (this);

        // Get the app instance
        m_tApp = ((BaseApplication) getApplication());

        // Fill the language spinner
        ArrayAdapter<CharSequence> tLanguageAdapter = ArrayAdapter.createFromResource(this, R.array.opt_Languages, android.R.layout.simple_spinner_item);
        // The dropdown layout differs from the closed-spinner layout given to createFromResource,
        // so the open list uses the standard dropdown row style.
        tLanguageAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        m_spinLanguage.setAdapter (tLanguageAdapter);
        // Language selections reach onItemSelected, but that branch does nothing; the chosen item
        // is read only when StoreSettings runs.
        m_spinLanguage.setOnItemSelectedListener (this);

        // Fill the suggestions for the charset field
        String[] saCharsets = getResources().getStringArray (R.array.opt_edtCharset);
        // These entries are only suggestions: any text can still be typed, and an unsupported name
        // is replaced when the settings are stored.
        ArrayAdapter<String> tCharsetAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, saCharsets);
        m_edtCharset.setAdapter (tCharsetAdapter);

        // Update the display
        UpdateDisplay();

        // Set the language in the language spinner
        int iLanguageIndex = m_tApp.m_tLanguage.GetCurrentIndex();
        // The index comes from the language object rather than from the stored settings, and it is
        // applied after UpdateDisplay so the adapter already holds its items.
        m_spinLanguage.setSelection (iLanguageIndex);
    }

    @Override
    public void onClick (View view)
    {
        // Handle OK
        if (view == m_btnOK)
        {
            // The result code is RESULT_OK whatever StoreSettings returns, since its boolean is
            // not inspected here.
            setResult (RESULT_OK);
            StoreSettings();
            finish();
        }

        // Handle cancel
        if (view == m_btnCancel)
        {
            // Cancel returns without calling StoreSettings, so edits made in the controls are
            // dropped and the settings object stays as it was.
            setResult (RESULT_CANCELED);
            finish();
        }

        // Handle file extension
        if (view == m_chkFileExtension)
            m_edtFileExtension.setEnabled (m_chkFileExtension.isChecked());

        // Handle text file limit
        if (view == m_chkEditLimit)
        {
            // Both limit fields follow the single checkbox; disabling them does not stop
            // StoreSettings from reading and saving their current text.
            m_edtEditLimit.setEnabled (m_chkEditLimit.isChecked());
            m_edtEditLimitBinary.setEnabled (m_chkEditLimit.isChecked());
        }

        return;
    }

    /**
     * Receives events from both spinners, the language one wired in onCreate and the on-click one
     * wired in UpdateDisplay; only the language case is tested, and its branch is empty.
     */
    @Override
    public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
    {
        // Handle selection of a language
        if (parent == m_spinLanguage)
        {
        }

        return;
    }

    /**
     * Required by OnItemSelectedListener; no state changes when a spinner loses its selection.
     */
    @Override
    public void onNothingSelected (AdapterView<?> adapterView)
    {
        return;
    }

    //
    // Internal methods
    //

    private boolean StoreSettings()
    {
        // Used only to locate the files directory for the settings file.
        Context tContext = getApplicationContext();
        boolean bSuccess;

        // Write the settings
        String sLanguageName = m_spinLanguage.getItemAtPosition (m_spinLanguage.getSelectedItemPosition()).toString();
        // The spinner shows language names, but the stored value is the abbreviation the language
        // object maps that name to.
        String sLanguage = m_tApp.m_tLanguage.GetAbbreviationByName (sLanguageName);
        m_tApp.m_tSettings.SetParameter ("Language", sLanguage);
        m_tApp.m_tSettings.SetParameter ("DirectoriesOnTop", m_chkDirectoriesOnTop.isChecked());
        m_tApp.m_tSettings.SetParameter ("SortAscending", m_chkSortAscending.isChecked());
        m_tApp.m_tSettings.SetParameter ("CheckFileExtensions", m_chkFileExtension.isChecked());
        m_tApp.m_tSettings.SetParameter ("FileExtensions", m_edtFileExtension.getText().toString());
        m_tApp.m_tSettings.SetParameter ("LoadThumbnails", m_chkLoadThumbnails.isChecked());  // Indicates if thumbnails for pictures should be loaded
        m_tApp.m_tSettings.SetParameter ("EditMode", m_chkEditMode.isChecked());              // Indicates if the file is opened in edit mode
        m_tApp.m_tSettings.SetParameter ("ShowButtons", m_chkShowButtons.isChecked());        // Indicates if the buttons to interact with the list should be shown
        m_tApp.m_tSettings.SetParameter ("FolderHistory", m_chkFolderHistory.isChecked());
        // With history on, the application's current folder is saved; with it off, an empty string
        // overwrites any folder saved before.
        if (m_chkFolderHistory.isChecked())
            m_tApp.m_tSettings.SetParameter ("CurrentFolder", m_tApp.m_sCurrentFolder);
        else
            m_tApp.m_tSettings.SetParameter ("CurrentFolder", "");
        m_tApp.m_tSettings.SetParameter ("ShowHiddenFiles", m_chkHiddenFiles.isChecked());
        m_tApp.m_tSettings.SetParameter ("ShowDetails", m_chkDetails.isChecked());
        m_tApp.m_tSettings.SetParameter ("MultiSelect", m_chkMultiSelect.isChecked());
        // The position index is stored, not the text, and GetSettings restores it by index. Every
        // language's opt_spinOnClick array must therefore list its actions in the same order for a
        // saved value to mean the same action.
        m_tApp.m_tSettings.SetParameter ("OnClick", m_spinOnClick.getSelectedItemPosition());
        String sCharset = m_edtCharset.getText().toString();
        // An empty field falls back to the table encoding constant before validation is attempted.
        if (sCharset == null || sCharset.length() == 0)
            sCharset = ClassTable.TAB_ENCODINGCHARSET;
        // Fall back to the default charset if the entered one is not supported
        try
        {
            // Charset.forName throws for an illegal or unsupported name, which sends control to
            // the catch; the decoder built here is discarded and serves only as that check. For
            // example, "UTF-8" is kept, while "xyz" is replaced by the default.
            Charset.forName (sCharset).newDecoder().onMalformedInput (CodingErrorAction.REPORT);
        }
        catch (Exception e)
        {
            sCharset = ClassTable.TAB_ENCODINGCHARSET;
        }
        // The value saved here is always either the user's accepted name or the fallback constant,
        // never an unsupported name.
        m_tApp.m_tSettings.SetParameter ("Charset", sCharset);

        // Some values need a little more handling
        m_tApp.m_tSettings.SetParameter ("UseEditLimit", m_chkEditLimit.isChecked());
        // All four conversions share one try block, so any one failure puts all four back to their
        // defaults, including values already set earlier in the block. For example, the inputs
        // "5000", "2000", "" and "3" save all defaults, because the empty line width throws
        // NumberFormatException. Non-numbers and values outside the int range fail the same way;
        // negative numbers are accepted.
        try
        {
            m_tApp.m_tSettings.SetParameter ("EditLimit", Integer.valueOf(m_edtEditLimit.getText().toString()));
            m_tApp.m_tSettings.SetParameter ("EditLimitBinary", Integer.valueOf(m_edtEditLimitBinary.getText().toString()));
            m_tApp.m_tSettings.SetParameter ("LineWidth", Integer.valueOf(m_edtLineWidth.getText().toString()));
            m_tApp.m_tSettings.SetParameter ("ShredIterations", Integer.valueOf(m_edtShredIterations.getText().toString()));
        }
        catch (Exception e)
        {
            m_tApp.m_tSettings.SetParameter ("EditLimit", BaseApplication.m_ciDefEditLimit);
            m_tApp.m_tSettings.SetParameter ("EditLimitBinary", BaseApplication.m_ciDefEditLimitBinary);
            m_tApp.m_tSettings.SetParameter ("LineWidth", BaseApplication.m_ciDefLineWidth);
            m_tApp.m_tSettings.SetParameter ("ShredIterations", ClassFile.m_ciDefShredIterations);
        }

        // Write the parameters to file
        bSuccess = m_tApp.m_tSettings.SaveToFile (tContext.getFilesDir() + BaseApplication.m_csSettingsFile);

        // Returns the result of SaveToFile. The path joins getFilesDir() and m_csSettingsFile by
        // plain string concatenation, so any separator has to come from that constant.
        return (bSuccess);
    }

    /**
     * Copies each stored setting into its control, using the literal or constant default when a
     * key is absent. It also sets the enabled state of the dependent fields to match their
     * checkboxes, mirroring what onClick does later. It relies on UpdateDisplay having set the
     * on-click adapter first, so the spinner has items to select.
     */
    private void GetSettings()
    {
        // Get the values from the configuration
        m_chkDirectoriesOnTop.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("DirectoriesOnTop", true));
        m_chkSortAscending.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("SortAscending", true));
        m_chkFileExtension.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("CheckFileExtensions", false));
        // The default filter is a semicolon-separated list of wildcard patterns, and the same text
        // format is saved back unchanged by StoreSettings.
        m_edtFileExtension.setText (m_tApp.m_tSettings.GetParameter ("FileExtensions", "*.jpg;*.jpe;*.jpeg"));
        m_edtFileExtension.setEnabled (m_chkFileExtension.isChecked());
        m_chkLoadThumbnails.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("LoadThumbnails", true));
        m_chkEditMode.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("EditMode", true));
        m_chkShowButtons.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("ShowButtons", true));
        m_chkFolderHistory.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("FolderHistory", true));
        m_chkHiddenFiles.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("ShowHiddenFiles", false));
        m_chkDetails.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("ShowDetails", false));
        m_chkMultiSelect.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("MultiSelect", false));
        // Restores the action by its stored index into the localized array, with the
        // execute-intent constant as the default when the key is absent.
        m_spinOnClick.setSelection (m_tApp.m_tSettings.GetParameterAsInteger ("OnClick", BaseApplication.m_ciClickOperation_ExecuteIntent));
        // The default here is BaseApplication.m_csDefCharset, while StoreSettings falls back to
        // ClassTable.TAB_ENCODINGCHARSET.
        m_edtCharset.setText (m_tApp.m_tSettings.GetParameter ("Charset", BaseApplication.m_csDefCharset));

        // Read the parameters and set the respective control values
        m_chkEditLimit.setChecked (m_tApp.m_tSettings.GetParameterAsBoolean ("UseEditLimit", true));
        // The enabled state is set from the checkbox just loaded, so the fields start matching the
        // stored UseEditLimit flag.
        m_edtEditLimit.setEnabled (m_chkEditLimit.isChecked());
        m_edtEditLimit.setText (String.valueOf(m_tApp.m_tSettings.GetParameterAsInteger ("EditLimit", BaseApplication.m_ciDefEditLimit)));
        m_edtEditLimitBinary.setText (String.valueOf(m_tApp.m_tSettings.GetParameterAsInteger ("EditLimitBinary", BaseApplication.m_ciDefEditLimitBinary)));
        m_edtEditLimitBinary.setEnabled (m_chkEditLimit.isChecked());
        m_edtLineWidth.setText (String.valueOf(m_tApp.m_tSettings.GetParameterAsInteger ("LineWidth", BaseApplication.m_ciDefLineWidth)));
        // The shredder default comes from ClassFile rather than from BaseApplication, matching the
        // fallback StoreSettings uses for the same key.
        m_edtShredIterations.setText (String.valueOf(m_tApp.m_tSettings.GetParameterAsInteger ("ShredIterations", ClassFile.m_ciDefShredIterations)));

        return;
    }

    /**
     * Pulls each visible text from the language object by resource name, then reloads the control
     * values. GetSettings has to come last because replacing the on-click adapter resets that
     * spinner, and the stored selection would otherwise be lost. The language spinner's adapter is
     * not rebuilt here.
     */
    private void UpdateDisplay()
    {
        setTitle (m_tApp.m_tLanguage.GetResourceString("opt_title"));
        m_lblLanguage.setText (m_tApp.m_tLanguage.GetResourceString("opt_lblLanguage"));
        m_chkDirectoriesOnTop.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkDirectoriesOnTop"));
        m_chkSortAscending.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkSortAscending"));
        m_chkFileExtension.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkFileExtension"));
        m_chkLoadThumbnails.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkLoadThumbnails"));
        m_chkEditMode.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkEditMode"));
        m_chkShowButtons.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkShowButtons"));
        m_chkFolderHistory.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkFolderHistory"));
        m_chkHiddenFiles.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkHiddenFiles"));
        m_chkDetails.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkDetails"));
        m_chkMultiSelect.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkMultiSelect"));
        m_lblOnClick.setText (m_tApp.m_tLanguage.GetResourceString("opt_lblOnClick"));
        // The item array is resolved by name and type through the language object, so the action
        // list shown follows the current language.
        ArrayAdapter<CharSequence> tAdapter = ArrayAdapter.createFromResource(this, m_tApp.m_tLanguage.GetResourceValue("opt_spinOnClick", "array"), android.R.layout.simple_spinner_item);
        tAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        m_spinOnClick.setAdapter (tAdapter);
        // The listener has to be set again here because the spinner is rewired every time the
        // adapter is replaced.
        m_spinOnClick.setOnItemSelectedListener (this);
        m_lblCharset.setText (m_tApp.m_tLanguage.GetResourceString("opt_lblCharset"));
        m_chkEditLimit.setText (m_tApp.m_tLanguage.GetResourceString("opt_chkEditLimit"));
        m_lblLineWidth.setText (m_tApp.m_tLanguage.GetResourceString("opt_lblLineWidth"));
        m_lblShredIterations.setText (m_tApp.m_tLanguage.GetResourceString("opt_lblShredIterations"));
        m_btnOK.setText (m_tApp.m_tLanguage.GetResourceString("opt_btnOK"));
        m_btnCancel.setText (m_tApp.m_tLanguage.GetResourceString("opt_btnCancel"));

        // Update the internal values from the configuration settings
        GetSettings();

        return;
    }


}
