package com.talnero.filemanager;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

//**********************************************************************************************************************
//* PreviewMediaActivity **
//**********************************************************************************************************************
//*
//* Java class to allow previewing of media files (audio and video)
//*
//**********************************************************************************************************************
public class PreviewMediaActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener
{
    private SurfaceHolder m_surfHolder = null;                              // Surface for video 

    /**
     * This is left empty when a load fails.
     */
    private String        m_sFileName = "";                                 // File name of media file to preview
    /**
     * True from a Stop or completion until the next LoadMediaFile. While it is true, PlayMedia
     * reloads instead of resuming.
     */
    private boolean       m_bStopped = false;                               // Flag to indicate the media has been stopped

    private int           m_iScreenWidth = 0;                               // Width of the screen
    private int           m_iScreenHeight = 0;                              // Height of the screen

    /**
     * The media player lives on the application object, not on this activity, so it is shared and
     * can outlive the activity.
     */
    private BaseApplication    m_tApp = null;                               // The App instance from which global data can be obtained

    private SurfaceView   m_surfMedia;                                      // Surface for video 

    private ImageButton   m_btnPlay;                                        // Button to start media playing
    private ImageButton   m_btnPause;                                       // Button to pause media
    private ImageButton   m_btnStop;                                        // Button to stop media
    private TextView      m_lblTime;                                        // Label to display time
    private SeekBar       m_seekBar;                                        // Display and adjust play progress

    /**
     * A Handler built with no Looper binds to the thread that creates the activity, so the timer
     * runnable runs on the UI thread and can update the views.
     */
    private Handler       m_tTimerHandler = new Handler();                  // Timer handler for updating display
    private Runnable      m_tTimerRunnable;                                 // Timer runnable for updating display

    private String        m_sMsgErrorLoadFile;                              // Error message when loading a file
    private String        m_sMsgBtnOK;                                      // Message for the display of OK on a button

    //*****************************************************************************************************************
    //* onCreate **
    //*****************************************************************************************************************
    // Handler for creation event for the activity.
    //
    // Params:
    //   savedInstanceState     bundle for the instance state
    //*****************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before findViewById, or the lookups return null.
        setContentView(R.layout.activity_preview_media);        

        // Associate the controls with their resources on the form.
        m_btnPlay = findViewById(R.id.pvm_btnPlay);
        m_btnPlay.setOnClickListener(this);
        
        m_btnPause = findViewById(R.id.pvm_btnPause);
        m_btnPause.setOnClickListener(this);

        m_btnStop = findViewById(R.id.pvm_btnStop);
        m_btnStop.setOnClickListener(this);

        m_lblTime = findViewById(R.id.pvm_lblTime);

        m_seekBar = findViewById(R.id.pvm_seekBar);
        m_seekBar.setOnSeekBarChangeListener(this);

        m_surfMedia = findViewById(R.id.pvm_surfMedia);

        // This must be set before UpdateDisplay and LoadMediaFile, which both read from the
        // application object.
        m_tApp = (BaseApplication) this.getApplication();   

        // Update all displays to user's preferred language

        UpdateDisplay();

        // Reset the media player and load up the file to be previewed.

        m_tApp.ResetMediaPlayer();

        // This must come after UpdateDisplay, because the error alert in LoadMediaFile uses the
        // message strings that UpdateDisplay loads.
        LoadMediaFile(m_tApp.m_sPreviewFileName);    

        // create a runnable event to handle the timer events

        m_tTimerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Each run reposts itself 600 ms later, so the title, seek bar and time label
                // refresh about every 0.6 s.
                RunnableEvent();
            }
        };
        
        // post the timer handle to process 
        
        m_tTimerHandler.postDelayed(m_tTimerRunnable, 0);
    }

    //*****************************************************************************************************************
    //* onDestroy **
    //*****************************************************************************************************************
    // The timer runnable reposts itself, so it is removed with the activity.
    //*****************************************************************************************************************
    @Override
    protected void onDestroy()
    {
        m_tTimerHandler.removeCallbacks(m_tTimerRunnable);
        super.onDestroy();
    }

    //*****************************************************************************************************************
    //* onClick **
    //*****************************************************************************************************************
    /** Handler for all button clicks on the activity, use the source View object to determine which button was
    *   pressed
    * 
    *  Params:
    *     vSource   The view that was clicked
    *   
    *****************************************************************************************************************
    */
    @Override
    public void onClick(View vSource) 
    {               
        // If the play button was pressed start the media playing

        if (vSource == m_btnPlay)
        {
            PlayMedia();
        }

        // If the Pause button was pressed pause the media

        if (vSource == m_btnPause)
        {
            PauseMedia();
        }

        // If the Stop button was pressed stop the media

        if (vSource == m_btnStop)
        {
            StopMedia();
        }
    }

    //****************************************************************************************************
    //* LoadMediaFile **
    //****************************************************************************************************
    // Loads the media file on the activity, this will be either an audio or video file.
    //
    // Params:
    //   sFileName   the full path of the file to be loaded
    //
    // Returns: true if the file was loaded, false if not
    //****************************************************************************************************
    private boolean LoadMediaFile(String sFileName)
    {
        // This is cleared so a PlayMedia right after a fresh load starts the prepared player
        // instead of reloading it.
        m_bStopped = false;
        
        // Add the file to the media player and prepare it to be run.
        
        try 
        {
            //还原媒体播放器和设置要加载的路径

            if (m_tApp.m_tMediaPlayer == null)
            {
                m_tApp.m_tMediaPlayer = new MediaPlayer();
            }
            else
            {
                // reset returns a reused player to the idle state, where setDataSource is allowed.
                // Calling setDataSource in any other state throws.
                m_tApp.m_tMediaPlayer.reset();
            }
            // An empty name, which is what a failed load leaves in m_sFileName, makes this throw
            // and shows the load error.
            m_tApp.m_tMediaPlayer.setDataSource(sFileName);
            
            // Add an on completion listener
            m_tApp.m_tMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
            { 
                @Override
                public void onCompletion(MediaPlayer tMediaPlayer) 
                {
                    // Completion is treated like a Stop, so the next Play press reloads the file
                    // and starts from the beginning.
                    onStopMediaPlaying(); 
                }
            });                

            // Configure a surface for the video, if this exists destroy it as it will be recreate
 
            if (m_surfHolder != null)
            {
                m_surfHolder = null;
            }

            // On the first load the player is attached to the surface in surfaceCreated. The
            // surface does not exist until the window is laid out, which happens after onCreate
            // has prepared the file.
            m_surfHolder = m_surfMedia.getHolder();
            m_surfHolder.addCallback(this);

            // A reload (Play after Stop) has reset the player, which drops its display. The surface
            // exists already and surfaceCreated does not come again, so it is attached here.
            if (m_surfHolder.getSurface() != null && m_surfHolder.getSurface().isValid())
            {
                m_tApp.m_tMediaPlayer.setDisplay(m_surfHolder);
            }

            // Prepare the media player

            m_tApp.m_tMediaPlayer.prepare();

            // Display the file name
            
            m_sFileName = sFileName;
            
            // This runs after m_sFileName is set, so the title shows the new file.
            UpdateTitle();

            return true;
        }
        catch (Exception e) 
        {
            // 加载媒体播放器时出错，没有应用程序可能可以处理文件
            m_tApp.ShowAlertMessage(m_sMsgErrorLoadFile + ": " + sFileName, m_sMsgBtnOK, this);   
        }
        // This is reached only after a failure. The player is released and nulled, which makes
        // PlayMedia try a reload on the next press and the null checks in the other handlers skip it.
        m_tApp.ResetMediaPlayer();
        m_sFileName = "";
        
        return false;
    }    
    
    //*****************************************************************************************************************
    //* surfaceCreated **
    //*****************************************************************************************************************
    @Override
    public void surfaceCreated(SurfaceHolder holder) 
    {
        // The player is null here if the load failed, so no display is attached.
        if (m_tApp.m_tMediaPlayer != null)
        {
            m_tApp.m_tMediaPlayer.setDisplay(holder);
            // The video size is known only after prepare. The surface is created after onCreate
            // returns, so prepare has already run by then.
            ScaleVideo();
        }
    }

    //*****************************************************************************************************************
    //* surfaceChanged **
    //*****************************************************************************************************************
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    //*****************************************************************************************************************
    //* surfaceDestroyed **
    //*****************************************************************************************************************
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
    }

    //****************************************************************************************************
    //* onProgressChanged **
    //****************************************************************************************************
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    {
        try
        {
            // Only this activity's own seek bar drives seeking.
            if (seekBar == m_seekBar)
            {
                // If the event wasn't triggered by a user action or there is no current media record ignore it
                
                if ((fromUser == false) || (m_tApp.m_tMediaPlayer == null))
                {
                    return;
                }

                // Get the current seek bar position as a percentage and move there
                // 获取当前搜索条位置为百分比并移动到那里
                
                int iDuration = m_tApp.m_tMediaPlayer.getDuration();
                int iPlayPos = m_tApp.m_tMediaPlayer.getCurrentPosition();
                int iNewPos;

                // A duration of zero or less means the length is not known, so no percentage can
                // be mapped to a position.
                if (iDuration <= 0)
                {
                    return;
                }

                // Progress is read as a percentage, the same 0 to 100 scale UpdateTitle writes.
                // For example, a 240000 ms file at progress 25 seeks to 240000 / 100.0 * 25 =
                // 60000 ms.
                iNewPos = (int)(iDuration / 100.0f * progress);  

                // If the recording is currently playing stop it do the repositioning and then start 
                // playing again
               // 如果记录当前正在播放停止它的重新定位然后开始播放

                if (m_tApp.m_tMediaPlayer.isPlaying())
                {
                    // Pausing around the seek, then starting again, keeps playback going from the
                    // new position.
                    m_tApp.m_tMediaPlayer.pause();
                    m_tApp.m_tMediaPlayer.seekTo(iNewPos);   
                    m_tApp.m_tMediaPlayer.start();
                }
                else
                {
                    m_tApp.m_tMediaPlayer.seekTo(iNewPos);   
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    //*****************************************************************************************************************
    //* onStartTrackingTouch **
    //*****************************************************************************************************************
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) 
    {
    }

    //*****************************************************************************************************************
    //* onStopTrackingTouch **
    //*****************************************************************************************************************
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) 
    {
    }

    //*****************************************************************************************************************
    //* onPointerCaptureChanged **
    //*****************************************************************************************************************
    @Override
    public void onPointerCaptureChanged(boolean hasCapture)
    {
    }

    //*****************************************************************************************************************
    //* onKeyDown **
    //*****************************************************************************************************************
    // Handler for key down events to release the media player when the back key is pressed
    //
    // Params:
    //   iKeyCode  The code of the key that was pressed
    //   tEvent    The object describing the event
    //
    // Returns: The base classes event handler
    //*****************************************************************************************************************
    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent tEvent)
    {
        // if the back key has been captured release the media player as it is no longer needed

        if (iKeyCode == KeyEvent.KEYCODE_BACK)
        {
            // The shared player is reset before the key is passed on to the default handling.
            m_tApp.ResetMediaPlayer();
        }

        return super.onKeyDown(iKeyCode, tEvent);
    }

    //*****************************************************************************************************************
    //* onStopMediaPlaying **
    //*****************************************************************************************************************
    // Event handler for when the media being played reaches the end.
    //*****************************************************************************************************************
    private void onStopMediaPlaying()
    {
        // stop the playback

        StopMedia();
    }

    //*****************************************************************************************************************
    //* ScaleVideo **
    //*****************************************************************************************************************
    // Scale the image so it best fits the screen but will always be within the aspect ratio of the device.
    //*****************************************************************************************************************
    private void ScaleVideo()
    {
        int iWidth;
        int iHeight;
        
        try
        {
            // Get the screen dimensions
            
            ClassMetrics tMetrics = new ClassMetrics();

            // 获得真实的屏幕尺寸每台设备
            m_iScreenWidth = tMetrics.GetScreenWidthReal(this);
            m_iScreenHeight = tMetrics.GetScreenHeightReal(this);
            
            // Audio-only files report a width or height of 0. The surface is left at its layout
            // size instead of dividing by zero.
            if ((m_tApp.m_tMediaPlayer.getVideoHeight() <= 0) || (m_tApp.m_tMediaPlayer.getVideoWidth() <= 0))
            {
                return;
            }
                
            // If the media is a portrait image scale to 75% of the height.
            
            if (m_tApp.m_tMediaPlayer.getVideoHeight() > m_tApp.m_tMediaPlayer.getVideoWidth())
            {    
                // Portrait video is fitted to 75% of the screen height, narrowing to 95% of the
                // width if it would be too wide. For example, 720x1280 video on a 1080x2340 screen
                // gives a height of 1755 and a width of 1755 * 720 / 1280 = 987.
                iHeight = (int)(m_iScreenHeight * 0.75); 
                iWidth = (int)(iHeight * (float)m_tApp.m_tMediaPlayer.getVideoWidth() / (float)m_tApp.m_tMediaPlayer.getVideoHeight()); 
                
                // 扩展到高度，但如果也超过了最大宽度缩放匹配它
                if (iWidth > m_iScreenWidth)
                {
                    iWidth = (int)(m_iScreenWidth * 0.95); 
                    iHeight = (int)(iWidth * (float)m_tApp.m_tMediaPlayer.getVideoHeight() / (float)m_tApp.m_tMediaPlayer.getVideoWidth()); 
                }  
            }
            // If the media is a landscape image scale to 95% of the width.
            
            else
            {    
                // Landscape video is fitted to 95% of the screen width, falling back to 75% of the
                // height if it would be too tall. For example, 1920x1080 video on a 1080 wide
                // screen gives a width of 1026 and a height of 1026 * 1080 / 1920 = 577.
                iWidth = (int)(m_iScreenWidth * 0.95); 
                iHeight = (int)(iWidth * (float)m_tApp.m_tMediaPlayer.getVideoHeight() / (float)m_tApp.m_tMediaPlayer.getVideoWidth()); 
                
                // 扩展到最大宽度，但如果它也超过了最大高度如,缩放匹配它
                if (iHeight > m_iScreenHeight)
                {
                    iHeight = (int)(m_iScreenHeight * 0.75); 
                    iWidth = (int)(iHeight * (float)m_tApp.m_tMediaPlayer.getVideoWidth() / (float)m_tApp.m_tMediaPlayer.getVideoHeight()); 
                }    
            }
            
            // Set the new width and height

            m_surfMedia.getLayoutParams().width = iWidth;
            m_surfMedia.getLayoutParams().height = iHeight;
            // The buffer size is set to match the view, so frames are scaled to the size computed
            // above and keep the video's aspect ratio.
            m_surfHolder.setFixedSize(iWidth, iHeight);
        }           
        catch (Exception tEx)
        {
        }
    }

    //*****************************************************************************************************************
    //* PlayMedia **
    //*****************************************************************************************************************
    // Play the media from the last playback position.
    // 从最后回放位置播放媒体。
    //
    // Returns: true if the media was played, false if not
    //*****************************************************************************************************************
    private boolean PlayMedia()
    {
        // Play back whatever media there is from the last playback position

        try
        {
            // If the media was stopped or there is no media player instance reload the file, otherwise carry on with 
            // the existing instance 
            if ((m_bStopped == true) || (m_tApp.m_tMediaPlayer == null))
            {
                // A stopped MediaPlayer cannot be started again without preparing it. Reloading
                // re-prepares the file, so playback after Stop or after completion starts from the
                // beginning. If the reload fails, the player is null, start throws, and false is
                // returned.
                LoadMediaFile(m_sFileName);   
            }

            // Start playback
            m_tApp.m_tMediaPlayer.start();   
        }
        catch (Exception e) 
        {
            return false;
        }

        return true;
    }

    //*****************************************************************************************************************
    //* PauseMedia **
    //*****************************************************************************************************************
    // Pause play back of the media
    //*****************************************************************************************************************
    private boolean PauseMedia()
    {
        boolean bSuccess = false;

        // Pause current playback

        try
        {
            if (m_tApp.m_tMediaPlayer != null)
            {
                m_tApp.m_tMediaPlayer.pause(); 
                bSuccess = true;
            }
        }
        catch(Exception e)
        {
        }

        return bSuccess;
    }

    //*****************************************************************************************************************
    //* StopMedia **
    //*****************************************************************************************************************
    // Stop playback of the media
    //*****************************************************************************************************************
    private boolean StopMedia()
    {
        boolean bSuccess = false;

        // Stop current playback

        try
        {
            if (m_tApp.m_tMediaPlayer != null)
            {
                m_tApp.m_tMediaPlayer.stop();    
                // This is set only when a player exists. The seek bar is reset to 0 whether or not
                // stop succeeds.
                m_bStopped = true;
            }
            bSuccess = true;
            m_seekBar.setProgress(0);
        }
        catch(Exception e)
        {
            m_seekBar.setProgress(0);
        }

        return bSuccess;
    }

    //*****************************************************************************************************************
    //* RunnableEvent **
    //*****************************************************************************************************************
    // Handler to process the runnable's timer event.
    //*****************************************************************************************************************
    private void RunnableEvent()
    {
        // Update the title
        
        UpdateTitle();

        // Restart the runnable
        m_tTimerHandler.postDelayed(m_tTimerRunnable, BaseApplication.m_ciTimerInterval);  
    }

    //*****************************************************************************************************************
    //* UpdateTitle **
    //*****************************************************************************************************************
    // Displays the filename and player status on the title bar of the activity
    //*****************************************************************************************************************
    private void UpdateTitle()
    {
        try
        {
            String sTitle = m_tApp.m_tClassFile.GetFileName(m_sFileName);
            // If the player is null or in a state where these queries throw, control goes to the
            // catch block. The title and seek bar then keep their last values.
            int iDuration = m_tApp.m_tMediaPlayer.getDuration();
            int iPlayPos = m_tApp.m_tMediaPlayer.getCurrentPosition();
            String sPrefix = "";
            int iProgress = 0;

            if (m_tApp.m_tMediaPlayer != null)
            {
                if (m_tApp.m_tMediaPlayer.isPlaying() == true)
                {
                    sPrefix = "[P] ";   
                }
                else
                {
                    sPrefix = "[S] ";   
                }

                // After a stop the bar is held at 0, matching StopMedia, until LoadMediaFile
                // clears m_bStopped.
                if ((iDuration > 0) && (m_bStopped == false))
                {
                    // The product is done in float, so 100 * position cannot overflow an int on
                    // long files. For example, 60000 ms played of 240000 ms gives 25.
                    iProgress = (int)(100.0f * iPlayPos / iDuration);
                }
            }

            // Display the title

            m_seekBar.setProgress(iProgress);
            setTitle(sPrefix + sTitle); 
            m_lblTime.setText(MillisecondsToTimeString(iPlayPos) + "/" + MillisecondsToTimeString(iDuration));  
        }
        catch (Exception e) 
        {
            // Only the time label is reset here. The title and seek bar are not changed.
            m_lblTime.setText("00:00:00");               
        }
    }

    //*****************************************************************************************************************
    //* MillisecondsToTimeString **
    //*****************************************************************************************************************
    // Convert a time in milliseconds into a formatted time string.
    //	
    // Parameters:
    //   iMilliseconds      The number of milliseconds
    //
    // Returns:
    //   The formatted time string
    //*****************************************************************************************************************
    private String MillisecondsToTimeString(int iMilliseconds)
    {
        // For example, 3725000 ms gives 01:02:05. Hours are not wrapped, so they can exceed two
        // digits. A duration of -1 shows as 00:00:00.
        int iSeconds = (iMilliseconds / 1000) % 60;
        int iMinutes = (iMilliseconds / (1000 * 60)) % 60;
        int iHours   = iMilliseconds / (1000 * 60 * 60);

        return String.format("%02d:%02d:%02d", iHours, iMinutes, iSeconds);
    }

    //*****************************************************************************************************************
    //* UpdateDisplay **
    //*****************************************************************************************************************
    // Update all controls on the activity with text from the preferred language
    //*****************************************************************************************************************
    private void UpdateDisplay()
    {
        // These must be loaded before any load error can be reported.
        m_sMsgErrorLoadFile = m_tApp.m_tLanguage.GetResourceString("pvm_msgErrorLoadFile"); 
        m_sMsgBtnOK = m_tApp.m_tLanguage.GetResourceString("pvm_msgBtnOK"); 
    }
}
