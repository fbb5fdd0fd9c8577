package com.talnero.filemanager;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a bitmap as an uncompressed 24-bit BMP (BITMAPFILEHEADER + BITMAPINFOHEADER); alpha is dropped.
 */
public class ClassPictureBMP {
    private final static int m_ciHeaderSize = 14 + 40;

    public boolean SaveToFile(Bitmap _tBitmap, String _sFile) {
        try(OutputStream tOut = new BufferedOutputStream(new FileOutputStream(_sFile))) {
            int iWidth = _tBitmap.getWidth();
            int iHeight = _tBitmap.getHeight();
            // Every row is padded to a multiple of 4 bytes, e.g. width 5 gives 15 + 1 bytes
            int iRowSize = (iWidth * 3 + 3) & ~3;
            int iImageSize = iRowSize * iHeight;

            ByteBuffer tHeader = ByteBuffer.allocate(m_ciHeaderSize).order(ByteOrder.LITTLE_ENDIAN);
            // BITMAPFILEHEADER: signature, file size, reserved, offset of the pixel data
            tHeader.put((byte)'B').put((byte)'M').putInt(m_ciHeaderSize + iImageSize).putInt(0).putInt(m_ciHeaderSize);
            // BITMAPINFOHEADER: size, width, height (positive = bottom-up), planes, bits per pixel,
            // no compression, image size, 72 dpi as pixels per metre, no palette
            tHeader.putInt(40).putInt(iWidth).putInt(iHeight).putShort((short)1).putShort((short)24).putInt(0)
                    .putInt(iImageSize).putInt(2835).putInt(2835).putInt(0).putInt(0);
            tOut.write(tHeader.array());

            int[] iaPixels = new int[iWidth];
            byte[] baRow = new byte[iRowSize]; // padding bytes stay 0
            // Rows are stored from the bottom row up, each pixel as blue, green, red
            for(int iY = iHeight - 1; iY >= 0; iY--) {
                _tBitmap.getPixels(iaPixels, 0, iWidth, 0, iY, iWidth, 1);
                for(int iX = 0; iX < iWidth; iX++) {
                    int iColor = iaPixels[iX];
                    baRow[iX * 3] = (byte)iColor;
                    baRow[iX * 3 + 1] = (byte)(iColor >> 8);
                    baRow[iX * 3 + 2] = (byte)(iColor >> 16);
                }
                tOut.write(baRow);
            }
        } catch(Exception _tError) {
            return false;
        }

        return true;
    }
}
