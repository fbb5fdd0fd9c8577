package com.talnero.filemanager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Writes one non-animated GIF89a image: a 256-entry global colour table, one image, LZW data in
 * sub-blocks and the trailer. The caller owns the stream; finish() flushes but does not close it.
 */
public class ClassPictureGIF {
    private final static int m_ciClearCode = 256;
    private final static int m_ciEndCode = 257;
    private final static int m_ciMaxCodes = 4096; // 12 bit codes
    private final static int m_ciHashSize = 8192; // more than twice the codes, so probing stays short

    private OutputStream m_tOut = null;
    private final byte[] m_baBlock = new byte[255];
    private int m_iBlockSize = 0;
    private int m_iBitBuffer = 0;
    private int m_iBitCount = 0;
    private int m_iCodeSize = 9;

    public void start(OutputStream _tOut) throws IOException {
        m_tOut = _tOut;
        m_tOut.write("GIF89a".getBytes(StandardCharsets.US_ASCII));
    }

    public void addFrame(int[] _iaPixels, int _iWidth, int _iHeight) throws IOException {
        byte[] baPalette = new byte[256 * 3];
        byte[] baIndices = new byte[_iaPixels.length];
        MapColors(_iaPixels, baIndices, baPalette);

        // Logical screen descriptor: global table present, 8 bits per primary, 2^(7+1) entries
        WriteShort(_iWidth);
        WriteShort(_iHeight);
        m_tOut.write(0xF7);
        m_tOut.write(0); // background colour index
        m_tOut.write(0); // no aspect ratio
        m_tOut.write(baPalette);

        // Image descriptor: whole screen, no local table, not interlaced
        m_tOut.write(0x2C);
        WriteShort(0);
        WriteShort(0);
        WriteShort(_iWidth);
        WriteShort(_iHeight);
        m_tOut.write(0);

        m_tOut.write(8); // LZW minimum code size
        Compress(baIndices);
        m_tOut.write(0); // block terminator
    }

    public void finish() throws IOException {
        m_tOut.write(0x3B); // trailer
        m_tOut.flush();
    }

    // Up to 256 distinct colours are kept exactly, otherwise every pixel gets the nearest colour
    // of a 6 x 7 x 6 cube (252 entries); alpha is dropped
    private void MapColors(int[] _iaPixels, byte[] _baIndices, byte[] _baPalette) {
        HashMap<Integer, Integer> tColors = new HashMap<>();
        for(int i = 0; i < _iaPixels.length; i++) {
            int iColor = _iaPixels[i] & 0xFFFFFF;
            Integer iIndex = tColors.get(iColor);
            if(iIndex == null) {
                if(tColors.size() == 256) {
                    tColors = null;
                    break;
                }
                iIndex = tColors.size();
                tColors.put(iColor, iIndex);
                _baPalette[iIndex * 3] = (byte)(iColor >> 16);
                _baPalette[iIndex * 3 + 1] = (byte)(iColor >> 8);
                _baPalette[iIndex * 3 + 2] = (byte)iColor;
            }
            _baIndices[i] = (byte)(int)iIndex;
        }

        if(tColors != null) {
            return;
        }

        Arrays.fill(_baPalette, (byte)0);
        for(int i = 0; i < 252; i++) {
            _baPalette[i * 3] = (byte)((i / 42) * 255 / 5);
            _baPalette[i * 3 + 1] = (byte)(((i / 6) % 7) * 255 / 6);
            _baPalette[i * 3 + 2] = (byte)((i % 6) * 255 / 5);
        }
        for(int i = 0; i < _iaPixels.length; i++) {
            int iColor = _iaPixels[i];
            // Nearest level per channel, e.g. red 200 gives level (1000 + 127) / 255 = 4 (value 204)
            int iRed = (((iColor >> 16) & 0xFF) * 5 + 127) / 255;
            int iGreen = (((iColor >> 8) & 0xFF) * 6 + 127) / 255;
            int iBlue = ((iColor & 0xFF) * 5 + 127) / 255;
            _baIndices[i] = (byte)((iRed * 7 + iGreen) * 6 + iBlue);
        }
    }

    // Variable-length LZW: codes start at 9 bits and grow to 12; a full table is reset by a clear code
    private void Compress(byte[] _baIndices) throws IOException {
        int[] iaKeys = new int[m_ciHashSize];
        int[] iaCodes = new int[m_ciHashSize];
        Arrays.fill(iaKeys, -1);
        int iNextCode = m_ciEndCode + 1;
        m_iCodeSize = 9;
        m_iBitBuffer = 0;
        m_iBitCount = 0;
        m_iBlockSize = 0;

        WriteCode(m_ciClearCode);
        int iPrefix = _baIndices[0] & 0xFF;
        for(int i = 1; i < _baIndices.length; i++) {
            int iPixel = _baIndices[i] & 0xFF;
            // A string is its prefix code plus one pixel index
            int iKey = (iPrefix << 8) | iPixel;
            int iSlot = (iKey * 0x9E3779B1) >>> 19;
            while(iaKeys[iSlot] != -1 && iaKeys[iSlot] != iKey) {
                iSlot = (iSlot + 1) & (m_ciHashSize - 1);
            }
            if(iaKeys[iSlot] == iKey) {
                iPrefix = iaCodes[iSlot];
                continue;
            }

            WriteData(iPrefix, iNextCode);
            if(iNextCode < m_ciMaxCodes) {
                iaKeys[iSlot] = iKey;
                iaCodes[iSlot] = iNextCode++;
            } else {
                WriteCode(m_ciClearCode);
                Arrays.fill(iaKeys, -1);
                iNextCode = m_ciEndCode + 1;
                m_iCodeSize = 9;
            }
            iPrefix = iPixel;
        }
        WriteData(iPrefix, iNextCode);
        WriteCode(m_ciEndCode);

        if(m_iBitCount > 0) {
            WriteByte(m_iBitBuffer & 0xFF);
        }
        FlushBlock();
    }

    // The decoder adds its table entry one code later than the encoder, so the width grows once the
    // next free code (before this code's entry is added) no longer fits
    private void WriteData(int _iCode, int _iNextCode) throws IOException {
        WriteCode(_iCode);
        if(_iNextCode >= (1 << m_iCodeSize) && m_iCodeSize < 12) {
            m_iCodeSize++;
        }
    }

    // Codes are packed from the least significant bit up
    private void WriteCode(int _iCode) throws IOException {
        m_iBitBuffer |= _iCode << m_iBitCount;
        m_iBitCount += m_iCodeSize;
        while(m_iBitCount >= 8) {
            WriteByte(m_iBitBuffer & 0xFF);
            m_iBitBuffer >>>= 8;
            m_iBitCount -= 8;
        }
    }

    private void WriteByte(int _iByte) throws IOException {
        m_baBlock[m_iBlockSize++] = (byte)_iByte;
        if(m_iBlockSize == m_baBlock.length) {
            FlushBlock();
        }
    }

    // Sub-block: a length byte of at most 255, then the data
    private void FlushBlock() throws IOException {
        if(m_iBlockSize > 0) {
            m_tOut.write(m_iBlockSize);
            m_tOut.write(m_baBlock, 0, m_iBlockSize);
            m_iBlockSize = 0;
        }
    }

    private void WriteShort(int _iValue) throws IOException {
        m_tOut.write(_iValue & 0xFF);
        m_tOut.write((_iValue >> 8) & 0xFF);
    }
}
