package com.talnero.filemanager;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Info screen with the program's name, version and what it is; OK closes it.
 */
public class InfoActivity extends AppCompatActivity implements View.OnClickListener
{
    private BaseApplication m_tApp;

    //
    // GUI elements
    //

    private TextView m_lblName;                       // Program name and version
    private TextView m_lblDescription;                // What the program is
    private Button m_btnOK;                           // OK

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        String sVersion = "";

        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_info);

        // Get the GUI controls for the activity
        m_lblName = findViewById (R.id.inf_lblName);
        m_lblDescription = findViewById (R.id.inf_lblDescription);
        m_btnOK = findViewById (R.id.inf_btnOK);
        m_btnOK.setOnClickListener (this);

        // Get the app instance
        m_tApp = ((BaseApplication) getApplication());

        // The version is the manifest's versionName
        try
        {
            sVersion = getPackageManager().getPackageInfo (getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
        }

        setTitle (m_tApp.m_tLanguage.GetResourceString("inf_title"));
        m_lblName.setText (getString (R.string.app_name) + " " + sVersion);
        m_lblDescription.setText (m_tApp.m_tLanguage.GetResourceString("inf_lblDescription"));
        m_btnOK.setText (m_tApp.m_tLanguage.GetResourceString("inf_btnOK"));
    }

    @Override
    public void onClick (View view)
    {
        // Handle OK
        if (view == m_btnOK)
        {
            setResult (RESULT_OK);
            finish();
        }

        return;
    }
}
