/*
 * Shows one folder's entries in a list and runs navigation, search, CSV export and file operations
 * through dialogs and child activities. Nearly all state lives on the shared BaseApplication
 * object m_tApp: the current folder, the m_tMapping table holding one row per list entry, the
 * m_tSourceFiles table of paths an operation acts on, and m_tProgramState, which tells the single
 * result callback which child activity has returned. Delete, shred, rename and paste each run as a
 * chain: a starter resets m_iCurrentPosition to -1 and the remembered decision, then a Next method
 * advances one row and either asks in a dialog or, under OKTOALL, acts at once. ChangeDisplay
 * loads settings and the label strings, so it must run before PopulateListView or any dialog uses
 * them.
 */
package com.talnero.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for list clicks, long clicks, the two checkbox clicks and
 * spinner selection, so each callback first checks which view fired.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener
{
	//Enumerators
	private enum DLG_DECISION
		{
		/**
		 * Decision state shared by the chains: NONE for a single selection and ASK under
		 * multi-select both make the Next methods show a dialog, OKTOALL makes them act without
		 * asking, and CANCELTOALL makes them stop.
		 */
		DLG_DECISION_NONE,
		DLG_DECISION_ASK,
		DLG_DECISION_OK,
		DLG_DECISION_OKTOALL,
		DLG_DECISION_CANCEL,
		DLG_DECISION_CANCELTOALL
		}

	//Class Variables
	private BaseApplication m_tApp;
	private TextView m_lblPath;
	private Spinner m_spinPath;
	private TextView m_lblDetails;
	public CheckBox m_chkMultiSelect;
	public CheckBox m_chkMultiSelectAll;
	private ListView m_lvwEntries;
	/**
	 * Rename pattern stored when "remember decision" is ticked in the rename dialog;
	 * GenerateRenameName may later extend it with "_%C".
	 */
	private String m_sCurrentRenameName;
	/**
	 * Shared by all four chains and reset by each starter, so only one chain can be in progress at
	 * a time.
	 */
	private DLG_DECISION m_tRememberDecision;
	/**
	 * True when m_tSourceFiles has more than one row; only then do the dialogs show the
	 * remember-decision checkbox, so with a single file the remembered decision can never change.
	 */
	private boolean m_bMultipleItems;
	/**
	 * Row index into m_tSourceFiles of the file being handled. Starters set it to -1 so that the
	 * first Next call moves it to 0; GenerateRenameName uses it plus one as the running number.
	 */
	private int m_iCurrentPosition;

	/**
	 * The menu items stay null until onCreateOptionsMenu runs, so ChangeDisplay and CheckForRoot
	 * test for null before using them.
	 */
	private MenuItem m_menInternalStorage;
	private MenuItem m_menExternalStorage;
	private MenuItem m_menNewFile;
	private MenuItem m_menNewFolder;
	private MenuItem m_menPaste;
	private MenuItem m_menSearch;
	private MenuItem m_menRefresh;
	private MenuItem m_menExport;
	private MenuItem m_menOptions;
	private MenuItem m_menInfo;
	private MenuItem m_menExit;

	//Language Variables
	private String m_sMsgPath;
	/**
	 * Label strings filled by ChangeDisplay from the selected language; they are null until it has
	 * run at least once.
	 */
	private String m_sMsgFiles;
	private String m_sMsgFolders;
	private String m_sMsgNewFile;
	private String m_sMsgEnterFileName;
	private String m_sMsgNewFolder;
	private String m_sMsgEnterFolderName;
	private String m_sMsgName;
	private String m_sMsgType;
	private String m_sMsgFolder;
	private String m_sMsgSize;
	private String m_sMsgDate;
	private String m_sMsgRights;
	private String m_sMsgMimeType;
	private String m_sMsgTotalSpace;
	private String m_sMsgFreeSpace;
	private String m_sMsgOpenFolder;
	private String m_sMsgDelete;
	private String m_sMsgQuestDelete;
	private String m_sMsgErrorDelete;
	private String m_sMsgRename;
	private String m_sMsgQuestRename;
	private String m_sMsgErrorRename;
	private String m_sMsgShred;
	private String m_sMsgQuestShred;
	private String m_sMsgErrorShred;
	private String m_sMsgCopy;
	private String m_sMsgCopyOf;
	private String m_sMsgQuestOverwrite;
	private String m_sMsgErrorCopy;
	private String m_sMsgMove;
	private String m_sMsgErrorMove;
	private String m_sMsgEdit;
	private String m_sMsgByteView;
	private String m_sMsgProperties;
	private String m_sMsgErrorPaste;
	private String m_sMsgErrorNoFileHandler;
	private String m_sMsgErrorCreateFile;
	private String m_sMsgErrorCreateFolder;
	private String m_sMsgRememberDecision;
	private String m_sMsgSearch;
	private String m_sMsgErrorSearch;
	private String m_sMsgErrorSave;
	private String m_sMsgBtnOK;
	private String m_sMsgBtnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		//Get global data
		m_lblPath = findViewById(R.id.lblPath);
		m_spinPath = findViewById(R.id.spinPath);
		// UpdatePathSpinner sets this listener again each time it rebuilds the spinner.
		m_spinPath.setOnItemSelectedListener(this);
		m_lblDetails = findViewById(R.id.lblDetails);
		m_chkMultiSelect = findViewById(R.id.chkMultiSelect);
		m_chkMultiSelectAll = findViewById(R.id.chkMultiSelectAll);
		m_lvwEntries = findViewById(R.id.lvwMain);
		m_chkMultiSelect.setOnClickListener(this);
		m_chkMultiSelectAll.setOnClickListener(this);

		//Initialize global data
		m_tApp = (BaseApplication)getApplication();
		// m_bInitiated lives on the application object, so settings, languages and ClassFile are
		// built once per process and survive recreation of the activity; ExitApp clears it so the
		// next launch rebuilds them.
		if(m_tApp.m_bInitiated==false)
			{
			m_tApp.m_tSettings = new ClassSettings();
			m_tApp.InitLanguages(getApplicationContext());
			// Default start folder; ChangeDisplay, called just below, replaces it with the saved
			// CurrentFolder when folder history is on.
			m_tApp.m_sCurrentFolder = Environment.getExternalStorageDirectory().getAbsolutePath(); 
			m_tApp.m_tClassFile = new ClassFile(getApplicationContext());
			m_tApp.m_bInitiated = true;
			m_tApp.m_tProgramState = BaseApplication.PROGRAM_STATE.STATE_NONE;

			//Request storage permissions if not yet granted
			if(Build.VERSION.SDK_INT>22)
				{
				// Asks for both permissions when either one is missing; the answer arrives in
				// onRequestPermissionsResult with request code 101.
				if(!checkPermission(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE }))
					{requestPermission(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE });}
				}
			}

		//Change display according to settings
		ChangeDisplay();

		//Populate list
		PopulateListView(m_tApp.m_sCurrentFolder);
		}

	/**
	 * Returns false at the first permission that is not granted; an empty array returns true.
	 */
	private boolean checkPermission(String[] permissions)
		{
		for(int iindex=0;iindex<permissions.length;iindex+=1)
			{
			int result = ContextCompat.checkSelfPermission(this, permissions[iindex]);
			if(result != PackageManager.PERMISSION_GRANTED)
				{
				return false;
				}
			}
		return true;
		}

	private void requestPermission(String[] permissions)
		{
		// The request code 101 is the one onRequestPermissionsResult matches.
		ActivityCompat.requestPermissions(this, permissions, 101);
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
		{
		switch (requestCode)
			{
			case 101:
			// Only the first result is checked. A grant does nothing further here, so the list is
			// not reloaded at this point; a denial shows a short toast.
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
				{}
			else { Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show(); }
			break;
			}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
		{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		//Store menu entries for future edit
		m_menInternalStorage = menu.findItem(R.id.menInternalStorage);
		m_menExternalStorage = menu.findItem(R.id.menExternalStorage);
		m_menNewFile = menu.findItem(R.id.menNewFile);
		m_menNewFolder = menu.findItem(R.id.menNewFolder);
		m_menPaste = menu.findItem(R.id.menPaste);
		m_menSearch = menu.findItem(R.id.menSearch);
		m_menRefresh = menu.findItem(R.id.menRefresh);
		m_menExport = menu.findItem(R.id.menExport);
		m_menOptions = menu.findItem(R.id.menOptions);
		m_menInfo = menu.findItem(R.id.menInfo);
		m_menExit = menu.findItem(R.id.menExit);
		// The menu did not exist during onCreate's ChangeDisplay call, so titles and visibility
		// are first applied here. ChangeDisplay also reloads settings and history on each call.
		ChangeDisplay();
 
		return true;
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
		{
		Intent tIntent;
		
		// Handle item selection
		switch (item.getItemId()) 
			{
			case R.id.menInternalStorage :
			InternalStorage();
			break;

			case R.id.menExternalStorage :
			ExternalStorage();
			break;

			case R.id.menNewFile :
			CreateNewFile();
			break;

			case R.id.menNewFolder :
			CreateNewFolder();
			break;

			case R.id.menPaste :
			PasteFile();
			break;

			case R.id.menSearch :
			SearchFile();
			break;

			case R.id.menRefresh :
			Refresh();
			break;

			case R.id.menExport :
			ExportFile();
			break;

			case R.id.menOptions :
			tIntent = new Intent(MainActivity.this, OptionsActivity.class);
			// The state is set before launching so that StartActivityResultOK knows the options
			// screen was the one that returned.
			m_tApp.m_tProgramState=BaseApplication.PROGRAM_STATE.STATE_OPTIONSDIALOG;
			StartActivity.launch(tIntent);
			break;

			case R.id.menInfo :
			tIntent = new Intent(MainActivity.this, InfoActivity.class);
			m_tApp.m_tProgramState=BaseApplication.PROGRAM_STATE.STATE_INFODIALOG;
			StartActivity.launch(tIntent);
			break;

			case R.id.menExit :
			ExitApp();
			break;

			default:
			break;			
			}
		return true;
		}

	/**
	 * Registered in a field initializer, so registration happens before onCreate, as the Activity
	 * Result API requires registration before the activity is started. Result codes other than OK
	 * and CANCELED are ignored and then leave m_tProgramState unchanged.
	 */
	protected ActivityResultLauncher<Intent> StartActivity = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>() 
			{
			@Override
			public void onActivityResult(ActivityResult result) 
				{
				//There are no request codes
				// The returned intent data is not used. Everything a child activity reports comes
				// back through m_tApp.
				if(result.getResultCode()==Activity.RESULT_OK) 
					{
					StartActivityResultOK();
					}
				else if(result.getResultCode()==Activity.RESULT_CANCELED) 
					{
					StartActivityResultCancel();
					}
				}
			});

	/**
	 * The options screen returning OK reloads settings and relists the folder; the file chooser
	 * returning OK writes the CSV to the name it left in m_tFileChooserSettings. Edit, info and
	 * preview screens only cause the state reset.
	 */
	protected void StartActivityResultOK() 
		{
		if(m_tApp.m_tProgramState==BaseApplication.PROGRAM_STATE.STATE_OPTIONSDIALOG)
			{
			ChangeDisplay();
			Refresh();
			}
		else if(m_tApp.m_tProgramState==BaseApplication.PROGRAM_STATE.STATE_EXPORTDIALOG)
			{ExportListView(m_tApp.m_tFileChooserSettings.m_sFileName);}
			// Runs for every state, despite its indentation, so m_tProgramState is always back to
			// STATE_NONE after an OK result.
			m_tApp.m_tProgramState=BaseApplication.PROGRAM_STATE.STATE_NONE;
		}

	protected void StartActivityResultCancel() 
		{m_tApp.m_tProgramState=BaseApplication.PROGRAM_STATE.STATE_NONE;}

	@Override
	public void onClick(View v) 
		{
		// Toggling multi-select clears every checked state and shows or hides the row checkboxes;
		// the select-all box is shown only while multi-select is ticked.
		if(v==m_chkMultiSelect)
			{
			if(m_chkMultiSelect.isChecked())
				{m_chkMultiSelectAll.setVisibility(View.VISIBLE);}
				else
					{m_chkMultiSelectAll.setVisibility(View.GONE);}
			m_tApp.m_tAdapter.InitCheckedStates(false);
			m_tApp.m_tAdapter.ShowCheckBoxes(m_chkMultiSelect.isChecked());
			m_tApp.m_tAdapter.notifyDataSetChanged();
			}
		// Select-all sets every row's checked state to the box's value while keeping the
		// checkboxes visible.
		if(v==m_chkMultiSelectAll)
			{
			m_tApp.m_tAdapter.InitCheckedStates(m_chkMultiSelectAll.isChecked());
			m_tApp.m_tAdapter.ShowCheckBoxes(m_chkMultiSelect.isChecked());
			m_tApp.m_tAdapter.notifyDataSetChanged();
			}
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View tView, int iPosition, long lID) 
		{
		if(parent==m_lvwEntries)
			{HandleOnItemClick(iPosition);}
		}

	public void HandleOnItemClick(int iPosition) 
		{
		// Type codes from the inline comments: 1 is the parent entry, 0 a folder, 10 a file. Rows
		// with any other type do nothing on click.
		if(m_tApp.m_tMapping.GetValueAsInt(BaseApplication.m_ciMapColumnType,iPosition)==1)//Folder one level up
			{stepFolderUp();}
		else if(m_tApp.m_tMapping.GetValueAsInt(BaseApplication.m_ciMapColumnType,iPosition)==0)//Folder
			{
			// The child path is built from the row's folder column and its name with any trailing
			// slash removed; a folder that no longer exists is not entered, so the click is
			// silently ignored.
			String sFolder = m_tApp.m_tClassFile.GetNextFolder(m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnFolder,iPosition),m_tApp.m_tClassFile.CutSlashFromFolder(m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnName,iPosition)));
			File tFile = new File(sFolder);
			if(tFile.exists()==true)
				{
				m_tApp.m_sCurrentFolder = sFolder;
				PopulateListView(sFolder);
				}
			}
		else if(m_tApp.m_tMapping.GetValueAsInt(BaseApplication.m_ciMapColumnType,iPosition)==10)//File
			{HandleOnFileClick(iPosition);}
		}

	public void HandleOnFileClick(int iPosition)
		{
		// The path column holds the full path of the entry, as set by FillListView.
		String sFileName = m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnPath,iPosition);

		//Specific operation
		switch(m_tApp.m_iClickOperation)
			{
			//File Handle Intent
			case BaseApplication.m_ciClickOperation_ExecuteIntent:
			{m_tApp.m_tClassFile.ExecuteFileIntent(sFileName, m_sMsgErrorNoFileHandler);}
			break;

			//Information
			case BaseApplication.m_ciClickOperation_Details:
			{ShowFileDetails(iPosition);}
			break;

			//Normal Edit
			case BaseApplication.m_ciClickOperation_Edit:
				{EditFile(sFileName,false,false);}
			break;

			//Binary Edit
			case BaseApplication.m_ciClickOperation_EditBinary:
				{EditFile(sFileName,true,false);}
			break;

			//Default Edit, View Image or Preview Media
			case BaseApplication.m_ciClickOperation_InternalPreview:
			// The preview activities get no intent extras, so the file name is handed over through
			// m_tApp before launch.
			m_tApp.m_sPreviewFileName = sFileName;
			if(m_tApp.m_tClassFile.HasExtension(sFileName,"*.jpg;*.jpe;*.jpeg;*.gif; *.png;*.bmp;*.webp"))
				{
				Intent tIntent = new Intent(MainActivity.this, PreviewImageActivity.class);
				StartActivity.launch(tIntent);
				}
			else if(m_tApp.m_tClassFile.HasExtension(sFileName,"*.wav;*.m4a;*.amr;*.mp3;*.ogg;*.mkv;*.mid;*.ota;*.imi") || m_tApp.m_tClassFile.HasExtension(sFileName,"*.apk;*.3gp;*.mp4"))
				{
				m_tApp.ResetMediaPlayer();
				Intent tIntent = new Intent(MainActivity.this, PreviewMediaActivity.class);
				StartActivity.launch(tIntent);
				}
			else
				{
				// Any other file opens read-only: files with a text extension as text, the rest as
				// bytes.
				if(m_tApp.m_tClassFile.HasExtension(sFileName,BaseApplication.m_csTextExtensions))
					{EditFile(sFileName,false,true);}
				else
					{EditFile(sFileName,true,true);}
				}
			break;
			}
		}

	@Override
	public boolean onKeyDown(int iKeyCode,KeyEvent tKeyEvent) 
		{
		// Only the first back press without key repeat is handled. stepFolderUp returns false at
		// "/", and the default back handling then runs.
		if((iKeyCode == KeyEvent.KEYCODE_BACK) && (tKeyEvent.getRepeatCount() == 0)) // when hitting the back key
			{
			//Step one folder up
			if(stepFolderUp() == true)
				{return true;}
			}
		return super.onKeyDown(iKeyCode, tKeyEvent);
		} 

	@Override
	public void onItemSelected(AdapterView<?> tParent, View tView, int iPosition, long lID) 
		{
		if(tParent == m_spinPath)
			{
			// Position 0 is always the current folder (see UpdatePathSpinner), which is listed
			// already; later positions are existing history folders.
			String sFolder = m_spinPath.getItemAtPosition(iPosition).toString();
			// With history on, PopulateListView calls SetCurrentFolder, which makes the chosen
			// folder current, and UpdatePathSpinner then rebuilds the spinner with that folder at
			// position 0.
			if(iPosition>0)
				{PopulateListView(sFolder);}
			}
		}

	public boolean stepFolderUp()
		{
		if(m_tApp.m_sCurrentFolder.equals("/")==false)
			{
			// Reads the folder column of row 0. When row 0 is the ".." entry of a normal listing,
			// FillListView has set that column to GetPreviousFolder of the current folder, so this
			// climbs one level.
			m_tApp.m_sCurrentFolder = m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnFolder,0);
			PopulateListView(m_tApp.m_sCurrentFolder);
			return true;
			}
		return false;
		}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View tView, int iPosition, long lID) 
		{
		if(parent==m_lvwEntries)
			{HandleOnItemLongClick(iPosition);}
		// Always returns true, consuming the long click so that no normal click follows it.
		return true;
		}

	public void HandleOnItemLongClick(int iPosition) 
		{
		//Ignore parent folder
		if(m_tApp.m_tMapping.GetValueAsInt(BaseApplication.m_ciMapColumnType,iPosition)==1)
			{return;}

		//Specific operation
		if(m_tApp.m_bEditMode==true)
			{ShowFileEditSelector(iPosition);}
		else
			{ShowFileDetails(iPosition);}
		}

	public void ExitApp()
		{
		// The thumbnail cache is stopped before finishing. Clearing ClassFile and m_bInitiated
		// makes the next onCreate run the full initialisation again.
		if(m_tApp.m_tAdapter!=null)
			{m_tApp.m_tAdapter.StopThumbnailCache();}
		finish();
		m_tApp.m_tClassFile = null;
		m_tApp.m_bInitiated = false;
		}

	public void InternalStorage()
		{
		// The current folder is set before listing because PopulateListView does not set it itself
		// when history is off.
		String sStorageFolder = m_tApp.m_tClassFile.GetInternalStorage();
		m_tApp.m_sCurrentFolder = sStorageFolder;
		PopulateListView(sStorageFolder);
		}

	public void ExternalStorage()
		{
		String sStorageFolder = m_tApp.m_tClassFile.GetExternalStorage();
		m_tApp.m_sCurrentFolder = sStorageFolder;
		PopulateListView(sStorageFolder);
		}

	public void CreateNewFile()
		{
		// The typed name goes to CreateNewFileFinal unchanged, including an empty one; Cancel does
		// nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(m_sMsgNewFile);
		builder.setMessage(m_sMsgEnterFileName);

		// Set up the input
		final EditText input = new EditText(this);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				String sNewFileName = input.getText().toString();
				CreateNewFileFinal(sNewFileName);
				}
			});

		builder.setNegativeButton(m_sMsgBtnCancel, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{}
			});

		builder.show();
		}

	public void CreateNewFileFinal(String filename)
		{
		// GetNextFolder joins the current folder and the typed name, the same way
		// CreateNewFolderFinal builds a folder path. Success relists the folder; failure shows the
		// error text followed by the typed name.
		String sFullName = m_tApp.m_tClassFile.GetNextFolder(m_tApp.m_sCurrentFolder,filename);
		boolean bResult = m_tApp.m_tClassFile.CreateFile(sFullName);
		if(bResult==false)
			{m_tApp.ShowAlertMessage(m_sMsgErrorCreateFile + ": " + filename, m_sMsgBtnOK, MainActivity.this);}
		else
			{Refresh();}
		}

	public void CreateNewFolder()
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(m_sMsgNewFolder);
		builder.setMessage(m_sMsgEnterFolderName);

		// Set up the input
		final EditText input = new EditText(this);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				String filename = input.getText().toString();
				CreateNewFolderFinal(filename);
				}
			});

		builder.setNegativeButton(m_sMsgBtnCancel, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{}
			});

		builder.show();
		}

	public void CreateNewFolderFinal(String filename)
		{
		// Same flow as CreateNewFileFinal, but creates a folder.
		String sFullName = m_tApp.m_tClassFile.GetNextFolder(m_tApp.m_sCurrentFolder,filename);
		boolean bResult = m_tApp.m_tClassFile.CreateFolder(sFullName);
		if(bResult==false)
			{m_tApp.ShowAlertMessage(m_sMsgErrorCreateFolder + ": " + filename, m_sMsgBtnOK, MainActivity.this);}
		else
			{Refresh();}
		}

	public void SelectHistoryFolder()
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(m_sMsgOpenFolder);

		// Set up the input
		final Spinner spin = new Spinner(this);
		List<String> tItems = new ArrayList<String>();
		String sHistoryItem;
		File tFile;
		// Reads at most m_ciMaxHistory rows and stops at the first empty or null entry; folders
		// that no longer exist are left out of the spinner.
		for(int iindex=0;iindex<BaseApplication.m_ciMaxHistory;iindex+=1)
			{
			sHistoryItem = m_tApp.m_tHistory.GetValue(BaseApplication.m_ciHistoryColumnFolder,iindex);
			if(sHistoryItem==null || sHistoryItem.length()==0)
				{break;}
			tFile = new File(sHistoryItem);
			if(tFile.exists()==true)
				{tItems.add(m_tApp.m_tHistory.GetValue(BaseApplication.m_ciHistoryColumnFolder,iindex));}
			}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
		builder.setView(spin);

		// Set up the buttons
		builder.setNegativeButton(m_sMsgBtnCancel, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{}
			});

		builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				// The existence check is repeated because the folder could have gone while the
				// dialog was open.
				if(spin.getSelectedItem()!=null)
					{
					String sFolder = spin.getSelectedItem().toString();
					if(sFolder!=null && sFolder.length()>0)
						{
						File tFile = new File(sFolder);
						if(tFile.exists()==true)
							{
							m_tApp.m_sCurrentFolder = sFolder;
							PopulateListView(m_tApp.m_sCurrentFolder);
							}
						}
					}
				}
			});

		builder.show();
		}

	public void ShowFileDetails(int iPosition)
		{
		//Get file
		String sFile = m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnPath,iPosition);
	
		//Get file type and additional data
		int iFolderType = m_tApp.m_tMapping.GetValueAsInt(BaseApplication.m_ciMapColumnType,iPosition);
		// All values are fetched for folders too, although size and MIME type are shown only for
		// files.
		String sExtension = m_tApp.m_tClassFile.GetFileExtension(sFile);
		String sFileSize = m_tApp.m_tClassFile.GetFileSizeAsString(sFile);
		String sDate = m_tApp.m_tClassFile.GetFileDateAsString(sFile);
		String sRights = m_tApp.m_tClassFile.GetFileRights(sFile);
		String sMimeType = m_tApp.m_tClassFile.GetMimeType(sFile);
		String sTotalSpace = m_tApp.m_tClassFile.GetTotalSpaceAsString(sFile);
		String sFreeSpace = m_tApp.m_tClassFile.GetFreeSpaceAsString(sFile);
	
		//Show details
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		//Data
		String sFinalMessage = "";
	
		//Name
		sFinalMessage = m_sMsgName +": " + m_tApp.m_tClassFile.GetFileName(sFile);
		// The message is built line by line with CRLF separators; for example, a folder row gives
		// the lines Name, Type (the folder label), Date, Rights, TotalSpace and FreeSpace, with no
		// Size or MIME type line.
		if(iFolderType==10) //File
			{sFinalMessage = sFinalMessage + "\r\n" + m_sMsgType + ": " + sExtension;}
		else //Folder
			{sFinalMessage = sFinalMessage + "\r\n" + m_sMsgType + ": " + m_sMsgFolder;}
	
		//Size
		if(iFolderType==10) //File
			{sFinalMessage = sFinalMessage + "\r\n" + m_sMsgSize + ": " + sFileSize;}
	
		//Date
		sFinalMessage = sFinalMessage + "\r\n" + m_sMsgDate + ": " + sDate;
	
		//Rights
		sFinalMessage = sFinalMessage + "\r\n" + m_sMsgRights + ": " + sRights;
	
		//Mime Type
		if(iFolderType==10 && sMimeType!=null) //File
			{sFinalMessage = sFinalMessage + "\r\n" + m_sMsgMimeType + ": " + sMimeType;}
	
		//TotalSpace
		sFinalMessage = sFinalMessage + "\r\n" + m_sMsgTotalSpace + ": " + sTotalSpace;
	
		//FreeSpace
		sFinalMessage = sFinalMessage + "\r\n" + m_sMsgFreeSpace + ": " + sFreeSpace;
	
		//Show details dialog
		TextView tTextView = new TextView(this);
		builder.setMessage(sFinalMessage);
		builder.setTitle(m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnPath,iPosition));
		// The message itself is shown through setMessage; the TextView added as view holds no
		// text.
		builder.setView(tTextView);
		builder.setNeutralButton(m_sMsgBtnOK, null);
		final String smessage = sFinalMessage;
		// OK just closes; the copy button puts the whole message on the clipboard as plain text
		// labelled "Details".
		builder.setPositiveButton(m_sMsgCopy, new DialogInterface.OnClickListener() 
			{
			public void onClick(DialogInterface dialog, int which) 
				{
				ClipboardManager tClipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				tClipboard.setPrimaryClip(ClipData.newPlainText("Details", smessage));
				}
			});

		builder.show();
		}

	public void ShowFileEditSelector(int iPosition)
		{
		//Check for deleted files
		if(iPosition<0)
			{return;}
	
		String sFile = m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnPath,iPosition);
	
		//Show details
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		//Controls
		builder.setTitle(sFile);
	
		//Initiate operations
		SetSourceFiles(sFile);
	
		//Create array of items
		CharSequence []tItems;
		// Folders and unreadable files get 6 entries and readable files 8; the index order must
		// stay in step with the switch in the OK handler.
		if(m_tApp.m_tClassFile.IsDirectory(sFile)==true || m_tApp.m_tClassFile.IsReadable(sFile)==false)
			{tItems = new CharSequence[6];}
		else
			{tItems = new CharSequence[8];}
		tItems[0] = m_sMsgCopy;
		tItems[1] = m_sMsgMove;
		tItems[2] = m_sMsgRename;
		tItems[3] = m_sMsgDelete;
		tItems[4] = m_sMsgShred;
		tItems[5] = m_sMsgProperties;
		if(m_tApp.m_tClassFile.IsDirectory(sFile)==false && m_tApp.m_tClassFile.IsReadable(sFile)==true)
			{
			tItems[6] = m_sMsgEdit;
			tItems[7] = m_sMsgByteView;
			}
		// The choice starts at -1, so OK without picking an entry does nothing. Resetting the
		// operation to NONE here also drops an earlier pending copy or move, and a later Paste
		// then shows the paste error.
		m_tApp.m_iFileOperationButton=-1;
		m_tApp.m_tFileOperation = BaseApplication.FILE_OPERATION.FILE_OPERATION_NONE;
		builder.setSingleChoiceItems(tItems, -1, new DialogInterface.OnClickListener() 
			{
			public void onClick(DialogInterface dialog, int which) 
				{m_tApp.m_iFileOperationButton = which;}
			});
	
		//Buttons
		builder.setNegativeButton(m_sMsgBtnCancel, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{}
			});
	
		builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				//Handle button
				switch(m_tApp.m_iFileOperationButton)
					{
					case 0: m_tApp.m_tFileOperation = BaseApplication.FILE_OPERATION.FILE_OPERATION_COPY; break;
					case 1: m_tApp.m_tFileOperation = BaseApplication.FILE_OPERATION.FILE_OPERATION_MOVE; break;
					case 2: RenameSourceFile(); break;
					case 3: DeleteSourceFile(); break;
					case 4: ShredSourceFile(); break;
					case 5: ShowFileDetails(iPosition); break;
					case 6: EditFile(GetFirstSourceFile(),false,false);break;
					case 7: EditFile(GetFirstSourceFile(),true,false);break;
					}
				}
			});
	
		builder.setTitle(sFile);
		builder.show();
		}

	public void DeleteSourceFile()
		{
		//Remember decision
		m_tRememberDecision = DLG_DECISION.DLG_DECISION_NONE;
		// Both ASK and NONE lead to a dialog per file in DeleteNextSourceFile; they differ only in
		// name.
		if(m_tApp.m_bMultiSelect==true)
			{m_tRememberDecision = DLG_DECISION.DLG_DECISION_ASK;}
		m_iCurrentPosition = -1;
	
		//Check for multiple files
		m_bMultipleItems=false;
		if(m_tApp.m_tSourceFiles.GetRows()>1)
			{m_bMultipleItems=true;}
	
		//Do delete source files
		DeleteNextSourceFile();
		}

	public void DeleteNextSourceFile()
		{
		//Check available source file and do next
		m_iCurrentPosition += 1;
		// Once the position passes the last row the chain ends. Under CANCELTOALL no further call
		// is made, so the chain stops at this row.
		if(m_iCurrentPosition < m_tApp.m_tSourceFiles.GetRows())
			{
			//Do delete of next file, if user cancaled to all, do nothing!
			if(m_tRememberDecision != DLG_DECISION.DLG_DECISION_CANCELTOALL)
				{
				String sFileName = m_tApp.m_tSourceFiles.GetValue(BaseApplication.m_ciSourceFilesColumnFile,m_iCurrentPosition);
				// Under OKTOALL the chain recurses without dialogs, so the stack depth grows with
				// the number of remaining files. A failed delete waits for its error alert.
				if(m_tRememberDecision==DLG_DECISION.DLG_DECISION_OKTOALL)
					{
					if(DeleteSourceFileFinal(sFileName)==true)
						{DeleteNextSourceFile();}
					}
				else
					{DeleteSourceFile(sFileName);}
				}
			}
		}

	public void DeleteSourceFile(final String sFileName)
		{
		//Show details
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		//Controls
		final CheckBox cRememberDecision = new CheckBox(this);
		cRememberDecision.setText(m_sMsgRememberDecision);
		// With a single file the checkbox is never shown and stays unchecked, so neither remember
		// branch can fire.
		if(m_bMultipleItems==true)
			{builder.setView(cRememberDecision);}
		builder.setTitle(m_sMsgDelete);
		builder.setMessage(m_sMsgQuestDelete +": " + sFileName + "?");
	
		//Buttons
		builder.setNegativeButton(m_sMsgBtnCancel, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				//Remember decision
				if(cRememberDecision.isChecked()==true)
					{m_tRememberDecision = DLG_DECISION.DLG_DECISION_CANCELTOALL;}
				//Do next one
				DeleteNextSourceFile();
				}
			});
	
		builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				//Remember decision
				if(cRememberDecision.isChecked()==true)
					{m_tRememberDecision = DLG_DECISION.DLG_DECISION_OKTOALL;}
				//Delete file, then the next one; after a failure the error alert's OK goes on
				if(DeleteSourceFileFinal(sFileName)==true)
					{DeleteNextSourceFile();}
				}
			});

		builder.show();
		}

	public boolean DeleteSourceFileFinal(String filename)
		{
		//variables
		boolean bresult;
	
		// On success the whole folder is relisted after each file. The chain keeps its own list in
		// m_tSourceFiles, so rebuilding m_tMapping does not disturb it.
		bresult = m_tApp.m_tClassFile.DeleteFile(filename,false);
		if(bresult==false)
			{
			//Show details
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(m_sMsgErrorDelete + ": " + filename + "!");
			builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
				{
				@Override
				public void onClick(DialogInterface dialog, int which) 
					{
					//Do next one
					DeleteNextSourceFile();
					}
				});
			// Cancel on the error alert has no listener, so the remaining files are left
			// untouched.
			builder.setNegativeButton(m_sMsgBtnCancel,null);
			builder.show();
			return false;
			}
		else
			{Refresh();}
		return true;
		}

	public void ShredSourceFile()
		{
		//Remember decision
		m_tRememberDecision = DLG_DECISION.DLG_DECISION_NONE;
		// Same set-up as DeleteSourceFile, feeding the shred chain.
		if(m_tApp.m_bMultiSelect==true)
			{m_tRememberDecision = DLG_DECISION.DLG_DECISION_ASK;}
		m_iCurrentPosition = -1;
	
		//Check for multiple files
		m_bMultipleItems=false;
		if(m_tApp.m_tSourceFiles.GetRows()>1)
			{m_bMultipleItems=true;}
	
		//Do shred source files
		ShredNextSourceFile();
		}

	public void ShredNextSourceFile()
		{
		//Check available source file and do next
		m_iCurrentPosition += 1;
		if(m_iCurrentPosition < m_tApp.m_tSourceFiles.GetRows())
			{
			//Do shred of next file, if user cancaled to all, do nothing!
			if(m_tRememberDecision != DLG_DECISION.DLG_DECISION_CANCELTOALL)
				{
				String sFileName = m_tApp.m_tSourceFiles.GetValue(BaseApplication.m_ciSourceFilesColumnFile,m_iCurrentPosition);
				// Under OKTOALL each remaining file is shredded without a dialog until one fails
				// and waits for its error alert.
				if(m_tRememberDecision==DLG_DECISION.DLG_DECISION_OKTOALL)
					{
					if(ShredSourceFileFinal(sFileName)==true)
						{ShredNextSourceFile();}
					}
				else
					{ShredSourceFile(sFileName);}
				}
			}
		}

	public void ShredSourceFile(final String sFileName)
		{
		//Show details
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		//Controls
		final CheckBox cRememberDecision = new CheckBox(this);
		cRememberDecision.setText(m_sMsgRememberDecision);
		if(m_bMultipleItems==true)
			{builder.setView(cRememberDecision);}
		builder.setTitle(m_sMsgShred);
		builder.setMessage(m_sMsgQuestShred +": " + sFileName + "?");
	
		//Buttons
		builder.setNegativeButton(m_sMsgBtnCancel, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				//Remember decision
				if(cRememberDecision.isChecked()==true)
					{m_tRememberDecision = DLG_DECISION.DLG_DECISION_CANCELTOALL;}
				//Do next one
				ShredNextSourceFile();
				}
			});
	
		builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				//Remember decision
				if(cRememberDecision.isChecked()==true)
					{m_tRememberDecision = DLG_DECISION.DLG_DECISION_OKTOALL;}
				//Shred file, then the next one; after a failure the error alert's OK goes on
				if(ShredSourceFileFinal(sFileName)==true)
					{ShredNextSourceFile();}
				}
			});

		builder.show();
		}

	public boolean ShredSourceFileFinal(String filename)
		{
		//variables
		boolean bresult;
	
		// The number of shred passes is set on ClassFile by ChangeDisplay from the ShredIterations
		// setting.
		bresult = m_tApp.m_tClassFile.ShredFile(filename,false);
		if(bresult==false)
			{
			//Show details
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(m_sMsgErrorShred + ": " + filename + "!");
			builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
				{
				@Override
				public void onClick(DialogInterface dialog, int which) 
					{
					//Do next one
					ShredNextSourceFile();
					}
				});
			// As with delete, Cancel on the error alert ends the shred chain.
			builder.setNegativeButton(m_sMsgBtnCancel,null);
			builder.show();
			return false;
			}
		else
			{Refresh();}
		return true;
		}

	public void RenameSourceFile()
		{
		//Remember decision
		m_tRememberDecision = DLG_DECISION.DLG_DECISION_NONE;
		if(m_tApp.m_bMultiSelect==true)
			{m_tRememberDecision = DLG_DECISION.DLG_DECISION_ASK;}
		m_iCurrentPosition = -1;
		// The stored pattern is cleared so a pattern from an earlier rename cannot apply to this
		// one.
		m_sCurrentRenameName = "";
	
		//Check for multiple files
		m_bMultipleItems=false;
		if(m_tApp.m_tSourceFiles.GetRows()>1)
			{m_bMultipleItems=true;}
	
		//Do rename source files
		RenameNextSourceFile();
		}

	public void RenameNextSourceFile()
		{
		//Check available source file and do next
		m_iCurrentPosition += 1;
		if(m_iCurrentPosition < m_tApp.m_tSourceFiles.GetRows())
			{
			//Do rename of next file, if user cancaled to all, do nothing!
			if(m_tRememberDecision != DLG_DECISION.DLG_DECISION_CANCELTOALL)
				{
				String sFileName = m_tApp.m_tSourceFiles.GetValue(BaseApplication.m_ciSourceFilesColumnFile,m_iCurrentPosition);
				// Under OKTOALL every remaining file is renamed through the stored pattern without
				// a dialog, until a rename fails and waits for its error alert.
				if(m_tRememberDecision==DLG_DECISION.DLG_DECISION_OKTOALL)
					{
					if(RenameSourceFileFinal(sFileName,m_sCurrentRenameName)==true)
						{RenameNextSourceFile();}
					}
				else
					{RenameSourceFile(sFileName);}
				}
			}
		}

	public void RenameSourceFile(final String sFileName)
		{
		//variable
		final EditText tEdtNewName;
	
		//Show details
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		//Controls
		final CheckBox tRememberDecision;
		builder.setTitle(m_sMsgRename + ": " + m_tApp.m_tClassFile.GetFileName(sFileName));
		builder.setMessage(m_sMsgQuestRename + ":");
	
		// Set up the input
		if(m_bMultipleItems==true)
			{
			// With several files the inflated layout supplies both the name field and the remember
			// checkbox; the field starts with the file's current name.
			RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_main_rename,null);
			tEdtNewName=layout.findViewById(R.id.edtNewName);
			tEdtNewName.setText(m_tApp.m_tClassFile.GetFileName(sFileName));
			tRememberDecision=layout.findViewById(R.id.chkRememberDecision);
			tRememberDecision.setText(m_sMsgRememberDecision);
			builder.setView(layout);
			}
		else
			{
			tEdtNewName = new EditText(this);
			// The single-file checkbox is never added to the dialog, so it stays unchecked and the
			// remember branches never fire.
			tRememberDecision = new CheckBox(this);
			tEdtNewName.setText(m_tApp.m_tClassFile.GetFileName(sFileName));
			builder.setView(tEdtNewName);
			}
	
		//Buttons
		builder.setNegativeButton(m_sMsgBtnCancel, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				//Remember decision
				if(tRememberDecision.isChecked()==true)
					{m_tRememberDecision = DLG_DECISION.DLG_DECISION_CANCELTOALL;}
				//Do next one
				RenameNextSourceFile();
				}
			});
	
		builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				// An empty name skips the rename, but the chain still moves on to the next file. A
				// failed rename leaves that to its error alert's OK.
				String sNewName = tEdtNewName.getText().toString();
				//Remember decision
				if(tRememberDecision.isChecked()==true)
					{
					m_tRememberDecision = DLG_DECISION.DLG_DECISION_OKTOALL;
					// The current file is renamed through RenameSourceFileFinal as well, which
					// under OKTOALL now builds its name from this pattern rather than using
					// sNewName directly.
					m_sCurrentRenameName = sNewName;
					}
				//Rename file
				if(sNewName!=null && sNewName.length()>0 && RenameSourceFileFinal(sFileName,sNewName)==false)
					{return;}
				//Do next one
				RenameNextSourceFile();
				}
			});

		builder.show();
		}

	public boolean RenameSourceFileFinal(String sourcename,String destname)
		{
	  //Cleanup file name
	  sourcename = m_tApp.m_tClassFile.CutSlashFromFolder(sourcename);
	  String sPreviousFolder = m_tApp.m_tClassFile.GetPreviousFolder(sourcename);
	  // The new name is joined to the value of GetPreviousFolder with "/", so it is placed in the
	  // source's parent folder.
	  destname = sPreviousFolder +"/"+ destname;
	
		//For rename to all calculate new name
		if(m_tRememberDecision==DLG_DECISION.DLG_DECISION_OKTOALL)
			{
			// Under OKTOALL with a stored pattern, the typed name is ignored and each file's name
			// is generated from the pattern.
			if(m_sCurrentRenameName!=null && m_sCurrentRenameName.length()>0)
				{destname = sPreviousFolder +"/"+ GenerateRenameName(sourcename);}
			}
	
		boolean bresult = m_tApp.m_tClassFile.RenameFile(sourcename,destname,false);
		if(bresult==false)
			{
			//Show details
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(m_sMsgErrorRename + ": " + sourcename + "!");
			builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
				{
				@Override
				public void onClick(DialogInterface dialog, int which) 
					{
					//Do next one
					RenameNextSourceFile();
					}
				});
			// Cancel on the error alert has no listener, so the rename chain stops at the failed
			// file.
			builder.setNegativeButton(m_sMsgBtnCancel,null);
			builder.show();
			return false;
			}
		else
			{Refresh();}
		return true;
		}

	public String GenerateRenameName(String sFileName)
		{
		//Variables
		String sPlaceholder = m_sCurrentRenameName;
		// The pattern is split into name and extension; the extension is appended again only when
		// it is not empty.
		String sRenamePattern = m_tApp.m_tClassFile.GetFileNameNoExtension(m_sCurrentRenameName);
		String sRenameExtension = m_tApp.m_tClassFile.GetFileExtension(m_sCurrentRenameName);
		String sNewName = m_tApp.m_tClassFile.GetFileNameNoExtension(sFileName);
		String sNewFolderName = m_tApp.m_tClassFile.GetFileFolderName(sFileName,true);
		// The running number is one-based: the third of five source rows has m_iCurrentPosition 2,
		// so the number injected is 3 with total 5.
		int iCurrentIndex = m_iCurrentPosition+1;
		int iTotalIndex = m_tApp.m_tSourceFiles.GetRows();
		boolean bFileExtensionUsed=false;
		if(sRenameExtension!=null && sRenameExtension.length()>0) {bFileExtensionUsed=true;}
		
		//Inject name, folder and running number into the rename pattern
		sPlaceholder = m_tApp.m_tClassFile.InjectNameIntoName(sRenamePattern,sNewName);
		sPlaceholder = m_tApp.m_tClassFile.InjectFolderIntoName(sPlaceholder,sNewFolderName);
		sPlaceholder = m_tApp.m_tClassFile.InjectNumberIntoName(sPlaceholder,iCurrentIndex,iTotalIndex);
		if(bFileExtensionUsed ==true)
			{sPlaceholder = sPlaceholder+sRenameExtension;}
	
		//Check if calculated name is the old name, if so add a running number to the pattern for the following files
		if(sPlaceholder.equals(m_sCurrentRenameName)==true)
			{
			// If nothing was injected, the result equals the pattern and every file would get the
			// same name. The pattern without its extension is then extended with "_%C" plus the
			// extension, and later files are built from the extended pattern.
			m_sCurrentRenameName = sRenamePattern+"_%C"+sRenameExtension;
			sPlaceholder = m_tApp.m_tClassFile.InjectNumberIntoName(sPlaceholder,iCurrentIndex,iTotalIndex);
			}
	
		return sPlaceholder;
		}

	public void PasteFile()
		{
		//Remember decision
		m_tRememberDecision = DLG_DECISION.DLG_DECISION_NONE;
		// The source list and the operation come from the last ShowFileEditSelector, so Paste uses
		// the files chosen there, not the ones checked now.
		if(m_tApp.m_bMultiSelect==true)
			{m_tRememberDecision = DLG_DECISION.DLG_DECISION_ASK;}
		m_iCurrentPosition = -1;
	
		//Check for multiple files
		m_bMultipleItems=false;
		if(m_tApp.m_tSourceFiles.GetRows()>1)
			{m_bMultipleItems=true;}
	
		//Do paste of next file
		PasteNextFile();
		}

	public void PasteNextFile()
		{
		//Check available source file and do next
		m_iCurrentPosition += 1;
		if(m_iCurrentPosition < m_tApp.m_tSourceFiles.GetRows())
			{
			//Do paste of next file, if user cancaled to all, do nothing!
			if(m_tRememberDecision != DLG_DECISION.DLG_DECISION_CANCELTOALL)
				{
				// Each pasted file takes one step of the chain; PasteFileFinal or the dialogs call
				// PasteNextFile for the next row.
				String sPrePastePath = m_tApp.m_tSourceFiles.GetValue(BaseApplication.m_ciSourceFilesColumnFile,m_iCurrentPosition);
				PasteFile(sPrePastePath);
				}
			}
		}

	public void PasteFile(String sPrePastePath)
		{
		//Variables
		String sSrc = m_tApp.m_tClassFile.CutSlashFromFolder(sPrePastePath);
		String sFolderDst = m_tApp.m_tClassFile.CutSlashFromFolder(m_tApp.m_sCurrentFolder);
		File tsrc = new File(sSrc);
		String sPastePath = null;
	
		//Check if current file is in the paste cache
		if(m_tApp.m_tFileOperation != BaseApplication.FILE_OPERATION.FILE_OPERATION_NONE &&( sSrc!= null && sSrc.length()!=0) && tsrc.exists()==true)
			{
			//For copy and move normal copy or move check if the file is not the same, in this case create a new file
			String sParentFolder = m_tApp.m_tClassFile.GetPreviousFolder(sSrc);
			boolean bFilesInSameFolder=false;
			// A paste into the source's own folder prefixes the localized copy-of text and a
			// space, so copying /sdcard/a.txt while in /sdcard targets "/sdcard/" plus that text,
			// a space and "a.txt".
			if(sParentFolder.equals(sFolderDst)==true)
				{bFilesInSameFolder=true;}
	
			//Show paste dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
			//Generate Filename in case of same directory
			if(bFilesInSameFolder==false)
				{sPastePath = sFolderDst+"/"+m_tApp.m_tClassFile.GetFileName(sSrc);}
			else 
				{sPastePath = sFolderDst+"/"+m_sMsgCopyOf+" "+m_tApp.m_tClassFile.GetFileName(sSrc);}
	
			//Controls
			final CheckBox cRememberDecision = new CheckBox(this);
			cRememberDecision.setText(m_sMsgRememberDecision);
			if(m_bMultipleItems==true)
				{builder.setView(cRememberDecision);}
	
			File tFile = new File(sPastePath);
			// The overwrite question is asked only when the target exists and no OK-to-all was
			// given; under OKTOALL an existing target goes straight to PasteFileFinal without the
			// delete done in the OK handler.
			if(tFile.exists()==true && m_tRememberDecision!=DLG_DECISION.DLG_DECISION_OKTOALL)
				{
				//Set title and message
				builder.setTitle(sPastePath);
				builder.setMessage(m_sMsgQuestOverwrite);
	
				//Fill variables used in anonymous methods with local data
				final String sDest = sPastePath;
	
				builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
					{
					@Override
					public void onClick(DialogInterface dialog, int which) 
						{
						//Remember decision
						if(cRememberDecision.isChecked()==true)
							{m_tRememberDecision = DLG_DECISION.DLG_DECISION_OKTOALL;}
		
						// The existing target is deleted first, and the result of that delete is
						// not checked before the copy or move.
						m_tApp.m_tClassFile.DeleteFile(sDest,false);
						PasteFileFinal(sSrc,sDest,m_tApp.m_tFileOperation);
						}
					});

				builder.setNegativeButton(m_sMsgBtnCancel, new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog,int which) 
						{
						//Remember decision
						if(cRememberDecision.isChecked()==true)
							{m_tRememberDecision = DLG_DECISION.DLG_DECISION_CANCELTOALL;}
						else
							{PasteNextFile();}
						}
					});

				//Fill
				builder.show();
				}
		else
			{PasteFileFinal(sSrc,sPastePath,m_tApp.m_tFileOperation);}
		}
	else
		{m_tApp.ShowAlertMessage(m_sMsgErrorPaste + "!", m_sMsgBtnOK, MainActivity.this);}
		}

	public void PasteFileFinal(String sSrc,String sDest,BaseApplication.FILE_OPERATION tOperation)
		{
		// Any operation other than COPY is carried out as a move. The chain goes on after a
		// success; after a failure the error alert's OK goes on.
		if(tOperation==BaseApplication.FILE_OPERATION.FILE_OPERATION_COPY)
			{
			boolean bResult=m_tApp.m_tClassFile.CopyFile(sSrc, sDest);
			if(bResult==true)
				{
				// The folder is relisted before the next file so each pasted item shows up at
				// once.
				Refresh();
				PasteNextFile();
				}
			else
				{
				//Show error
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(m_sMsgCopy);
				builder.setMessage(m_sMsgErrorCopy + ": "+sSrc);
				// Cancel on either error alert has no listener, which ends the paste chain.
				builder.setNegativeButton(m_sMsgBtnCancel, null);
	
				builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog,int which) 
						{PasteNextFile();}
					});

				builder.show();
				}
			}
		else 
			{
			boolean bResult=m_tApp.m_tClassFile.MoveFile(sSrc, sDest);
			if(bResult==true)
				{
				Refresh();
				PasteNextFile();
				}
			else
				{
				//Show error
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(m_sMsgMove);
				builder.setMessage(m_sMsgErrorMove + ": "+sSrc);
				builder.setNegativeButton(m_sMsgBtnCancel, null);
	
				builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog,int which) 
						{PasteNextFile();}
					});

				builder.show();
				}
			}
		}

	public void SearchFile()
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(m_sMsgSearch);
		builder.setMessage(m_tApp.m_sCurrentFolder);
	
		// Set up the input
		final EditText cInput = new EditText(this);
		builder.setView(cInput);
	
		// Set up the buttons
		builder.setNegativeButton(m_sMsgBtnCancel, null);

		builder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) 
				{
				String query = cInput.getText().toString();
				DoSearch(query);
				}
			});

		builder.show();
		}

	public void DoSearch(String query)
		{
		//variables
		List<String> tEntries;
	
		//Check paramaeter and perform search
		if(query!= null && query.length()>0)
			{
			tEntries = m_tApp.m_tClassFile.SearchDirectoryContent(m_tApp.m_sCurrentFolder,query,true,true);
			if(tEntries.isEmpty()==false)
				{FillListView(tEntries,true);}
			else
				{m_tApp.ShowAlertMessage(m_sMsgErrorSearch + ": "+query , m_sMsgBtnOK, MainActivity.this);}
			}
		}

	public void EditFile(String sEditFileName,boolean bEditByteArray,boolean bEditReadOnly)
		{
		Intent tIntent = new Intent(MainActivity.this, EditActivity.class);
		// EditActivity gets its parameters through m_tApp rather than the intent; m_bEditInitiated
		// is cleared before each launch. On return, StartActivityResultOK only resets the state,
		// with no relisting.
		m_tApp.m_bEditByteArray = bEditByteArray;
		m_tApp.m_bEditReadOnly = bEditReadOnly;
		m_tApp.m_sEditingFileName = sEditFileName;
		m_tApp.m_bEditInitiated = false;
		m_tApp.m_tProgramState = BaseApplication.PROGRAM_STATE.STATE_EDITDIALOG;
		StartActivity.launch(tIntent);
		}

	public void Refresh()
		{
		PopulateListView(m_tApp.m_sCurrentFolder);
		}

	public void PopulateListView(String sFolder) 
		{
		//Variables
		List<String> tEntries;
	
		// Any exception in the steps below is swallowed, and the steps after the failing one are
		// skipped. With the failure in GetDirectoryContent, labels, spinner and list all keep
		// their previous contents.
		try
			{
			//get entries
			tEntries = m_tApp.m_tClassFile.GetDirectoryContent(sFolder);
			CheckForRoot(sFolder);
	
			//set path and details
			m_lblPath.setText(m_sMsgPath + ": " + sFolder);
			// The label takes the form "<Folders>: 3 (10) - <Files>: 5 (20)", with current counts
			// first and total counts in brackets, all taken from ClassFile after
			// GetDirectoryContent.
			m_lblDetails.setText(m_sMsgFolders+": " + String.valueOf(m_tApp.m_tClassFile.GetCurrentDirectories()) + " (" + String.valueOf(m_tApp.m_tClassFile.GetTotalDirectories()) + ") - " + m_sMsgFiles + ": " + String.valueOf(m_tApp.m_tClassFile.GetCurrentFiles()) + " (" + String.valueOf(m_tApp.m_tClassFile.GetTotalFiles()) + ")"); 
		
			//Add current folder to history
			if(m_tApp.m_bFillHistory==true)
				{
				AddHistory(sFolder);
				// Saving the folder at once lets ChangeDisplay reopen it on the next start. This
				// call also sets m_tApp.m_sCurrentFolder, which is how the spinner selection makes
				// its folder current.
				SetCurrentFolder(sFolder);//Update settings immediately
				}
	
			//Update path
			UpdatePathSpinner(sFolder);
	
			//Fill ListView
			FillListView(tEntries,false);
	  	}
		catch(Exception e)
			{}
		} 

	public void UpdatePathSpinner(String sFolder)
		{
		if(sFolder==null || sFolder.length()==0)
			{return;}
	
		List<String> list = new ArrayList<String>();
		// Position 0 is always the folder being listed; onItemSelected ignores position 0, so the
		// selection set below does not trigger another listing.
		list.add(sFolder);
		if(m_tApp.m_bFillHistory==true)
			{
			//Fill history
			String sParent = "";
			File tFile;
			// Starts at history row 1 because AddHistory has just put the current folder at row 0;
			// folders that no longer exist are left out.
			for(int iindex=1;iindex<m_tApp.m_tHistory.GetRows();iindex+=1)
				{
				sParent = m_tApp.m_tHistory.GetValue(BaseApplication.m_ciHistoryColumnFolder,iindex);
				tFile = new File(sParent);
				if(tFile.exists()==true)
					{list.add(sParent);}
				}
			}
		m_spinPath = findViewById(R.id.spinPath);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinPath.setAdapter(adapter);
		m_spinPath.setOnItemSelectedListener(this);
		m_spinPath.setSelection(0);
		adapter.notifyDataSetChanged();
		}

	public void FillListView(List<String>entries,boolean bIsSearch)
		{
		//Check if list is empty
		if(entries==null)
			{entries = new ArrayList<String>();}
	
		//Empty list
		if(m_tApp.m_tAdapter!=null)
			{m_tApp.m_tAdapter.StopThumbnailCache();}
		m_tApp.m_tAdapter = null;
		// The mapping table is emptied and gets one row per entry, with row index equal to list
		// position; the type column starts at -1 and every checked state at false.
		m_tApp.m_tMapping.RedefineTable(BaseApplication.m_ciMapColumns,0);
		String []items = new String[entries.size()];
		for(int iindex=0;iindex<entries.size();iindex+=1)
			{
			String source = entries.get(iindex);
			m_tApp.m_tMapping.AddRows(1);
			items[iindex] = m_tApp.m_tClassFile.GetFileName(source);
			m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnName,iindex,items[iindex]);//Caption
			m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnPath,iindex,source);//Filename
			m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnFolder,iindex,m_tApp.m_tClassFile.GetFileFolder(source));//Folder
			m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnType,iindex,-1);
			m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnChecked,iindex,false);//Not checked
			
			//If parent folder changed to next higher folder
			if(items[iindex].equals("..")==true)
				{
				// In a normal listing the ".." row points to GetPreviousFolder of the current
				// folder. In search results it points to the current folder, so going up from
				// results lists the searched folder again.
				if(bIsSearch==false)
					{
					m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnPath,iindex,m_tApp.m_tClassFile.GetPreviousFolder(m_tApp.m_sCurrentFolder));//File
					m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnFolder,iindex,m_tApp.m_tClassFile.GetPreviousFolder(m_tApp.m_sCurrentFolder));//Folder
					}
				else
					{
					m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnPath,iindex,m_tApp.m_sCurrentFolder);//File
					m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnFolder,iindex,m_tApp.m_sCurrentFolder);//Folder
					}
				}
			}
	
		//Update main list
		m_tApp.m_tAdapter = new ListMainArrayAdapter(MainActivity.this,items);
		// The adapter reaches the shared state and this activity through public fields, so both
		// are set before it is attached to the list.
		m_tApp.m_tAdapter.m_tApp = m_tApp;
		m_tApp.m_tAdapter.m_tActivity = this;
		m_lvwEntries.setAdapter(m_tApp.m_tAdapter);
		m_lvwEntries.setOnItemClickListener(this);
		m_lvwEntries.setLongClickable(true);
		m_lvwEntries.setOnItemLongClickListener(this);
		// Thumbnail loading starts only after the adapter is attached, and only when the
		// LoadThumbnails setting is on.
		if(m_tApp.m_bLoadThumbnails==true)
			{m_tApp.m_tAdapter.StartThumbnailCache();}
		}

	public void ExportFile()
		{
		Intent tIntent = new Intent(MainActivity.this, FileChooserActivity.class);
		m_tApp.m_tProgramState = BaseApplication.PROGRAM_STATE.STATE_EXPORTDIALOG;
		// The chooser is set up for saving through m_tFileChooserSettings, and
		// StartActivityResultOK reads the chosen name back from that same object.
		m_tApp.m_tFileChooserSettings.m_sFolder = m_tApp.m_sCurrentFolder;
		m_tApp.m_tFileChooserSettings.m_sExtension = BaseApplication.m_sCSVExtension;
		m_tApp.m_tFileChooserSettings.m_bIsOpenDialog = false;
		m_tApp.m_tFileChooserSettings.m_sFileName = BaseApplication.m_csDefaultExportName;
		StartActivity.launch(tIntent);
		}

	//Export list data and save it to a CSV file
	private boolean ExportListView(String filename)
		{
		//Variables
		ClassTable tTable = new ClassTable();
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		//Initialize table
		tTable.InitTable(6,0);
		for(int iindex=0;iindex<m_tApp.m_tMapping.GetRows();iindex+=1)
			{
			String sFileName = m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnPath,iindex);
			tTable.AddRows(1);
			tTable.SetValue(0,iindex,m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnName,iindex));
			tTable.SetValue(1,iindex,m_tApp.m_tClassFile.GetFileExtension(sFileName));
			tTable.SetValue(2,iindex,m_tApp.m_tClassFile.GetFileSizeAsString(sFileName));
			tTable.SetValue(3,iindex,m_tApp.m_tClassFile.GetFileDateAsString(sFileName));
			tTable.SetValue(4,iindex,m_tApp.m_tClassFile.GetFileRights(sFileName));
			tTable.SetValue(5,iindex,sFileName);
			}
	
		//Save file at specified location
		boolean bresult;
		bresult = tTable.SaveToCSVFile(filename);
		if(bresult==false)
			{
			// A failed save shows the error with the file name; the result callback does not use
			// the return value.
			m_tApp.ShowAlertMessage(m_sMsgErrorSave + ": "+filename , m_sMsgBtnOK, MainActivity.this);
			return false;
			}
		return true;
		}

	private void LoadHistory()
		{
		// The history file sits in the app's files folder under the name in m_csHistoryFile.
		boolean bResult = m_tApp.m_tHistory.LoadFromFile(getApplicationContext().getFilesDir()  + BaseApplication.m_csHistoryFile);
		//If history not valid, initialize
		if(bResult==false)
			{
			// When loading fails, the table is redefined with m_ciMaxHistory rows in the history
			// column layout.
			m_tApp.m_tHistory.RedefineTable(BaseApplication.m_ciHistoryColumns,BaseApplication.m_ciMaxHistory);
			AddHistory("");
			}
		}

	private void ClearHistory()
		{
		// After the file is deleted, LoadHistory fails to load it and rebuilds the history table.
		m_tApp.m_tClassFile.DeleteFile(getApplicationContext().getFilesDir()  + BaseApplication.m_csHistoryFile,false);
	
		//Load history again
		LoadHistory();
		}

	/**
	 * Moves a folder to the front of the history: an existing entry is removed and an empty row
	 * inserted at the top, then the first empty row is removed and the folder inserted at row 0.
	 * With [A, B, C, empty] and B added, the first loop gives [empty, A, C, empty] and the second
	 * gives [B, A, C, empty]. With no empty row the last row is dropped; the table is saved after
	 * every call.
	 */
	private void AddHistory(String sFolder)
		{
		if(sFolder==null || sFolder.length()==0)
			{return;}
	
		int iindex;
		boolean bfound=false;
		for(iindex=0;iindex<BaseApplication.m_ciMaxHistory;iindex+=1)
			{
			//Check if contained and remove entry, leaving an empty row on top
			if(m_tApp.m_tHistory.GetValue(BaseApplication.m_ciHistoryColumnFolder,iindex)!=null && m_tApp.m_tHistory.GetValue(BaseApplication.m_ciHistoryColumnFolder,iindex).length()!=0 && m_tApp.m_tHistory.GetValue(BaseApplication.m_ciHistoryColumnFolder,iindex).equals(sFolder)==true)
				{
				m_tApp.m_tHistory.DeleteRow(iindex);
				m_tApp.m_tHistory.InsertRow(0);
				break;
				}
			}
	
		//Find line with empty entry and put folder on top
		for(iindex=0;iindex<BaseApplication.m_ciMaxHistory;iindex+=1)
			{
			//Check if still empty
			if(m_tApp.m_tHistory.GetValue(BaseApplication.m_ciHistoryColumnFolder,iindex)==null || m_tApp.m_tHistory.GetValue(BaseApplication.m_ciHistoryColumnFolder,iindex).length()==0)
				{
				m_tApp.m_tHistory.DeleteRow(iindex);
				m_tApp.m_tHistory.InsertRow(0);
				m_tApp.m_tHistory.SetValue(BaseApplication.m_ciHistoryColumnFolder,0,sFolder);
				bfound=true;
				break;
				}
			}
	
		//No empty location found, remove last and add as first
		if(bfound==false)
			{
			m_tApp.m_tHistory.DeleteRow(m_tApp.m_tHistory.GetRows()-1);
			m_tApp.m_tHistory.InsertRow(0);
			m_tApp.m_tHistory.SetValue(BaseApplication.m_ciHistoryColumnFolder,0,sFolder);
			}
	
		//Save Table
		m_tApp.m_tHistory.SaveToFile(getApplicationContext().getFilesDir()  + BaseApplication.m_csHistoryFile);
		}

	public void InitSourceFiles()
		{
		// Leaves one row with an empty path, so row 0 always exists before SetSourceFiles fills
		// it.
		m_tApp.m_tSourceFiles.RedefineTable(BaseApplication.m_ciSourceFilesColumns,1);
		m_tApp.m_tSourceFiles.SetValue(BaseApplication.m_ciSourceFilesColumnFile, 0, "");
		}

	public void SetSourceFiles(String sFile)
		{
		InitSourceFiles();
	
		//Set main file
		m_tApp.m_tSourceFiles.SetValue(BaseApplication.m_ciSourceFilesColumnFile, 0, sFile);
	
		//Check for multi select
		if(m_tApp.m_bMultiSelect==true)
			{
			String source;
			String sBaseFolder;
			for(int iindex=0; iindex<m_tApp.m_tMapping.GetRows(); iindex+=1)
				{
				source = m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnPath,iindex);
				sBaseFolder = m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnName,iindex);
				// Checked rows are added after the pressed file, except "." and "..", rows with an
				// empty name, and the pressed file itself. Pressing a.txt with b and c checked
				// gives [a.txt, b, c]; pressing b with b and c checked gives [b, c].
				if(sBaseFolder!= null && sBaseFolder.length()!=0 && sBaseFolder.equals("..")==false && sBaseFolder.equals(".")==false && source.equals(sFile)==false && m_tApp.m_tMapping.GetValueAsBoolean(BaseApplication.m_ciMapColumnChecked,iindex)==true)
					{
					m_tApp.m_tSourceFiles.AddRows(1);
					m_tApp.m_tSourceFiles.SetValue(BaseApplication.m_ciSourceFilesColumnFile, m_tApp.m_tSourceFiles.GetRows()-1, source);
					}
				}
			}
		}

	public String GetFirstSourceFile()
		{return m_tApp.m_tSourceFiles.GetValue(BaseApplication.m_ciSourceFilesColumnFile, 0);}

	private void CheckForRoot(String sPath) 
		{
		if(m_menSearch!=null)
			{
			boolean bNotRoot = false;
			// Search is hidden at "/" and for a null path, and shown for any other path.
			if(sPath!=null && sPath.equals("/")==false)  
				{bNotRoot=true;}  	  	
			m_menSearch.setVisible(bNotRoot);  	
			}
		}

	private void ChangeDisplay()
		{
		//Reload setting based on language
		Context tContext = getApplicationContext();
		// The settings file is read again on every call, so changes saved by the options screen
		// take effect when it returns OK.
		m_tApp.m_tSettings.LoadFromFile(tContext.getFilesDir() + BaseApplication.m_csSettingsFile);
	
		//Set current language based on settings
		String sAbbreviation = m_tApp.m_tSettings.GetParameter("Language","EN");
		m_tApp.m_tLanguage.SetLanguageByAbbreviation(sAbbreviation);
	
		//Initialize Languages
		m_sMsgPath = m_tApp.m_tLanguage.GetResourceString("msgPath");
		m_sMsgFiles = m_tApp.m_tLanguage.GetResourceString("msgFiles");
		m_sMsgFolders = m_tApp.m_tLanguage.GetResourceString("msgFolders");
		m_sMsgNewFile = m_tApp.m_tLanguage.GetResourceString("msgNewFile");
		m_sMsgEnterFileName = m_tApp.m_tLanguage.GetResourceString("msgEnterFileName");
		m_sMsgNewFolder = m_tApp.m_tLanguage.GetResourceString("msgNewFolder");
		m_sMsgEnterFolderName = m_tApp.m_tLanguage.GetResourceString("msgEnterFolderName");
		m_sMsgName = m_tApp.m_tLanguage.GetResourceString("msgName");
		m_sMsgType = m_tApp.m_tLanguage.GetResourceString("msgType");
		m_sMsgFolder = m_tApp.m_tLanguage.GetResourceString("msgFolder");
		m_sMsgSize = m_tApp.m_tLanguage.GetResourceString("msgSize");
		m_sMsgDate = m_tApp.m_tLanguage.GetResourceString("msgDate");
		m_sMsgRights = m_tApp.m_tLanguage.GetResourceString("msgRights");
		m_sMsgMimeType = m_tApp.m_tLanguage.GetResourceString("msgMimeType");
		m_sMsgTotalSpace = m_tApp.m_tLanguage.GetResourceString("msgTotalSpace");
		m_sMsgFreeSpace = m_tApp.m_tLanguage.GetResourceString("msgFreeSpace");
		m_sMsgOpenFolder = m_tApp.m_tLanguage.GetResourceString("msgOpenFolder");
		m_sMsgDelete = m_tApp.m_tLanguage.GetResourceString("msgDelete");
		m_sMsgQuestDelete = m_tApp.m_tLanguage.GetResourceString("msgQuestDelete");
		m_sMsgErrorDelete = m_tApp.m_tLanguage.GetResourceString("msgErrorDelete");
		m_sMsgRename = m_tApp.m_tLanguage.GetResourceString("msgRename");
		m_sMsgQuestRename = m_tApp.m_tLanguage.GetResourceString("msgQuestRename");
		m_sMsgErrorRename = m_tApp.m_tLanguage.GetResourceString("msgErrorRename");
		m_sMsgShred = m_tApp.m_tLanguage.GetResourceString("msgShred");
		m_sMsgQuestShred = m_tApp.m_tLanguage.GetResourceString("msgQuestShred");
		m_sMsgErrorShred = m_tApp.m_tLanguage.GetResourceString("msgErrorShred");
		m_sMsgCopy = m_tApp.m_tLanguage.GetResourceString("msgCopy");
		m_sMsgCopyOf = m_tApp.m_tLanguage.GetResourceString("msgCopyOf");
		m_sMsgQuestOverwrite = m_tApp.m_tLanguage.GetResourceString("msgQuestOverwrite");
		m_sMsgErrorCopy = m_tApp.m_tLanguage.GetResourceString("msgErrorCopy");
		m_sMsgMove = m_tApp.m_tLanguage.GetResourceString("msgMove");
		m_sMsgErrorMove = m_tApp.m_tLanguage.GetResourceString("msgErrorMove");
		m_sMsgEdit = m_tApp.m_tLanguage.GetResourceString("msgEdit");
		m_sMsgByteView = m_tApp.m_tLanguage.GetResourceString("msgByteView");
		m_sMsgProperties = m_tApp.m_tLanguage.GetResourceString("msgProperties");
		m_sMsgErrorPaste = m_tApp.m_tLanguage.GetResourceString("msgErrorPaste");
		m_sMsgErrorNoFileHandler = m_tApp.m_tLanguage.GetResourceString("msgErrorNoFileHandler");
		m_sMsgErrorCreateFile = m_tApp.m_tLanguage.GetResourceString("msgErrorCreateFile");
		m_sMsgErrorCreateFolder = m_tApp.m_tLanguage.GetResourceString("msgErrorCreateFolder");
		m_sMsgRememberDecision = m_tApp.m_tLanguage.GetResourceString("msgRememberDecision");
		m_sMsgSearch = m_tApp.m_tLanguage.GetResourceString("msgSearch");
		m_sMsgErrorSearch = m_tApp.m_tLanguage.GetResourceString("msgErrorSearch");
		m_sMsgErrorSave = m_tApp.m_tLanguage.GetResourceString("msgErrorSave");
		m_sMsgBtnOK = m_tApp.m_tLanguage.GetResourceString("msgBtnOK");
		m_sMsgBtnCancel = m_tApp.m_tLanguage.GetResourceString("msgBtnCancel");
	
		//Initialize menu if exist
		if(m_menOptions!=null)
			{
			m_menInternalStorage.setTitle(m_tApp.m_tLanguage.GetResourceString("menInternalStorage"));
			m_menExternalStorage.setTitle(m_tApp.m_tLanguage.GetResourceString("menExternalStorage"));
			m_menNewFile.setTitle(m_tApp.m_tLanguage.GetResourceString("menNewFile"));
			m_menNewFolder.setTitle(m_tApp.m_tLanguage.GetResourceString("menNewFolder"));
			m_menPaste.setTitle(m_tApp.m_tLanguage.GetResourceString("menPaste"));
			m_menSearch.setTitle(m_tApp.m_tLanguage.GetResourceString("menSearch"));
			m_menRefresh.setTitle(m_tApp.m_tLanguage.GetResourceString("menRefresh"));
			m_menExport.setTitle(m_tApp.m_tLanguage.GetResourceString("menExport"));
			m_menOptions.setTitle(m_tApp.m_tLanguage.GetResourceString("menOptions"));
			m_menInfo.setTitle(m_tApp.m_tLanguage.GetResourceString("menInfo"));
			m_menExit.setTitle(m_tApp.m_tLanguage.GetResourceString("menExit"));
			}
	
		//Save loaded settings
		m_tApp.m_tClassFile.SetDirectoriesOnTop(m_tApp.m_tSettings.GetParameterAsBoolean("DirectoriesOnTop",true));
		m_tApp.m_tClassFile.SetSortAscending(m_tApp.m_tSettings.GetParameterAsBoolean("SortAscending",true));
		m_tApp.m_tClassFile.SetFileExtensions(m_tApp.m_tSettings.GetParameter("FileExtensions","*.jpg;*.jpe;*.jpeg"));
		m_tApp.m_tClassFile.SetCheckFileExtensions(m_tApp.m_tSettings.GetParameterAsBoolean("CheckFileExtensions",false));
		m_tApp.m_tClassFile.SetShowHiddenFiles(m_tApp.m_tSettings.GetParameterAsBoolean("ShowHiddenFiles",false));
		m_tApp.m_bLoadThumbnails = m_tApp.m_tSettings.GetParameterAsBoolean("LoadThumbnails",true);
		m_tApp.m_bEditMode = m_tApp.m_tSettings.GetParameterAsBoolean("EditMode",true);
		m_tApp.m_bShowButtons = m_tApp.m_tSettings.GetParameterAsBoolean("ShowButtons",true);
		m_tApp.m_bFillHistory = m_tApp.m_tSettings.GetParameterAsBoolean("FolderHistory",true);
		m_tApp.m_sCharset = m_tApp.m_tSettings.GetParameter("Charset",BaseApplication.m_csDefCharset);
		m_tApp.m_bShowDetails = m_tApp.m_tSettings.GetParameterAsBoolean("ShowDetails",false);
		m_tApp.m_bMultiSelect = m_tApp.m_tSettings.GetParameterAsBoolean("MultiSelect",false);
		// Select-all is always hidden here, and the multi-select box is shown only when the
		// MultiSelect setting is on.
		m_chkMultiSelectAll.setVisibility(View.GONE);
		if(m_tApp.m_bMultiSelect==false)
			{m_chkMultiSelect.setVisibility(View.GONE);}
		else
			{m_chkMultiSelect.setVisibility(View.VISIBLE);}
		m_tApp.m_iClickOperation = m_tApp.m_tSettings.GetParameterAsInteger("OnClick",BaseApplication.m_ciClickOperation_ExecuteIntent);
		m_tApp.m_bEditLimitOn = m_tApp.m_tSettings.GetParameterAsBoolean("UseEditLimit",true);
		m_tApp.m_iEditLimit = m_tApp.m_tSettings.GetParameterAsInteger("EditLimit",BaseApplication.m_ciDefEditLimit);
		m_tApp.m_iEditLimitBinary = m_tApp.m_tSettings.GetParameterAsInteger("EditLimitBinary",BaseApplication.m_ciDefEditLimitBinary);
		m_tApp.m_iLineWidth = m_tApp.m_tSettings.GetParameterAsInteger("LineWidth",BaseApplication.m_ciDefLineWidth);
		m_tApp.m_iShredIterations = m_tApp.m_tSettings.GetParameterAsInteger("ShredIterations",ClassFile.m_ciDefShredIterations);
		m_tApp.m_tClassFile.SetShredIterations(m_tApp.m_iShredIterations);
	
		//Initialize general history data and clear if history is disabled.
		LoadHistory();
		// With history off, the history is cleared and the spinner hidden, and the current folder
		// is left as it was.
		if(m_tApp.m_bFillHistory==false)
			{
			ClearHistory();
			m_spinPath.setVisibility(View.GONE);
			}
		else
			{
			// With history on, the saved CurrentFolder replaces the current one; when that folder
			// no longer exists, the external storage root is used.
			m_tApp.m_sCurrentFolder = m_tApp.m_tSettings.GetParameter("CurrentFolder","");
			File tFile = new File(m_tApp.m_sCurrentFolder);
			m_spinPath.setVisibility(View.VISIBLE);
			if(tFile.exists()==false)
				{m_tApp.m_sCurrentFolder = Environment.getExternalStorageDirectory().getAbsolutePath();}
			}
	
		//Hide or show menu items
		if(m_menOptions!=null)
			{
			// New file, new folder and paste are shown only in edit mode.
			m_menNewFile.setVisible(m_tApp.m_bEditMode);
			m_menNewFolder.setVisible(m_tApp.m_bEditMode);
			m_menPaste.setVisible(m_tApp.m_bEditMode);
			CheckForRoot(m_tApp.m_sCurrentFolder);
			}
		}

	private boolean SetCurrentFolder(String sNewFolder)
		{
		//Inititate current user settings
		Context tContext = getApplicationContext();
		// A null or empty folder saves nothing and returns false. A folder that no longer exists
		// is stored as an empty string, which also empties m_sCurrentFolder; the return value is
		// the result of saving the settings file.
		if(sNewFolder!=null && sNewFolder.length()>0)
			{
			File tFile = new File(sNewFolder);
			if(tFile.exists()==false)
				{sNewFolder="";}
	  	m_tApp.m_sCurrentFolder=sNewFolder;
			m_tApp.m_tSettings.SetParameter("CurrentFolder", sNewFolder);
			return m_tApp.m_tSettings.SaveToFile(tContext.getFilesDir()  + BaseApplication.m_csSettingsFile);
			}
		return false;
		}

	/**
	 * Required by the spinner listener interface; clearing the selection needs no action.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> tParent) 
		{
		}
	}
