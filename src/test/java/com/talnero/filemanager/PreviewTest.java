/*
 * Robolectric tests of the image and media preview screens and of ClassPicture's file encoders.
 * WritePicture makes a 200 x 100 picture whose four quarters have different colours, so each
 * rotation, mirror, flip, crop or resize can be checked by sampling the quarter centres with
 * AssertQuarters, which allows a per-channel tolerance. AssertShown adds checks of the title,
 * which carries the picture's size, and of how the image view fits the screen. The media tests
 * register a fake duration with ShadowMediaPlayer and step the looper clock so the screen's timer
 * updates the title and time label.
 */
package com.talnero.filemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {
    @Rule public TemporaryFolder m_tTemp = new TemporaryFolder();

    private static final int m_ciR = Color.RED, m_ciG = Color.GREEN, m_ciB = Color.BLUE, m_ciY = Color.YELLOW;

    @Test
    public void imagePreview() throws Exception {
        // A photo whose EXIF says "turned 90 degrees" is shown upright
        String sPhoto = WritePicture("up.jpg", Bitmap.CompressFormat.JPEG);
        ExifInterface tExif = new ExifInterface(sPhoto);
        // The tag is set on the saved JPEG file itself and written back with saveAttributes.
        tExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        tExif.saveAttributes();
        WritePicture("pic.png", Bitmap.CompressFormat.PNG);
        MainActivity tMain = Open("up.jpg");
        PreviewImageActivity tPreview = AppDriver.Launched(tMain, PreviewImageActivity.class);
        // Turned 90 degrees clockwise, the old bottom left (blue) becomes top left and the old top
        // left (red) top right, giving blue, red, yellow, green at 100 x 200.
        AssertShown(tPreview, "up.jpg [100x200]", m_ciB, m_ciR, m_ciY, m_ciG);
        // Closes the preview and hands its result back before the next file is tapped.
        AppDriver.Deliver(tMain, tPreview);

        AppDriver.Tap(tMain, "pic.png");
        tPreview = AppDriver.Launched(tMain, PreviewImageActivity.class);
        AssertShown(tPreview, "pic.png [200x100]", m_ciR, m_ciG, m_ciB, m_ciY);
        Menu(tPreview, R.id.pvi_menRotateLeft);
        // Turning left moves the old top right (green) to top left and the old top left (red) to
        // bottom left.
        AssertShown(tPreview, "pic.png [100x200]", m_ciG, m_ciY, m_ciR, m_ciB);
        Menu(tPreview, R.id.pvi_menRotateRight);
        AssertShown(tPreview, "pic.png [200x100]", m_ciR, m_ciG, m_ciB, m_ciY);
        Menu(tPreview, R.id.pvi_menMirror);
        // Mirror swaps left and right, so red, green over blue, yellow becomes green, red over
        // yellow, blue; the flip then swaps top and bottom.
        AssertShown(tPreview, "pic.png [200x100]", m_ciG, m_ciR, m_ciY, m_ciB);
        Menu(tPreview, R.id.pvi_menFlip);
        AssertShown(tPreview, "pic.png [200x100]", m_ciY, m_ciB, m_ciG, m_ciR);

        // Margins: cut 100 left, 20 bottom (the default), keep top and right
        Menu(tPreview, R.id.pvi_menCrop);
        SetText(R.id.pvi_edtCropLeft, "-100");
        SetText(R.id.pvi_edtCropTop, "0");
        SetText(R.id.pvi_edtCropRight, "0");
        AppDriver.Ok();
        // Before the crop the quarters are yellow, blue over green, red; keeping the right 100
        // columns and the top 80 rows leaves blue above red, sampled at rows 20 and 60.
        AssertShown(tPreview, "pic.png [100x80]", m_ciB, m_ciB, m_ciR, m_ciR);

        // With the aspect ratio box the height follows the width, without it both are taken
        Menu(tPreview, R.id.pvi_menChangeSize);
        SetText(R.id.pvi_edtSizeWidth, "50");
        // Worked value: a width of 50 out of 100 keeps the 100 x 80 ratio, so the height becomes
        // 50 * 80 / 100 = 40.
        assertEquals("40", Field(R.id.pvi_edtSizeHeight).getText().toString());
        AppDriver.Ok();
        AssertShown(tPreview, "pic.png [50x40]", m_ciB, m_ciB, m_ciR, m_ciR);
        Menu(tPreview, R.id.pvi_menChangeSize);
        ((CheckBox) shadowOf(AppDriver.Dialog()).getView().findViewById(R.id.pvi_chkSizeAspectRatio)).setChecked(false);
        SetText(R.id.pvi_edtSizeWidth, "60");
        SetText(R.id.pvi_edtSizeHeight, "10");
        AppDriver.Ok();
        AssertShown(tPreview, "pic.png [60x10]", m_ciB, m_ciB, m_ciR, m_ciR);

        ImageView tImage = tPreview.findViewById(R.id.pvi_imgMain);
        Menu(tPreview, R.id.pvi_menOriginSize);
        // Original size lets the view wrap its content instead of taking the fitted size.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, tImage.getLayoutParams().width);
        Menu(tPreview, R.id.pvi_menOriginSize);
        // The second press brings back the fitted layout, which AssertShown checks.
        AssertShown(tPreview, "pic.png [60x10]", m_ciB, m_ciB, m_ciR, m_ciR);
        Menu(tPreview, R.id.pvi_menReload);
        // Reload reads pic.png from disk again, dropping every edit above.
        AssertShown(tPreview, "pic.png [200x100]", m_ciR, m_ciG, m_ciB, m_ciY);
    }

    @Test
    public void imageSaveAs() throws Exception {
        PreviewImageActivity tPreview = OpenImage();
        // Every format must decode back to 200 x 100 with the quarter colours within 24 per
        // channel.
        for (String sExt : new String[] {".jpg", ".png", ".webp", ".gif", ".bmp"}) {
            File tFile = SaveAs(tPreview, "out" + sExt);
            Bitmap tBitmap = BitmapFactory.decodeFile(tFile.getPath());
            assertNotNull(sExt, tBitmap);
            assertEquals(sExt, 200, tBitmap.getWidth());
            assertEquals(sExt, 100, tBitmap.getHeight());
            AssertQuarters(sExt, tBitmap, 24, m_ciR, m_ciG, m_ciB, m_ciY);
        }
        // An unknown format writes nothing and shows the translated error
        File tFile = SaveAs(tPreview, "out.tif");
        assertFalse(tFile.exists());
        // The message is the translated error, a colon and the path.
        assertEquals(tPreview.getString(R.string.pvi_msgErrorSaveFile) + ": " + tFile.getPath(), shadowOf(AppDriver.Dialog()).getMessage().toString());
    }

    @Test
    public void encoders() throws Exception {
        // Odd width: every BMP row is padded to 4 bytes
        AssertSaved(".bmp", 5, 3, 1 << 24, 0);
        // More than 256 colours go to the nearest colour of the GIF's fixed cube
        AssertSaved(".gif", 64, 64, 1 << 24, 26);
        // Up to 256 colours are kept; this many pixels fill and reset the LZW table
        AssertSaved(".gif", 301, 200, 256, 0);
    }

    @Test
    public void mediaPreview() throws Exception {
        File tFile = m_tTemp.newFile("song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tFile.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        PreviewMediaActivity tPreview = AppDriver.Launched(Open("song.mp3"), PreviewMediaActivity.class);
        // Before Play the screen shows [S] and zero of ten seconds.
        AssertPlayer(tPreview, 0, "[S] song.mp3", "00:00:00/00:00:10");
        // The timer ticks every 600 ms, so each step ends 600 ms into the expected second
        tPreview.findViewById(R.id.pvm_btnPlay).performClick();
        AssertPlayer(tPreview, 3600, "[P] song.mp3", "00:00:03/00:00:10");
        tPreview.findViewById(R.id.pvm_btnPause).performClick();
        // Pausing holds the position at 3 s through the next 3000 ms.
        AssertPlayer(tPreview, 3000, "[S] song.mp3", "00:00:03/00:00:10");
        tPreview.findViewById(R.id.pvm_btnPlay).performClick();
        // Play resumes from 3 s, so 3000 ms later the label shows 6 s.
        AssertPlayer(tPreview, 3000, "[P] song.mp3", "00:00:06/00:00:10");
        tPreview.findViewById(R.id.pvm_btnStop).performClick();
        // Stop resets the seek bar to 0; the time label is not checked here.
        AssertPlayer(tPreview, 1000, "[S] song.mp3", null);
        assertEquals(0, ((SeekBar) tPreview.findViewById(R.id.pvm_seekBar)).getProgress());
        // Play after stop starts again from the beginning and stops at the end
        tPreview.findViewById(R.id.pvm_btnPlay).performClick();
        // After stop, play starts from 0, so 2600 ms show 2 s.
        AssertPlayer(tPreview, 2600, "[P] song.mp3", "00:00:02/00:00:10");
        // The seek bar moves by percent of the duration
        tPreview.onProgressChanged(tPreview.findViewById(R.id.pvm_seekBar), 50, true);
        AssertPlayer(tPreview, 600, "[P] song.mp3", "00:00:05/00:00:10");
        // Another 10000 ms run past the end: the player stops, shows the full duration and resets
        // the seek bar.
        AssertPlayer(tPreview, 10000, "[S] song.mp3", "00:00:10/00:00:10");
        assertEquals(0, ((SeekBar) tPreview.findViewById(R.id.pvm_seekBar)).getProgress());
    }

    // The timer ends with the screen
    @Test
    public void mediaTimerEndsWithScreen() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_tTemp.newFile("song.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MainActivity tMain = Open("song.mp3");
        // Builds the preview from the intent the main screen started, read with peek, so the test
        // drives its lifecycle itself.
        ActivityController<PreviewMediaActivity> tController = Robolectric.buildActivity(PreviewMediaActivity.class, shadowOf(tMain).peekNextStartedActivityForResult().intent).setup();
        tController.pause().stop().destroy();
        // The title is set after destroy; a timer tick still running would overwrite "closed"
        // within the next 1200 ms, two tick periods.
        tController.get().setTitle("closed");
        AssertPlayer(tController.get(), 1200, "closed", null);
    }

    // A file that does not decode shows the load error
    @Test
    public void imageLoadError() throws Exception {
        File tFile = m_tTemp.newFile("broken.png");
        Files.write(tFile.toPath(), "no picture".getBytes());
        PreviewImageActivity tPreview = AppDriver.Launched(Open("broken.png"), PreviewImageActivity.class);
        // The expected message comes from the app's language table, so it matches whichever
        // language is active.
        assertEquals(AppDriver.App(tPreview).m_tLanguage.GetResourceString("pvi_msgErrorLoadFile") + ": " + tFile.getPath(), shadowOf(AppDriver.Dialog()).getMessage().toString());
        // The screen stays usable: edits do nothing on the empty picture and Save as offers the name
        AppDriver.Press(DialogInterface.BUTTON_NEUTRAL);
        Menu(tPreview, R.id.pvi_menRotateLeft);
        // Rotating the empty picture changes nothing, and the title then reports 0 x -1 as its
        // size.
        assertEquals("broken.png [0x-1]", tPreview.getTitle().toString());
        Menu(tPreview, R.id.pvi_menSaveAs);
        FileChooserActivity tChooser = AppDriver.Launched(tPreview, FileChooserActivity.class);
        // The chooser is offered the current file name.
        assertEquals("broken.png", ((EditText) tChooser.findViewById(R.id.fch_edtFileName)).getText().toString());
    }

    private MainActivity Open(String _sFile) throws Exception {
        MainActivity tMain = AppDriver.StartMain(m_tTemp.getRoot(), "OnClick\t5");
        AppDriver.Tap(tMain, _sFile);
        return tMain;
    }

    private PreviewImageActivity OpenImage() throws Exception {
        WritePicture("pic.png", Bitmap.CompressFormat.PNG);
        return AppDriver.Launched(Open("pic.png"), PreviewImageActivity.class);
    }

    // A 200 x 100 picture of red, green / blue, yellow quarters in the storage folder
    private String WritePicture(String _sName, Bitmap.CompressFormat _tFormat) throws Exception {
        Bitmap tBitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        int[] iaColors = {m_ciR, m_ciG, m_ciB, m_ciY};
        for (int iY = 0; iY < 100; iY++) {
            for (int iX = 0; iX < 200; iX++) {
                // Quarter index is the column half plus twice the row half: at (150, 70) it is 1 +
                // 1 * 2 = 3, yellow.
                tBitmap.setPixel(iX, iY, iaColors[iX / 100 + iY / 50 * 2]);
            }
        }
        File tFile = new File(m_tTemp.getRoot(), _sName);
        try (FileOutputStream tOut = new FileOutputStream(tFile)) {
            // Quality 100; PNG ignores the quality value.
            tBitmap.compress(_tFormat, 100, tOut);
        }
        return tFile.getPath();
    }

    private File SaveAs(PreviewImageActivity _tPreview, String _sName) {
        Menu(_tPreview, R.id.pvi_menSaveAs);
        FileChooserActivity tChooser = AppDriver.Launched(_tPreview, FileChooserActivity.class);
        ((EditText) tChooser.findViewById(R.id.fch_edtFileName)).setText(_sName);
        tChooser.findViewById(R.id.fch_btnOK).performClick();
        AppDriver.Deliver(_tPreview, tChooser);
        // The chooser's folder is expected to be the storage folder, where the saved file is
        // looked for.
        return new File(m_tTemp.getRoot(), _sName);
    }

    private static void Menu(PreviewImageActivity _tPreview, int _iId) {
        shadowOf(_tPreview).clickMenuItem(_iId);
        // Idle runs the work the menu item queued.
        AppDriver.Idle();
    }

    private static EditText Field(int _iId) {
        // Fields are looked up in the dialog currently shown.
        return shadowOf(AppDriver.Dialog()).getView().findViewById(_iId);
    }

    private static void SetText(int _iId, String _sText) {
        Field(_iId).setText(_sText);
    }

    // Title size, quarter colours, and the view fitted into the screen with the picture's ratio
    private static void AssertShown(PreviewImageActivity _tPreview, String _sTitle, int... _iaColors) {
        assertEquals(_sTitle, _tPreview.getTitle().toString());
        ImageView tImage = _tPreview.findViewById(R.id.pvi_imgMain);
        Bitmap tBitmap = ((BitmapDrawable) tImage.getDrawable()).getBitmap();
        AssertQuarters(_sTitle, tBitmap, 24, _iaColors);
        ClassMetrics tMetrics = new ClassMetrics();
        int iWidth = tImage.getLayoutParams().width, iHeight = tImage.getLayoutParams().height;
        int iScreenWidth = tMetrics.GetScreenWidthReal(_tPreview), iScreenHeight = tMetrics.GetScreenHeightReal(_tPreview);
        // The view fills the screen in one direction and stays within it in the other.
        assertTrue(_sTitle, (iWidth == iScreenWidth && iHeight <= iScreenHeight) || (iHeight == iScreenHeight && iWidth <= iScreenWidth));
        // Ratio check without division: width * bitmap height must equal height * bitmap width
        // within bitmap width + height; for a 200 x 100 bitmap shown 1000 wide, a height of 500
        // gives 100000 on both sides, and 499 is off by 200, within 300.
        assertEquals(_sTitle, iWidth * tBitmap.getHeight(), iHeight * tBitmap.getWidth(), tBitmap.getWidth() + tBitmap.getHeight());
    }

    // Colours at the centres of the four quarters: top left, top right, bottom left, bottom right
    private static void AssertQuarters(String _sMessage, Bitmap _tBitmap, int _iTolerance, int... _iaColors) {
        for (int i = 0; i < 4; i++) {
            // i % 2 picks the column and i / 2 the row, each coordinate a quarter or three
            // quarters of the size; i = 3 on 200 x 100 samples (150, 75).
            int iColor = _tBitmap.getPixel(_tBitmap.getWidth() * (1 + i % 2 * 2) / 4, _tBitmap.getHeight() * (1 + i / 2 * 2) / 4);
            assertTrue(_sMessage + " quarter " + i, Close(iColor, _iaColors[i], _iTolerance));
        }
    }

    private static boolean Close(int _iColor1, int _iColor2, int _iTolerance) {
        // Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared.
        for (int iShift = 0; iShift < 24; iShift += 8) {
            if (Math.abs((_iColor1 >> iShift & 255) - (_iColor2 >> iShift & 255)) > _iTolerance) {
                return false;
            }
        }
        return true;
    }

    // Random picture of up to _iColors colours saved through ClassPicture, decoded again
    private void AssertSaved(String _sExt, int _iWidth, int _iHeight, int _iColors, int _iTolerance) {
        // Seeded with the width so every run draws the same pixels.
        Random tRandom = new Random(_iWidth);
        int[] iaPixels = new int[_iWidth * _iHeight];
        for (int i = 0; i < iaPixels.length; i++) {
            // The colour index is scaled and masked to 24 bits under full alpha, so the picture
            // holds at most _iColors distinct opaque colours.
            iaPixels[i] = 0xFF000000 | (tRandom.nextInt(_iColors) * 65599 & 0xFFFFFF);
        }
        ClassPicture tPicture = new ClassPicture();
        tPicture.CreatePicture(_iWidth, _iHeight, Color.WHITE);
        // Every pixel of the white picture is overwritten with the random ones.
        tPicture.GetBitmap().setPixels(iaPixels, 0, _iWidth, 0, 0, _iWidth, _iHeight);
        String sFile = new File(m_tTemp.getRoot(), _iWidth + _sExt).getPath();
        assertTrue(sFile, tPicture.SaveToFile(sFile));
        Bitmap tBitmap = BitmapFactory.decodeFile(sFile);
        assertEquals(sFile, _iWidth, tBitmap.getWidth());
        assertEquals(sFile, _iHeight, tBitmap.getHeight());
        for (int i = 0; i < iaPixels.length; i++) {
            // Each decoded pixel must lie within the tolerance of the one drawn; a tolerance of 0
            // demands an exact match.
            assertTrue(sFile + " pixel " + i, Close(tBitmap.getPixel(i % _iWidth, i / _iWidth), iaPixels[i], _iTolerance));
        }
    }

    // Advances the clock; the screen's timer updates title and time label (null: not checked)
    private static void AssertPlayer(PreviewMediaActivity _tPreview, int _iMilliseconds, String _sTitle, String _sTime) {
        ShadowLooper.idleMainLooper(_iMilliseconds, TimeUnit.MILLISECONDS);
        assertEquals(_sTitle, _tPreview.getTitle().toString());
        String sTime = ((TextView) _tPreview.findViewById(R.id.pvm_lblTime)).getText().toString();
        // A null expected time compares the label with itself, so only the title is asserted.
        assertEquals(_sTime == null ? sTime : _sTime, sTime);
    }
}
