package com.talnero.filemanager;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Save dialog driven by m_tApp.m_tFileChooserSettings. OK writes the chosen full path back into
 * m_sFileName; Cancel leaves the settings untouched.
 */
public class FileChooserActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private BaseApplication m_tApp;
    private String m_sFolder;                         // Folder shown in the list
    private List<String> m_tlEntries = new ArrayList<String>();  // Full paths of the list rows

    //
    // GUI elements
    //

    private TextView m_lblFolder;                     // Current folder
    private ListView m_lvwEntries;                    // Folders and files
    private TextView m_lblFileName;                   // File name
    private EditText m_edtFileName;
    private Button m_btnOK;                           // OK
    private Button m_btnCancel;                       // Cancel

    //
    // Activity methods
    //

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_file_chooser);

        // Get the GUI controls for the activity
        m_lblFolder = findViewById (R.id.fch_lblFolder);
        m_lvwEntries = findViewById (R.id.fch_lvwEntries);
        m_lblFileName = findViewById (R.id.fch_lblFileName);
        m_edtFileName = findViewById (R.id.fch_edtFileName);
        m_btnOK = findViewById (R.id.fch_btnOK);
        m_btnCancel = findViewById (R.id.fch_btnCancel);

        // Set the event handler
        m_lvwEntries.setOnItemClickListener (this);
        m_btnOK.setOnClickListener (this);
        m_btnCancel.setOnClickListener (this);

        // Get the app instance
        m_tApp = ((BaseApplication) getApplication());

        setTitle (m_tApp.m_tLanguage.GetResourceString("fch_title"));
        m_lblFileName.setText (m_tApp.m_tLanguage.GetResourceString("fch_lblFileName"));
        m_btnOK.setText (m_tApp.m_tLanguage.GetResourceString("fch_btnOK"));
        m_btnCancel.setText (m_tApp.m_tLanguage.GetResourceString("fch_btnCancel"));

        // Start in the preset folder with the preset file's name in the field
        m_edtFileName.setText (m_tApp.m_tClassFile.GetFileName (m_tApp.m_tFileChooserSettings.m_sFileName));
        FillList (m_tApp.m_tFileChooserSettings.m_sFolder);
    }

    @Override
    public void onClick (View view)
    {
        // Handle OK: the caller reads the full path from m_sFileName
        if (view == m_btnOK)
        {
            m_tApp.m_tFileChooserSettings.m_sFileName = m_tApp.m_tClassFile.GetNextFolder (m_sFolder, m_edtFileName.getText().toString());
            setResult (RESULT_OK);
            finish();
        }

        // Handle cancel
        if (view == m_btnCancel)
        {
            setResult (RESULT_CANCELED);
            finish();
        }

        return;
    }

    /**
     * ".." steps up, a folder (path ending in "/") is entered, a file's name goes into the field.
     */
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id)
    {
        String sEntry = m_tlEntries.get (position);
        String sName = m_tApp.m_tClassFile.GetFileName (sEntry);

        if (sName.equals (".."))
            FillList (m_tApp.m_tClassFile.GetPreviousFolder (m_sFolder));
        else if (sEntry.endsWith ("/"))
            FillList (m_tApp.m_tClassFile.CutSlashFromFolder (sEntry));
        else
            m_edtFileName.setText (sName);

        return;
    }

    //
    // Internal methods
    //

    /**
     * Lists the folder's subfolders and files; files are narrowed by m_sExtension when it is set.
     */
    private void FillList (String _sFolder)
    {
        List<String> tlContent = m_tApp.m_tClassFile.GetDirectoryContent (_sFolder);
        List<String> tlNames = new ArrayList<String>();
        // ".csv" and "*.csv;*.txt" both occur; HasExtension expects the "*.csv" form
        String sPatterns = m_tApp.m_tFileChooserSettings.m_sExtension.replaceAll ("(^|;)\\s*\\.", "$1*.");

        m_sFolder = _sFolder;
        m_tlEntries.clear();
        for (String sEntry : tlContent)
        {
            String sName = m_tApp.m_tClassFile.GetFileName (sEntry);
            if (sPatterns.length() > 0 && !sName.equals ("..") && !sEntry.endsWith ("/") && !m_tApp.m_tClassFile.HasExtension (sEntry, sPatterns))
                continue;
            m_tlEntries.add (sEntry);
            tlNames.add (sName);
        }

        m_lblFolder.setText (m_sFolder);
        m_lvwEntries.setAdapter (new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, tlNames));

        return;
    }
}
