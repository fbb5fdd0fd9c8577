/*
 * Shows an image file whose path is read from the application object and lets the user rotate,
 * mirror, flip, crop, resize and save it under another name. All edits go through one ClassPicture
 * instance that holds the working bitmap. After each edit the ImageView gets the new bitmap, the
 * title shows the current pixel size, and, when the size can change, ScaleImage recomputes the
 * layout. UpdateDisplay must run before LoadImage so that a load error alert already has its text.
 * Saving opens the file chooser activity, and the shared settings object on the application
 * carries the folder and file name both ways.
 */
package com.talnero.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class PreviewImageActivity extends AppCompatActivity implements View.OnClickListener {
    private HorizontalScrollView m_hscMain;
    private ImageView m_imgMain;

    private BaseApplication m_tApp;
    /**
     * Working image; every menu edit changes it in place, and Reload replaces its content from the
     * file.
     */
    private ClassPicture m_tPicture = new ClassPicture();

    /**
     * Path of the last load attempt, used by Reload, by the title and as the default name offered
     * in Save as.
     */
    private String m_sFileName;
    /**
     * Display mode last applied by ScaleImage: true shows the bitmap unscaled and centred, false
     * fits it to the screen; edits that change the dimensions reapply it.
     */
    private boolean m_bOriginSize;
    /**
     * Re-entry guard shared by both size-dialog watchers, so a width edit that writes the height
     * field does not make the height watcher write the width back, and the reverse.
     */
    private boolean m_bTextUpdate = false;

    /**
     * Screen size in pixels, refreshed on each LoadImage and used by ScaleImage to fit the image.
     */
    private int m_iScreenWidth = 0;
    private int m_iScreenHeight = 0;

    // Menu
    private MenuItem m_menReload;
    private MenuItem m_menRotateLeft;
    private MenuItem m_menRotateRight;
    private MenuItem m_menMirror;
    private MenuItem m_menFlip;
    private MenuItem m_menCrop;
    private MenuItem m_menChangeSize;
    private MenuItem m_menOriginSize;
    private MenuItem m_menSaveAs;

    // Text
    private String m_sMsgCrop;
    private String m_sMsgCropLeft;
    private String m_sMsgCropRight;
    private String m_sMsgCropTop;
    private String m_sMsgCropBottom;
    private String m_sMsgSize;
    private String m_sMsgSizeWidth;
    private String m_sMsgSizeHeight;
    private String m_sMsgSizeAspectRatio;
    private String m_sMsgErrorLoadFile;
    private String m_sMsgErrorSaveFile;
    private String m_sMsgBtnOK;
    private String m_sMsgBtnCancel;

    // Constant
    private static final String m_csCropDefault = "-20";

    /** Create activity */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image);

        // View
        m_hscMain = findViewById(R.id.pvi_hscMain);
        m_imgMain = findViewById(R.id.pvi_imgMain);

        // Current application
        m_tApp = (BaseApplication)getApplication();

        // Messages are needed if loading fails
        UpdateDisplay();

        // Load image
        LoadImage(m_tApp.m_sPreviewFileName);

        // If the options menu does not exist yet, the null check in UpdateDisplay skips the menu
        // titles, and onCreateOptionsMenu calls it again once the items are found.
        UpdateDisplay();
    }

    /** Create menu */
    @Override
    public boolean onCreateOptionsMenu(Menu pmenMenu) {
        // Menu
        getMenuInflater().inflate(R.menu.preview_image, pmenMenu);

        m_menReload = pmenMenu.findItem(R.id.pvi_menReload);
        m_menRotateLeft = pmenMenu.findItem(R.id.pvi_menRotateLeft);
        m_menRotateRight = pmenMenu.findItem(R.id.pvi_menRotateRight);
        m_menMirror = pmenMenu.findItem(R.id.pvi_menMirror);
        m_menFlip = pmenMenu.findItem(R.id.pvi_menFlip);
        m_menCrop = pmenMenu.findItem(R.id.pvi_menCrop);
        m_menChangeSize = pmenMenu.findItem(R.id.pvi_menChangeSize);
        m_menOriginSize = pmenMenu.findItem(R.id.pvi_menOriginSize);
        m_menSaveAs = pmenMenu.findItem(R.id.pvi_menSaveAs);

        // Now that the item fields are set, this replaces the menu titles with the language
        // strings.
        UpdateDisplay();

        return true;
    }

    /** Select menu item */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int iId = item.getItemId();
        switch (iId) {
            // Re-reading the file drops every edit, and LoadImage always returns to fitted mode.
            case R.id.pvi_menReload : {
                // Restore original image
                LoadImage(m_sFileName);
                break;
            }
            // A quarter turn swaps width and height, so the layout is recomputed in the current
            // display mode.
            case R.id.pvi_menRotateLeft : {
                // Rotate image Left 90 degree
                m_tPicture.RotateByAngle(-90.0f);
                m_imgMain.setImageBitmap(m_tPicture.GetBitmap());
                UpdateTitle();
                ScaleImage(m_bOriginSize);
                break;
            }
            case R.id.pvi_menRotateRight : {
                // Rotate image Right 90 degree
                m_tPicture.RotateByAngle(90.0f);
                m_imgMain.setImageBitmap(m_tPicture.GetBitmap());
                UpdateTitle();
                ScaleImage(m_bOriginSize);
                break;
            }
            // Mirror and flip keep the dimensions, so the existing layout still fits and
            // ScaleImage is skipped.
            case R.id.pvi_menMirror : {
                // Mirror image
                m_tPicture.FlipX();
                m_imgMain.setImageBitmap(m_tPicture.GetBitmap());
                UpdateTitle();
                break;
            }
            case R.id.pvi_menFlip : {
                // Flip image
                m_tPicture.FlipY();
                m_imgMain.setImageBitmap(m_tPicture.GetBitmap());
                UpdateTitle();
                break;
            }
            case R.id.pvi_menCrop : {
                // Crop image
                CropImage();
                break;
            }
            case R.id.pvi_menChangeSize : {
                // Resize image
                SizeImage();
                break;
            }
            // ScaleImage sets adjustViewBounds to true only in fitted mode, so passing its current
            // value asks for original size after a fitted layout and for the fitted layout after
            // original size.
            case R.id.pvi_menOriginSize : {
                // Toggle display size: bounds are adjusted only in fitted mode
                ScaleImage(m_imgMain.getAdjustViewBounds());
                break;
            }
            case R.id.pvi_menSaveAs : {
                // Save as
                SaveImage();
                break;
            }
            default :
                break;
        }

        return true;
    }

    /** Load image */
    public boolean LoadImage(String psFileName) {
        try {
            // Screen metrics
            ClassMetrics tMetrics = new ClassMetrics();
            // Read on every load, so a later Reload picks up a changed screen size.
            m_iScreenWidth = tMetrics.GetScreenWidthReal(this);
            m_iScreenHeight = tMetrics.GetScreenHeightReal(this);

            // Kept even when the load fails, so the title and Save as always have a name
            m_sFileName = psFileName;
            // Show image; a file that does not load goes to the load error below
            if (!m_tPicture.LoadFromFile(psFileName)) {
                throw new Exception(psFileName);
            }
            // Applied before the first display, so the size shown in the title and the fit
            // computed below come from the bitmap after this call.
            m_tPicture.RotateByExif();
            m_imgMain.setImageBitmap(m_tPicture.GetBitmap());
            // Every load starts in fitted mode, whatever mode was active before.
            ScaleImage(false);
            UpdateTitle();
            return true;
        }
        catch (Exception tEx) {
            // Both a failed LoadFromFile and any other exception end here; the callers in this
            // activity ignore the false result.
            m_tApp.ShowAlertMessage(m_sMsgErrorLoadFile + ": " + psFileName, m_sMsgBtnOK, this);
            return false;
        }
    }

    /** Crop image */
    public void CropImage() {
        // Create dialog
        AlertDialog.Builder tBuilder = new AlertDialog.Builder(this);
        // The title shows the current size so the user can judge the edge values.
        tBuilder.setTitle(m_sMsgCrop + ": [" + m_tPicture.GetWidth() + "x" + m_tPicture.GetHeight() + "]");

        // View layout
        RelativeLayout layDialog = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_preview_image_crop, null);

        // Controls
        TextView lblLeft = layDialog.findViewById(R.id.pvi_lblCropLeft);
        lblLeft.setText(m_sMsgCropLeft);
        final EditText edtLeft = layDialog.findViewById(R.id.pvi_edtCropLeft);
        TextView lblTop = layDialog.findViewById(R.id.pvi_lblCropTop);
        lblTop.setText(m_sMsgCropTop);
        final EditText edtTop = layDialog.findViewById(R.id.pvi_edtCropTop);
        TextView lblRight = layDialog.findViewById(R.id.pvi_lblCropRight);
        lblRight.setText(m_sMsgCropRight);
        final EditText edtRight = layDialog.findViewById(R.id.pvi_edtCropRight);
        TextView lblBottom = layDialog.findViewById(R.id.pvi_lblCropBottom);
        lblBottom.setText(m_sMsgCropBottom);
        final EditText edtBottom = layDialog.findViewById(R.id.pvi_edtCropBottom);
        // Each field starts at -20; the four numbers are passed to CropImageExecute as typed.
        edtLeft.setText(m_csCropDefault);
        edtTop.setText(m_csCropDefault);
        edtRight.setText(m_csCropDefault);
        edtBottom.setText(m_csCropDefault);

        // Event handler
        tBuilder.setNegativeButton(m_sMsgBtnCancel, null);
        tBuilder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // GetIntValue turns an empty or non-numeric field into 0.
                CropImageExecute(GetIntValue(edtLeft.getText().toString()),
                        GetIntValue(edtTop.getText().toString()),
                        GetIntValue(edtRight.getText().toString()),
                        GetIntValue(edtBottom.getText().toString()));
            }
        });

        // Show dialog box
        tBuilder.setView(layDialog);
        tBuilder.show();
    }

    /** Crop image */
    public void CropImageExecute(int piLeft, int piTop, int piRight, int piBottom) {
        // Crop
        int iWidth = m_tPicture.GetWidth();
        int iHeight = m_tPicture.GetHeight();
        // The last two arguments are the current size plus the left+right and top+bottom values.
        // With the defaults on an 800x600 image, Crop receives (-20, -20, 760, 560).
        m_tPicture.Crop(piLeft, piTop, iWidth + piLeft + piRight, iHeight + piTop + piBottom);

        // Update image
        m_imgMain.setImageBitmap(m_tPicture.GetBitmap());
        // Cropping changes the dimensions, so the current display mode is reapplied.
        ScaleImage(m_bOriginSize);

        // Update status
        UpdateTitle();
    }

    /** Resize image */
    public void SizeImage() {
        // Create dialog
        AlertDialog.Builder tBuilder = new AlertDialog.Builder(this);
        // Captured as finals for the watchers, so the ratio stays the one the image had when the
        // dialog opened, whatever the user types.
        final int iOldWidth = m_tPicture.GetWidth();
        final int iOldHeight = m_tPicture.GetHeight();
        tBuilder.setTitle(m_sMsgSize + ": [" + iOldWidth + "x" + iOldHeight + "]");

        // View layout
        RelativeLayout layDialog = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_preview_image_size, null);

        // Controls
        TextView lblWidth = layDialog.findViewById(R.id.pvi_lblSizeWidth);
        lblWidth.setText(m_sMsgSizeWidth);
        final EditText edtWidth = layDialog.findViewById(R.id.pvi_edtSizeWidth);
        TextView lblHeight = layDialog.findViewById(R.id.pvi_lblSizeHeight);
        lblHeight.setText(m_sMsgSizeHeight);
        final EditText edtHeight = layDialog.findViewById(R.id.pvi_edtSizeHeight);
        final CheckBox chkAspectRatio = layDialog.findViewById(R.id.pvi_chkSizeAspectRatio);
        chkAspectRatio.setText(m_sMsgSizeAspectRatio);

        // Filled before the watcher is attached, and the checkbox is still unchecked, so this
        // initial text does not trigger a recalculation.
        edtWidth.setText(String.valueOf(iOldWidth));
        edtWidth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With the ratio box checked, typing a width sets the height. For an 800x600
                // image, width 400 gives (int)(400*0.75) = 300, and width 401 gives 300.75,
                // truncated to 300.
                if ((chkAspectRatio.isChecked()) && (!m_bTextUpdate)) {
                    m_bTextUpdate = true;
                    int iWidth = GetIntValue(edtWidth.getText().toString());
                    // Zero, empty or non-numeric input leaves the other field untouched.
                    if (iWidth > 0) {
                        int iHeight = (int) (iWidth * ((float) iOldHeight / (float) iOldWidth));
                        edtHeight.setText(String.valueOf(iHeight));
                    }
                    m_bTextUpdate = false;
                }
            }
        });

        edtHeight.setText(String.valueOf(iOldHeight));
        edtHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirror of the width watcher: for 800x600, height 300 gives (int)(300*1.3333) =
                // 400.
                if ((chkAspectRatio.isChecked()) && (!m_bTextUpdate)) {
                    m_bTextUpdate = true;
                    int iHeight = GetIntValue(edtHeight.getText().toString());
                    if (iHeight > 0) {
                        int iWidth = (int) (iHeight * ((float) iOldWidth / (float) iOldHeight));
                        edtWidth.setText(String.valueOf(iWidth));
                    }
                    m_bTextUpdate = false;
                }
            }
        });

        // Checked only after both fields are filled, so the watchers react only to the user's
        // edits. Keeping the ratio is the default.
        chkAspectRatio.setChecked(true);

        // Event handler
        tBuilder.setNegativeButton(m_sMsgBtnCancel, null);
        tBuilder.setPositiveButton(m_sMsgBtnOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkbox state is passed on as well as the two numbers, so the ratio flag
                // reaches Resize even if the user unchecked the box after typing.
                SizeImageExecute(GetIntValue(edtWidth.getText().toString()),
                        GetIntValue(edtHeight.getText().toString()),
                        chkAspectRatio.isChecked());
            }
        });

        // Show dialog box
        tBuilder.setView(layDialog);
        tBuilder.show();
    }

    /** Resize image */
    public void SizeImageExecute(int piWidth, int piHeight, boolean pbRatioAspect) {
        m_tPicture.Resize(piWidth, piHeight, false, pbRatioAspect);

        // Update image
        m_imgMain.setImageBitmap(m_tPicture.GetBitmap());
        // The new dimensions need the current display mode reapplied.
        ScaleImage(m_bOriginSize);

        // Update status
        UpdateTitle();
    }

    /** Change image size */
    public void ScaleImage(boolean pbOriginSize) {
        int iWidth, iHeight;
        // Original-size mode: the bitmap is centred at its own pixel size, and the view wraps it.
        if (pbOriginSize) {
            // Automatically
            m_imgMain.setAdjustViewBounds(false);
            m_imgMain.setScaleType(ImageView.ScaleType.CENTER);
            m_imgMain.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            m_imgMain.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        else {
            // Aspect ratio
            if (m_tPicture.GetHeight() > m_tPicture.GetWidth()) {
                iHeight = m_iScreenHeight;
                iWidth = (int) ((float) iHeight * (float) m_tPicture.GetWidth() / (float) m_tPicture.GetHeight());
                if (iWidth > m_iScreenWidth) {
                    iWidth = m_iScreenWidth;
                    iHeight = (int) ((float) iWidth * (float) m_tPicture.GetHeight() / (float) m_tPicture.GetWidth());
                }
            }
            else {
                // Landscape and square images fit the width first. A 4000x3000 image on a
                // 1080x2340 screen gives 1080x810, whose height fits and is kept.
                iWidth = m_iScreenWidth;
                iHeight = (int) ((float) iWidth * (float) m_tPicture.GetHeight() / (float) m_tPicture.GetWidth());
                if (iHeight > m_iScreenHeight) {
                    iHeight = m_iScreenHeight;
                    iWidth = (int) ((float) iHeight * (float) m_tPicture.GetWidth() / (float) m_tPicture.GetHeight());
                }
            }

            // Resize
            m_imgMain.setAdjustViewBounds(true);
            // FIT_XY stretches the bitmap to the exact box; the box has the image's ratio, so the
            // only distortion comes from integer truncation.
            m_imgMain.setScaleType(ImageView.ScaleType.FIT_XY);
            m_imgMain.getLayoutParams().width = iWidth;
            m_imgMain.getLayoutParams().height = iHeight;
            // Changing layout params directly does not trigger a new layout pass, so one is
            // requested here.
            m_imgMain.requestLayout();
        }

        // Recorded so later edits and the Reload path reapply the same mode.
        m_bOriginSize = pbOriginSize;
    }

    /** Get integer value */
    private int GetIntValue(String psValue) {
        try {
            // Integer.valueOf throws for empty text, non-digits or values outside the int range,
            // and all of these become 0. "-20" parses to -20.
            return Integer.valueOf(psValue);
        } catch (Exception tEx) {
            return 0;
        }
    }

    /** Save image */
    public void SaveImage() {
        // Select file
        Intent tIntent = new Intent(this, FileChooserActivity.class);
        // The chooser is configured through the shared settings object: it starts in the current
        // folder, with no extension filter, in save mode, and with the current path as the
        // proposed name.
        m_tApp.m_tFileChooserSettings.m_sFolder = m_tApp.m_sCurrentFolder;
        m_tApp.m_tFileChooserSettings.m_sExtension = "";
        m_tApp.m_tFileChooserSettings.m_bIsOpenDialog = false;
        m_tApp.m_tFileChooserSettings.m_sFileName = m_sFileName;
        // The result arrives in the launcher's callback below, which is registered as a field
        // initializer so that it exists before the activity starts.
        StartActivity.launch(tIntent);
    }

    /** Activity result */
    protected ActivityResultLauncher<Intent> StartActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Save data
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only an OK result saves. The chosen name is read back from the shared
                    // settings object, not from the result intent.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        SaveImageExecute(m_tApp.m_tFileChooserSettings.m_sFileName);
                    }
                    else {
                        // Cancel
                    }
                }
            }
    );

    /** Save image */
    private boolean SaveImageExecute(String psFileName) {
        // Writes the edited bitmap. A failure shows an alert with the target path, and the
        // callback ignores the returned value.
        if (!m_tPicture.SaveToFile(psFileName)) {
            m_tApp.ShowAlertMessage(m_sMsgErrorSaveFile + ": " + psFileName, m_sMsgBtnOK, this);
            return false;
        }

        return true;
    }

    /** On click */
    @Override
    public void onClick(View v) {
    }

    /** Update title */
    private void UpdateTitle() {
        // Combines GetFileName of the current path with the bitmap size, giving for example "name
        // [800x600]"; it runs after every edit so the size stays current.
        setTitle(m_tApp.m_tClassFile.GetFileName(m_sFileName) + " [" + m_tPicture.GetWidth() + "x" + m_tPicture.GetHeight() + "]");
    }

    /** Update */
    private void UpdateDisplay() {
        // Load message
        m_sMsgCrop = m_tApp.m_tLanguage.GetResourceString("pvi_menCrop");
        m_sMsgCropLeft = m_tApp.m_tLanguage.GetResourceString("pvi_lblCropLeft");
        m_sMsgCropRight = m_tApp.m_tLanguage.GetResourceString("pvi_lblCropRight");
        m_sMsgCropTop = m_tApp.m_tLanguage.GetResourceString("pvi_lblCropTop");
        m_sMsgCropBottom = m_tApp.m_tLanguage.GetResourceString("pvi_lblCropBottom");
        m_sMsgSize = m_tApp.m_tLanguage.GetResourceString("pvi_menChangeSize");
        m_sMsgSizeWidth = m_tApp.m_tLanguage.GetResourceString("pvi_lblSizeWidth");
        m_sMsgSizeHeight = m_tApp.m_tLanguage.GetResourceString("pvi_lblSizeHeight");
        m_sMsgSizeAspectRatio = m_tApp.m_tLanguage.GetResourceString("pvi_chkSizeAspectRatio");
        m_sMsgErrorLoadFile = m_tApp.m_tLanguage.GetResourceString("pvi_msgErrorLoadFile");
        m_sMsgErrorSaveFile = m_tApp.m_tLanguage.GetResourceString("pvi_msgErrorSaveFile");
        m_sMsgBtnOK = m_tApp.m_tLanguage.GetResourceString("pvi_msgBtnOK");
        m_sMsgBtnCancel = m_tApp.m_tLanguage.GetResourceString("pvi_msgBtnCancel");

        // Menu
        if (m_menReload != null) {
            m_menReload.setTitle(m_tApp.m_tLanguage.GetResourceString("pvi_menReload"));
            m_menRotateLeft.setTitle(m_tApp.m_tLanguage.GetResourceString("pvi_menRotateLeft"));
            m_menRotateRight.setTitle(m_tApp.m_tLanguage.GetResourceString("pvi_menRotateRight"));
            m_menMirror.setTitle(m_tApp.m_tLanguage.GetResourceString("pvi_menMirror"));
            m_menFlip.setTitle(m_tApp.m_tLanguage.GetResourceString("pvi_menFlip"));
            m_menCrop.setTitle(m_tApp.m_tLanguage.GetResourceString("pvi_menCrop"));
            m_menChangeSize.setTitle(m_tApp.m_tLanguage.GetResourceString("pvi_menChangeSize"));
            m_menOriginSize.setTitle(m_tApp.m_tLanguage.GetResourceString("pvi_menOriginSize"));
            m_menSaveAs.setTitle(m_tApp.m_tLanguage.GetResourceString("pvi_menSaveAs"));
        }
    }
}
