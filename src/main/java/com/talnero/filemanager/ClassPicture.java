package com.talnero.filemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Wraps one mutable bitmap; every edit replaces m_tBitmap, and failures return false or null
 * instead of throwing.
 */
public class ClassPicture {
    public final static int m_ciJPEGCompressionDef = 85;
    public final static int m_ciBackgroundColorDef = Color.WHITE;

    private Bitmap m_tBitmap = null;
    private String m_sFileName = "";
    private int m_iJPEGCompression = m_ciJPEGCompressionDef;
    private int m_iBackgroundColor = m_ciBackgroundColorDef;

    public ClassPicture() {
        m_tBitmap = null;
        m_sFileName = ""; // Need to know if a file was loaded for example when using EXIF
        m_iBackgroundColor = m_ciBackgroundColorDef; // Set default background color
    }

    // The loaded file is cached at m_tBitmap for further calculation
    public boolean LoadFromFile(String _sFile) {
        try {
            m_sFileName = _sFile;
            m_tBitmap = BitmapFactory.decodeFile(_sFile);
            // BitmapFactory.decodeFile returns null for an unreadable or undecodable file without
            // throwing, so that is a failure too.
            if(m_tBitmap == null) {
                m_sFileName = "";
                return false;
            }
        } catch(Exception _tError) {
            m_sFileName = "";  // File could NOT be loaded so reset any file name
            return false;
        }

        return true;
    }

    public boolean SaveToFile(String _sFile) {
        try {
            // The format to write is chosen by the file extension
            String sExtension = GetFileExtension(_sFile).toLowerCase(Locale.US);
            if(sExtension == null || sExtension.length() <= 0) {
                return false;
            }

            if(sExtension.equals(".jpg") || sExtension.equals(".jpe") || sExtension.equals(".jpeg")) {
                try(FileOutputStream fOut = new FileOutputStream(_sFile)) {
                    // Quality ranges 0 to 100; PNG is lossless and ignores the value passed below.
                    m_tBitmap.compress(Bitmap.CompressFormat.JPEG, m_iJPEGCompression, fOut);
                }
            } else if(sExtension.equals(".png")) {
                try(FileOutputStream fOut = new FileOutputStream(_sFile)) {
                    m_tBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                }
            } else if(sExtension.equals(".webp")) {
                try(FileOutputStream fOut = new FileOutputStream(_sFile)) {
                    m_tBitmap.compress(Bitmap.CompressFormat.WEBP, 100, fOut);
                }
            } else if(sExtension.equals(".gif")) {
                // Bitmap will be written as non animated GIF

                //convert to int pixels
                int picWidth = m_tBitmap.getWidth();
                int picHeight = m_tBitmap.getHeight();
                // One ARGB int per pixel, e.g. 640 x 480 = 307200 ints.
                int[] pixels = new int[picWidth * picHeight];
                m_tBitmap.getPixels(pixels, 0, m_tBitmap.getWidth(), 0, 0, m_tBitmap.getWidth(), m_tBitmap.getHeight());

                try(FileOutputStream fOut = new FileOutputStream(_sFile)) {
                    ClassPictureGIF tGIFEncoder = new ClassPictureGIF();
                    tGIFEncoder.start(fOut);
                    tGIFEncoder.addFrame(pixels, picWidth, picHeight);
                    tGIFEncoder.finish();
                }
            } else if(sExtension.equals(".bmp")) {
                // Use own BMP writer
                ClassPictureBMP tBitmap = new ClassPictureBMP();
                // The BMP writer's own result is returned, bypassing the final true.
                return tBitmap.SaveToFile(m_tBitmap, _sFile);
            } else {
                // Unsupported file extension
                return false;
            }
        } catch(Exception _tError) {
            return false;
        }

        return true;
    }

    public boolean CreatePicture(int _iWidth, int _iHeight, int _iBackgroundColor) {
        // Non-positive sizes are rejected here because Bitmap.createBitmap would throw for them.
        if((_iWidth <= 0) || (_iHeight <= 0)) {
            return false;
        }
        
        // Create new bitmap
        Bitmap tNewBitmap = Bitmap.createBitmap(_iWidth, _iHeight, Bitmap.Config.ARGB_8888);

        // Fill the new bitmap with the background color
        Canvas tCanvas = new Canvas(tNewBitmap);
        tCanvas.drawColor(_iBackgroundColor);

        // A new picture has no file, so RotateByExif leaves it as it is.
        m_tBitmap = tNewBitmap;
        m_sFileName = "";
        return true;
    }

    private void SetJPEGCompression(int _iCompression) {
        m_iJPEGCompression = _iCompression;
    }

    public Bitmap GetBitmap() {
        return m_tBitmap;
    }

    public int GetWidth() {
        if(!ImageIsValid()) {
            return 0;
        }

        return m_tBitmap.getWidth();
    }

    public int GetHeight() {
        if(!ImageIsValid()) {
            // An invalid image gives -1 here but 0 from GetWidth; test for <= 0 to cover both.
            return -1;
        }

        return m_tBitmap.getHeight();
    }

    public void SetBackgroundColor(int _iBackgroundColor) {
        m_iBackgroundColor = _iBackgroundColor;
    }

    // Rotates the image by the EXIF orientation of the loaded file
    // Returns true if Exif information could be read, otherwise false
    public boolean RotateByExif() {
        // EXIF data is read from the file, not the bitmap, so both a bitmap and its path are
        // required.
        if(!ImageIsValid() || m_sFileName == null || m_sFileName.length() <= 0) {
            return false;
        }

        try {
            ExifInterface tExifInterface = new ExifInterface(m_sFileName);
            int iOrientation = tExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only pure rotations are applied; normal, undefined and mirrored orientations leave
            // the image unchanged and still return true.
            switch (iOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    RotateByAngle(270);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    RotateByAngle(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    RotateByAngle(90);
                    break;
                default:
                    break;
            }
        } catch(Exception _tError) {
            return false;
        }

        return true;
    }

    public boolean RotateByAngle(float _fAngle) {
        if(!ImageIsValid()) {
            return false;
        }

        Matrix tMatrix = new Matrix();
        tMatrix.postRotate(_fAngle);
        // The rotated copy is sized to the rotated bounds, e.g. 400 x 300 turned by 90 becomes 300
        // x 400; filtering smooths non-right angles.
        Bitmap tSourceBitmap = Bitmap.createBitmap(m_tBitmap, 0, 0, m_tBitmap.getWidth(), m_tBitmap.getHeight(),
                tMatrix, true);

        // Redrawing onto a background-filled bitmap of the original config gives the corners left
        // by non-right angles m_iBackgroundColor instead of transparency.
        m_tBitmap = Bitmap.createBitmap(tSourceBitmap.getWidth(), tSourceBitmap.getHeight(), m_tBitmap.getConfig());
        Canvas tCanvas = new Canvas(m_tBitmap);
        tCanvas.drawColor(m_iBackgroundColor);
        tCanvas.drawBitmap(tSourceBitmap, 0, 0, null);
        // Safe to recycle because its pixels were just drawn into the new bitmap.
        tSourceBitmap.recycle();

        return true;
    }

    public boolean Flip(boolean _bFlipX, boolean _bFlipY) {
        if(!ImageIsValid()) {
            return false;
        }

        // Mirror around the center of the bitmap
        Matrix tMatrix = new Matrix();
        // Scaling by -1 around the center mirrors the image in place instead of moving it off the
        // origin.
        tMatrix.postScale(_bFlipX ? -1 : 1, _bFlipY ? -1 : 1, m_tBitmap.getWidth() / 2f, m_tBitmap.getHeight() / 2f);
        m_tBitmap = Bitmap.createBitmap(m_tBitmap, 0, 0, m_tBitmap.getWidth(), m_tBitmap.getHeight(), tMatrix, true);
        return true;
    }

    public boolean FlipY() {
        return Flip(false, true);
    }

    public boolean FlipX() {
        return Flip(true, false);
    }

    // Resize the bitmap to a new width/height
    public boolean Resize(int _iWidth, int _iHeight) {
        try {
            if(!ImageIsValid()) {
                return false;
            }

            // No filtering, so scaling is nearest-neighbour; sizes <= 0 make createScaledBitmap
            // throw, which yields false.
            m_tBitmap = Bitmap.createScaledBitmap(m_tBitmap, _iWidth, _iHeight, false);
        } catch(Exception _tError) {
            return false;
        }

        return true;
    }

    // Resize the bitmap to a new width/height but keeps the ratio between width and height if wanted
    // In that case the bitmap will be maximal 'width'/'height'
    public boolean Resize(int _iWidth, int _iHeight, boolean _bRespectLandscapePortrait, boolean _bRespectRatio) {
        try {
            if(!ImageIsValid()) {
                return false;
            }

            int iWidth = m_tBitmap.getWidth();
            int iHeight = m_tBitmap.getHeight();

            // Orientation of the given size differs from the bitmap's orientation
            if((((_iWidth > _iHeight) && (iWidth < iHeight)) || ((_iHeight > _iWidth) && (iHeight < iWidth))) && !_bRespectLandscapePortrait) {
                // Swap width and height given
                int iTemp = _iHeight;
                _iHeight = _iWidth;
                _iWidth = iTemp;
            }

            // Get the ratio 'width' into 'height' ( height = height * (width / getWidth(); ) )
            int iNewWidth;
            int iNewHeight;
            // Fit inside the box: 400 x 300 into 200 x 200 gives 200 x 150; 300 x 400 gives height
            // 266 > 200, so it becomes 150 x 200.
            if(_bRespectRatio) {
                iNewWidth = _iWidth;
                iNewHeight = (int)(((float)iHeight) * (((float)_iWidth) / (float)iWidth));
                if(iNewHeight > _iHeight) {
                    // Calculate ratio of 'height' from given 'height' by the 'getHeight'
                    iNewWidth = (int)(((float)iWidth) * (((float)_iHeight) / ((float)iHeight)));
                    iNewHeight = _iHeight;
                }
            } else {
                iNewWidth = _iWidth;
                iNewHeight = _iHeight;
            }

            return Resize(iNewWidth, iNewHeight);
        } catch(Exception _tError) {
            return false;
        }
    }

    // Crop the bitmap to a new width/height, drawing the old bitmap at the given X/Y
    public boolean Crop(int _iX, int _iY, int _iWidth, int _iHeight) {
        try {
            if(!ImageIsValid()) {
                return false;
            }

            // The old bitmap is drawn at the offset, so negative values select a region further
            // in: (-50, -50) with 100 x 100 keeps the area starting at (50, 50). Uncovered areas
            // get the background color.
            final Rect tDstRect = new Rect(0, 0, _iWidth, _iHeight);
            Bitmap tNewBitmap = Bitmap.createBitmap(tDstRect.width(), tDstRect.height(), Bitmap.Config.ARGB_8888);

            // Now draw the old bitmap onto the new bitmap
            Canvas tCanvas = new Canvas(tNewBitmap);
            tCanvas.drawColor(m_iBackgroundColor);
            tCanvas.drawBitmap(m_tBitmap, _iX, _iY, null);

            m_tBitmap = tNewBitmap;
        } catch(Exception _tError) {
            return false;
        }

        return true;
    }

    // Creates a scaled thumbnail of the loaded image as a new bitmap (based on height or width)
    public Bitmap GetThumbnailAsBitmap(int _iDesiredWidth, int _iDesiredHeight, boolean _bDrawToCenter) {
        final Rect tSrcRect;
        int iWidth, iHeight, iToCenterLeft = 0, iToCenterTop = 0;
        Bitmap tNewBitmap;
        
        try {
            if(!ImageIsValid()) {
                return null;
            }

            // Create new bitmap
            tNewBitmap = Bitmap.createBitmap(_iDesiredWidth, _iDesiredHeight, Bitmap.Config.ARGB_8888);
            Canvas tCanvas = new Canvas(tNewBitmap);
            tCanvas.drawColor(m_iBackgroundColor);

            // If the image is bigger than the desired size, scale it down to fit
            // and calculate the other side to keep the aspect ratio
            if((m_tBitmap.getWidth() > _iDesiredWidth) || (m_tBitmap.getHeight() > _iDesiredHeight)) {
                // For example, 1000 x 500 into 200 x 200: height = 200 * 0.5 = 100, so the
                // thumbnail is 200 x 100.
                if (m_tBitmap.getWidth() > m_tBitmap.getHeight()) {
                    // Calculate 'height' from the given 'width'
                    iHeight = (int) (_iDesiredWidth * ((double) m_tBitmap.getHeight() / (double) m_tBitmap.getWidth()));

                    if (iHeight > _iDesiredHeight) {
                        // Height is too big, so calculate 'width' from the given 'height'
                        iWidth = (int) (_iDesiredHeight * ((double) m_tBitmap.getWidth() / (double) m_tBitmap.getHeight()));
                        iHeight = _iDesiredHeight;
                    } else {
                        iWidth = _iDesiredWidth;
                    }

                } else {
                    // Calculate 'width' from the given 'height'
                    iWidth = (int) (_iDesiredHeight * ((double) m_tBitmap.getWidth() / (double) m_tBitmap.getHeight()));

                    if (iWidth > _iDesiredWidth) {
                        // Width is too big, so calculate 'height' from the given 'width'
                        iHeight = (int) (_iDesiredWidth * ((double) m_tBitmap.getHeight() / (double) m_tBitmap.getWidth()));
                        iWidth = _iDesiredWidth;
                    } else {
                        iHeight = _iDesiredHeight;
                    }
                }

                // Now check the width/height and clip if needed
                if((iWidth <= 0) || (iWidth > _iDesiredWidth)) {
                    iWidth = _iDesiredWidth;
                }

                if((iHeight <= 0) || (iHeight > _iDesiredHeight)) {
                    iHeight = _iDesiredHeight;
                }
            } else {
                // Image is same size or smaller, so no resize
                iHeight = m_tBitmap.getHeight();
                iWidth = m_tBitmap.getWidth();
            }

            // Old bitmap width/height
            tSrcRect = new Rect(0, 0, m_tBitmap.getWidth(), m_tBitmap.getHeight());

            // New Width/Height to fill into the destination bitmap which will be the new bitmap
            if(_bDrawToCenter) {
                // Centering halves the free space, e.g. 200 x 100 in 200 x 200 starts at top 50;
                // an odd remainder goes to the right or bottom.
                if(iWidth < _iDesiredWidth) {
                    // Draw only to the center if image is smaller than desired thumbnail, and only on the x axis
                    iToCenterLeft = (_iDesiredWidth - iWidth) / 2;
                }

                if(iHeight < _iDesiredHeight) {
                    // Draw only to the center if image is smaller than desired thumbnail, and only on the y axis
                    iToCenterTop = (_iDesiredHeight - iHeight) / 2;
                }
            }

            final Rect tDstRect = new Rect(iToCenterLeft, iToCenterTop, iToCenterLeft + iWidth, iToCenterTop + iHeight);

            // Now draw the old bitmap (thumbnail) onto the new given bitmap
            tCanvas.drawBitmap(m_tBitmap, tSrcRect, tDstRect, null);
        } catch(Exception _tError) {
            return null;
        }

        return tNewBitmap;
    }

    // Replaces the image loaded in this class by its thumbnail. Use 'GetThumbnailAsBitmap' to keep the image
    // Creates a scaled bitmap for a thumbnail from a bitmap (based on height or width)
    public boolean GetThumbnail(int _iDesiredWidth, int _iDesiredHeight, boolean _bDrawToCenter) {
        // Create and copy thumbnail bitmap to this image class
        Bitmap tBitmap = GetThumbnailAsBitmap(_iDesiredWidth, _iDesiredHeight, _bDrawToCenter);
        // On failure the current bitmap is kept.
        if(tBitmap == null) {
            return false;
        }

        m_tBitmap = tBitmap;

        return true;
    }

    protected boolean ImageIsValid() {
        // Both a null bitmap and a zero-sized one count as invalid.
        return ((m_tBitmap != null) && (m_tBitmap.getWidth() > 0) && (m_tBitmap.getHeight() > 0));
    }

    private String GetFileExtension(String _sFileName) {
        // The last dot is used, so "a.tar.gz" gives ".gz"; "/my.dir/file" gives ".dir/file", which
        // matches no format.
        if(_sFileName.lastIndexOf(".") == -1) {
            return ""; // No extension found
        } else {
            return _sFileName.substring(_sFileName.lastIndexOf("."), _sFileName.length()); // Get the extension to be returned
        }
    }
}
