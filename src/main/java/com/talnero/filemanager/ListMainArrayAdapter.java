/*
 * Builds the rows of a file-list view from an array of entry names, reading each entry's path,
 * checked flag and other data from m_tApp.m_tMapping by row index and writing a type code and icon
 * string back to it. getView inflates a new row on every call, records its checkbox and icon in
 * per-position arrays, and passes clicks to m_tActivity using the position stored in each view's
 * tag. ShowCheckBoxes and UpdateCheckedStates copy the mapping's checked column onto the recorded
 * checkboxes. After StartThumbnailCache, a Handler loop builds one thumbnail per callback, and
 * getView shows a bitmap only once that loop has stored it. m_tApp and m_tActivity are not set by
 * the constructor, so the caller must assign them before rows are drawn.
 */
package com.talnero.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ListMainArrayAdapter extends ArrayAdapter<String> 
{
	private final Context m_tContext;
	public final String[] m_saValues;
	public BaseApplication m_tApp;
	public MainActivity m_tActivity;
  	public CheckBox[] m_tCheckBoxes;
	public Bitmap[] m_tThumbnails;
	public ImageView[] m_tThumbImages;
	public boolean m_bCheckBoxesVisible;
	/**
	 * Highest position passed to getView so far; LoadThumbnailCache refreshes the list once its
	 * loop has moved past this row.
	 */
	private int m_iLastVisible;

	private Handler m_tThumbHandler;
	private Runnable m_tThumbRunnable;
	/**
	 * Index of the next row the thumbnail loop examines; each callback handles exactly one row.
	 */
	private int m_iThumbPosition;
	/**
	 * True from StartThumbnailCache until StopThumbnailCache; gates both the repost and the stop.
	 */
	private boolean m_bThumbLoading;

	//*************************************************************************************************

	public ListMainArrayAdapter(Context context, String[] values) 
	{
		super(context, R.layout.activity_main_list, values);

		m_tContext = context;
		m_saValues = values;
  		// Each array has one slot per value, so a list position is also the array index; slots
  		// stay null until getView or the loader fills them.
  		m_tCheckBoxes = new CheckBox[values.length];
		m_tThumbnails = new Bitmap[values.length];
		m_tThumbImages = new ImageView[values.length];
		m_iThumbPosition = 0;
		m_iLastVisible = 0;
		m_bCheckBoxesVisible = false;
	}

	//*************************************************************************************************

	@Override
	public View getView(int position_, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) m_tContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// For example, once positions 0 to 9 have been drawn this holds 9, and the loader
		// refreshes when its position reaches 10.
		if (position_ > m_iLastVisible) m_iLastVisible = position_;

		// convertView is ignored, so every call creates a new row and the arrays below keep only
		// the latest views for a position.
		View rowView = inflater.inflate(R.layout.activity_main_list, parent, false);

		String sDesc = "";

		try
		{
	  	//Select Checkbox
			CheckBox chk = rowView.findViewById(R.id.lvw_chkFile);
			// The position is stored as a tag so that the click listeners can cast it back to
			// Integer and find the row.
			chk.setTag(position_);
			// The checkbox is shown only when both the activity's multi-select box and the app
			// flag are on.
			if (m_tActivity.m_chkMultiSelect.isChecked() && m_tApp.m_bMultiSelect) chk.setVisibility(View.VISIBLE);
			else chk.setVisibility(View.GONE);	
			chk.setChecked(m_tApp.m_tMapping.GetValueAsBoolean(BaseApplication.m_ciMapColumnChecked, position_));
			m_tCheckBoxes[position_] = chk;
			
			//Select Path Label
			TextView tv = rowView.findViewById(R.id.lvw_lblName);
			String sName = m_saValues[position_];
			
			//Define Image
			ImageView img = rowView.findViewById(R.id.lvw_imgIcon);
			img.setTag(position_);
		  	
			m_tThumbImages[position_] = img;

    		ImageView btn_edit = rowView.findViewById(R.id.lvw_btnEdit);
    		ImageView btn_info = rowView.findViewById(R.id.lvw_btnInfo);
    		btn_edit.setTag(position_);
    		btn_info.setTag(position_);
			
			if (!m_tApp.m_bShowButtons)
			{
				btn_edit.setVisibility(View.GONE);
				btn_info.setVisibility(View.GONE);
			}
			else
			{
				btn_edit.setVisibility(View.VISIBLE);
				btn_info.setVisibility(View.VISIBLE);
			}
				
			// The type is decided from the mapping's path, but the label comes from m_saValues, so
			// both must list the entries in the same order.
			String path = m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnPath, position_);
			File file = new File(path);

			//Extract Text Description for each Item Type
    		if (sName.equals(".."))
    		{
    			// The parent entry gets no buttons, no checkbox and no description, and it is
    			// stored as type 1.
    			img.setImageResource(R.drawable.ic_entry_folder_up);
    			btn_edit.setVisibility(View.GONE);
    			btn_info.setVisibility(View.GONE);			
    			chk.setVisibility(View.GONE);
    			sDesc = "";		
    			m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnType, position_, 1);
    		}
    		else if (file.isDirectory()) 
        	{
    			img.setImageResource(R.drawable.ic_entry_folder);
    			// Directories are stored as type 0 and files as type 10, so later code can tell
    			// the three kinds apart by this column.
    			m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnType, position_, 0);
    			//SPEED UP LISTING
    			sDesc = (m_tApp.m_bShowDetails ? (m_tApp.m_tClassFile.GetFileDateAsString(path) + ", " + m_tApp.m_tClassFile.GetFileRights(path)) : "");
        	}
    		else
    		{
			    		// The extension tests run in order and the first match wins, so an .apk
			    		// file always gets the extracted APK icon here.
			    		if (m_tApp.m_tClassFile.HasExtension(path, "*.apk")) 
				{
		    			img.setImageDrawable(m_tApp.m_tClassFile.ExtractAPKIcon(m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnPath, position_), R.drawable.ic_entry_apk));
				} 
			    	else 
			    	if (m_tApp.m_tClassFile.HasExtension(path, "*.jpg;*.jpe;*.jpeg;*.gif; *.png;*.bmp;*.webp")) 
			    	{
		    			// The generic icon is set first and is replaced only when thumbnails are
		    			// enabled and the loader has already stored a bitmap for this position.
		    			img.setImageResource(R.drawable.ic_entry_image);
		    			if (m_tApp.m_bLoadThumbnails && m_tThumbnails[position_] != null) img.setImageBitmap(m_tThumbnails[position_]);
		    		} 
		    	    	else 
		    	    	if (m_tApp.m_tClassFile.HasExtension(path, "*.apk;*.3gp;*.mp4")) 
			    	{
		    			img.setImageResource(R.drawable.ic_entry_video);
		    			if (m_tApp.m_bLoadThumbnails && m_tThumbnails[position_] != null) img.setImageBitmap(m_tThumbnails[position_]);
			    	} 
		    	    	else 
		    	    	if (m_tApp.m_tClassFile.HasExtension(path, "*.wav;*.m4a;*.amr;*.mp3;*.ogg;*.mkv;*.mid;*.ota;*.imi")) 
			    	{
		    			img.setImageResource(R.drawable.ic_entry_audio);
			    	} 
		    	    	else 
		    	{
		    		img.setImageResource(R.drawable.ic_entry_file);
		    	}	
					
		    m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnType, position_, 10);
		    // This stores the ImageView's string form, not a resource id.
		    m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnIcon, position_, img.toString());
		    
				//SPEED UP LISTING
				if (m_tApp.m_bShowDetails)
					sDesc = m_tApp.m_tClassFile.GetFileDateAsString(path) + ", " + m_tApp.m_tClassFile.GetFileSizeAsString(path) + ", " + m_tApp.m_tClassFile.GetFileRights(path);
    		}

    		// The parent entry gets no item handlers
    		if (!sName.equals(".."))
    		{
    		//OnClick
		   	img.setOnClickListener(new View.OnClickListener() 
		   	{
    			public void onClick(View v) 
    			{
    				// Listeners are shared by behaviour, not by row, so the tag is the only link
    				// back to the entry.
    				Integer iPos = (Integer) v.getTag();
    				m_tActivity.HandleOnItemClick(iPos);
    			}
    		});

    		//Long-OnClick
    			img.setOnLongClickListener(new View.OnLongClickListener() 
    			{
				public boolean onLongClick(View v) 
				{
    					Integer iPos = (Integer) v.getTag();
    					m_tActivity.HandleOnItemLongClick(iPos);
	    			    	// Returning true consumes the long press, so no normal click follows
	    			    	// it.
	    			    	return true;
	    			}
	    		});

    			//Edit-OnClick
    			btn_edit.setOnClickListener(new View.OnClickListener() 
    			{
    				public void onClick(View v) 
    				{
    					Integer iPos = (Integer) v.getTag();
    					m_tActivity.ShowFileEditSelector(iPos);
	    			}
	    		});

    			//Info-OnClick
    			btn_info.setOnClickListener(new View.OnClickListener() 
    			{
    				public void onClick(View v) 
    				{
    					Integer iPos = (Integer) v.getTag();
    					m_tActivity.ShowFileDetails(iPos);
	    			}
	    		});

    			//Checkbox-OnClick
    			chk.setOnClickListener(new View.OnClickListener() 
    			{
    				public void onClick(View v) 
    				{
    					Integer iPos = (Integer) v.getTag();
    					CheckBox cb = (CheckBox)v;
    					// The state is written to the mapping so it survives the row being
    					// inflated again, because getView reads it back when it sets the checkbox.
    					m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnChecked, iPos, cb.isChecked());
    				}
    			}); 
    		}

    		// Only the name is HTML-escaped before Html.fromHtml; the description is inserted
    		// unchanged.
    		if (m_tApp.m_bShowDetails && sDesc != null && sDesc.length() > 0) tv.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(sName) + "</b>" + "<br>" + "<small>" + sDesc + "</small>"));
    		else tv.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(sName) + "</b>"));
    		// This runs after the visibility set from m_bShowButtons, so outside edit mode the
    		// edit button stays hidden either way.
    		if (!m_tApp.m_bEditMode) btn_edit.setVisibility(View.GONE);		
			
			}
			catch(Exception e)
			{;}	
		
		return rowView;
	}

	//*************************************************************************************************

	public void ShowCheckBoxes(boolean bVisible_)
	{
		// Only checkboxes from rows drawn so far are changed; getView sets visibility from its own
		// flags, not from m_bCheckBoxesVisible.
		if (m_tCheckBoxes == null) return;
		for (int i = 0; i < m_tCheckBoxes.length; i++) 
		{
			if (m_tCheckBoxes[i] != null)
				if (!bVisible_) m_tCheckBoxes[i].setVisibility(View.GONE);
				else m_tCheckBoxes[i].setVisibility(View.VISIBLE);
		}
		UpdateCheckedStates();
		m_bCheckBoxesVisible = bVisible_;
	}

	//*************************************************************************************************

	public void UpdateCheckedStates()
	{
		if (m_tCheckBoxes == null) return;
		for (int i = 0; i < m_tCheckBoxes.length; i++) 
		{
			if (m_tCheckBoxes[i] != null)
			{
				// A checkbox is ticked exactly when the mapping's checked column is true for the
				// same index.
				if (m_tApp.m_tMapping.GetValueAsBoolean(BaseApplication.m_ciMapColumnChecked, i) == false) m_tCheckBoxes[i].setChecked(false);
				else m_tCheckBoxes[i].setChecked(true);
			}
		}
	}

	//*************************************************************************************************

	public void InitCheckedStates(boolean bValue_)
	{
		// Sets every mapping row, including rows not yet drawn; call UpdateCheckedStates
		// afterwards to show the change on existing checkboxes.
		for (int i = 0; i < m_tApp.m_tMapping.GetRows(); i++) m_tApp.m_tMapping.SetValue(BaseApplication.m_ciMapColumnChecked, i, bValue_);
	}

	//*************************************************************************************************

	public void InitThumbnailCache()
	{
		// Clears the views and bitmaps and rewinds the loop, but does not stop a loop that is
		// already running.
		for (int i = 0; i < m_tThumbnails.length; i++)
		{
			m_tThumbImages[i] = null;
			m_tThumbnails[i] = null;
		}
		m_iThumbPosition = 0;
	}

	//*************************************************************************************************

	public void StartThumbnailCache()
	{
		// A Handler with no arguments uses the calling thread's Looper, so LoadThumbnailCache runs
		// on that thread.
		m_tThumbHandler = new Handler();
		m_tThumbRunnable = new Runnable() 
		{
       	   @Override
		   public void run() 
		   {
			   LoadThumbnailCache();
		   }
		};
		// The same runnable is queued twice; removeCallbacks in StopThumbnailCache removes every
		// pending post of it.
		m_tThumbHandler.postAtTime(m_tThumbRunnable, System.currentTimeMillis() + 10);
		m_tThumbHandler.postDelayed(m_tThumbRunnable, 20);
		m_bThumbLoading = true;
		// Resetting the position after posting is harmless because the runnable runs later on this
		// same thread.
		m_iThumbPosition = 0;
	}

	//*************************************************************************************************

	public void StopThumbnailCache()
	{
		// Without this guard, a second stop would call removeCallbacks on the null handler.
		if (!m_bThumbLoading) return;

		m_tThumbHandler.removeCallbacks(m_tThumbRunnable);
		m_tThumbHandler = null;
		m_tThumbRunnable = null;
		m_bThumbLoading = false;
	}
  
	//*************************************************************************************************

	private void LoadThumbnailCache()
	{
		// The name is used for the extension test and the path for directory checks and
		// extraction.
		String filename = m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnName, m_iThumbPosition);
		String path = m_tApp.m_tMapping.GetValue(BaseApplication.m_ciMapColumnPath, m_iThumbPosition);

		// Any exception is swallowed and skips the repost below, so the loop ends at that row.
		try
		{
			File file = new File(path);

			// Each branch increments the position exactly once, so every callback moves on by one
			// row.
			if (filename.equals("..")) { m_tThumbnails[m_iThumbPosition] = null; m_iThumbPosition++; }
			else if (file.isDirectory()) { m_tThumbnails[m_iThumbPosition] = null; m_iThumbPosition++; }
    		else
			{
				if (m_tApp.m_tClassFile.HasExtension(filename, "*.jpg;*.jpe;*.jpeg;*.gif; *.png;*.bmp;*.webp"))
				{ 
					m_tThumbnails[m_iThumbPosition] = m_tApp.m_tClassFile.ExtractImageThumbnail(path, R.drawable.ic_entry_image); 
					m_iThumbPosition++; 
				}
			    	else if (m_tApp.m_tClassFile.HasExtension(filename, "*.apk;*.3gp;*.mp4"))
				{ 
					m_tThumbnails[m_iThumbPosition] = m_tApp.m_tClassFile.ExtractVideoThumbnail(path, R.drawable.ic_entry_video); 
					m_iThumbPosition++; 
				}
		    	    	else 
		    	    	{ m_tThumbnails[m_iThumbPosition] = null; m_iThumbPosition++; }
			}

			//Refresh once all rows shown so far have their thumbnails
			if (m_iThumbPosition == m_iLastVisible + 1) this.notifyDataSetChanged();

			// With three entries, the third callback leaves the position at 3, which is at least
			// the length, so the loop stops and the list is refreshed one last time.
			if (m_iThumbPosition >= m_tThumbnails.length) 
			{ 
				StopThumbnailCache();
				this.notifyDataSetChanged();
			}
			else
			{
				// If StopThumbnailCache ran between callbacks, this flag is false and nothing is
				// reposted.
				if (m_bThumbLoading) 
				{
					m_tThumbHandler.postAtTime(m_tThumbRunnable, System.currentTimeMillis() + 10);
					m_tThumbHandler.postDelayed(m_tThumbRunnable, 10);
				}
			}
		}
		catch(Exception e)
		{;}
	}

	//*************************************************************************************************
}
