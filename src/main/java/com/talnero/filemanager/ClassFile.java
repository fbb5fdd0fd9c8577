package com.talnero.filemanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * File system access for every screen. Paths use "/"; listed folders end with "/" (their caption
 * from GetFileName keeps it, e.g. "sub/"), while folder helpers return folders without it ("/"
 * stays "/").
 */
public class ClassFile {
    public final static int m_ciDefShredIterations = 3;
    private final static int m_ciThumbSize = 96;  // Longest side of a list thumbnail, at most
    private final static int m_ciBufferSize = 64 * 1024;
    private final static String m_csProviderAuthority = "com.talnero.filemanager.fileprovider";

    private Context m_tContext;
    private boolean m_bDirectoriesOnTop = true;
    private boolean m_bSortAscending = true;
    private boolean m_bCheckFileExtensions = false;
    private boolean m_bShowHiddenFiles = false;
    private String m_sFileExtensions = "";
    private int m_iShredIterations = m_ciDefShredIterations;
    // Counters of the last GetDirectoryContent call
    private int m_iCurrentDirectories = 0;
    private int m_iCurrentFiles = 0;
    private int m_iTotalDirectories = 0;
    private int m_iTotalFiles = 0;

    public ClassFile(Context _tContext) {
        m_tContext = _tContext;
    }

    public void SetDirectoriesOnTop(boolean _bValue) { m_bDirectoriesOnTop = _bValue; }
    public void SetSortAscending(boolean _bValue) { m_bSortAscending = _bValue; }
    public void SetCheckFileExtensions(boolean _bValue) { m_bCheckFileExtensions = _bValue; }
    public void SetFileExtensions(String _sExtensions) { m_sFileExtensions = _sExtensions; }
    public void SetShowHiddenFiles(boolean _bValue) { m_bShowHiddenFiles = _bValue; }
    public void SetShredIterations(int _iIterations) { m_iShredIterations = _iIterations; }

    public int GetCurrentDirectories() { return m_iCurrentDirectories; }
    public int GetCurrentFiles() { return m_iCurrentFiles; }
    public int GetTotalDirectories() { return m_iTotalDirectories; }
    public int GetTotalFiles() { return m_iTotalFiles; }

    //*************************************************************************************************
    // Listing

    /**
     * Full paths: ".." first (except in "/"), then folders ending with "/" and files, filtered and
     * sorted by the settings. An unreadable folder gives only "..", so the way back stays.
     */
    public List<String> GetDirectoryContent(String _sFolder) {
        List<String> tResult = new ArrayList<String>();
        List<File> tEntries = new ArrayList<File>();
        Set<File> tDirs = new HashSet<File>();
        m_iCurrentDirectories = m_iCurrentFiles = m_iTotalDirectories = m_iTotalFiles = 0;

        File[] tFiles = new File(_sFolder).listFiles();
        if(tFiles == null) tFiles = new File[0];
        for(File tFile : tFiles) {
            boolean bDir = tFile.isDirectory();
            if(bDir) m_iTotalDirectories++; else m_iTotalFiles++;
            if(!m_bShowHiddenFiles && tFile.getName().startsWith(".")) continue;
            if(!bDir && m_bCheckFileExtensions && !HasExtension(tFile.getName(), m_sFileExtensions)) continue;
            if(bDir) { tDirs.add(tFile); m_iCurrentDirectories++; } else m_iCurrentFiles++;
            tEntries.add(tFile);
        }
        SortEntries(tEntries, tDirs);

        if(!CutSlashFromFolder(_sFolder).equals("/")) tResult.add(AddPathSeparator(_sFolder) + "..");
        for(File tFile : tEntries) tResult.add(tFile.getPath() + (tDirs.contains(tFile) ? "/" : ""));
        return tResult;
    }

    /**
     * Entries below the folder whose names match the query (wildcards * and ?, without one it
     * matches anywhere in the name); ".." first only when something matched.
     */
    public List<String> SearchDirectoryContent(String _sFolder, String _sQuery, boolean _bIgnoreCase, boolean _bSubfolders) {
        List<String> tResult = new ArrayList<String>();
        String sQuery = _sQuery;
        if(sQuery.indexOf('*') < 0 && sQuery.indexOf('?') < 0) sQuery = "*" + sQuery + "*";
        SearchFolder(new File(_sFolder), WildcardToPattern(sQuery, _bIgnoreCase), _bSubfolders, tResult);
        if(!tResult.isEmpty()) tResult.add(0, AddPathSeparator(_sFolder) + "..");
        return tResult;
    }

    private void SearchFolder(File _tFolder, Pattern _tPattern, boolean _bSubfolders, List<String> _tResult) {
        File[] tFiles = _tFolder.listFiles();
        if(tFiles == null) return;
        List<File> tEntries = new ArrayList<File>();
        Set<File> tDirs = new HashSet<File>();
        for(File tFile : tFiles) {
            if(!m_bShowHiddenFiles && tFile.getName().startsWith(".")) continue;
            if(tFile.isDirectory()) tDirs.add(tFile);
            tEntries.add(tFile);
        }
        SortEntries(tEntries, tDirs);
        for(File tFile : tEntries) {
            boolean bDir = tDirs.contains(tFile);
            if(_tPattern.matcher(tFile.getName()).matches()) _tResult.add(tFile.getPath() + (bDir ? "/" : ""));
            // Links are not followed, so a link loop cannot recurse forever
            if(bDir && _bSubfolders && !IsLink(tFile)) SearchFolder(tFile, _tPattern, true, _tResult);
        }
    }

    // By name ignoring case, folders first when DirectoriesOnTop is set
    private void SortEntries(List<File> _tEntries, final Set<File> _tDirs) {
        Collections.sort(_tEntries, new Comparator<File>() {
            @Override
            public int compare(File _tA, File _tB) {
                boolean bDirA = _tDirs.contains(_tA);
                if(m_bDirectoriesOnTop && bDirA != _tDirs.contains(_tB)) return bDirA ? -1 : 1;
                int iResult = _tA.getName().compareToIgnoreCase(_tB.getName());
                return m_bSortAscending ? iResult : -iResult;
            }
        });
    }

    //*************************************************************************************************
    // Path helpers

    // "/a/b/c.txt" gives "c.txt", a listed folder "/a/b/sub/" gives "sub/", "/a/b/.." gives ".."
    public String GetFileName(String _sPath) {
        String sPath = CutSlashFromFolder(_sPath);
        String sName = sPath.substring(sPath.lastIndexOf("/") + 1);
        if(sPath.length() < _sPath.length()) sName = sName + "/";
        return sName;
    }

    // The folder holding the entry: "/a/b/sub/" and "/a/b/c.txt" give "/a/b"
    public String GetFileFolder(String _sPath) {
        return GetPreviousFolder(_sPath);
    }

    // Name of the folder holding the entry: "/a/b/c.txt" gives "b" (or "b/" unless cut)
    public String GetFileFolderName(String _sPath, boolean _bCutSlash) {
        String sFolder = GetFileFolder(_sPath);
        String sName = sFolder.substring(sFolder.lastIndexOf("/") + 1);
        return (_bCutSlash || sName.length() == 0) ? sName : sName + "/";
    }

    // From the last dot of the name, with the dot: "a.tar.gz" gives ".gz", "" when none
    public String GetFileExtension(String _sPath) {
        String sName = GetFileName(CutSlashFromFolder(_sPath));
        int iDot = sName.lastIndexOf(".");
        return iDot == -1 ? "" : sName.substring(iDot);
    }

    public String GetFileNameNoExtension(String _sPath) {
        String sName = GetFileName(CutSlashFromFolder(_sPath));
        return sName.substring(0, sName.length() - GetFileExtension(_sPath).length());
    }

    public String GetNextFolder(String _sFolder, String _sName) {
        return AddPathSeparator(_sFolder) + _sName;
    }

    // Parent without trailing slash: "/a/b/" and "/a/b" give "/a", "/x" and "/" give "/"
    public String GetPreviousFolder(String _sPath) {
        String sPath = CutSlashFromFolder(_sPath);
        int iSlash = sPath.lastIndexOf("/");
        if(iSlash > 0) return sPath.substring(0, iSlash);
        return iSlash == 0 ? "/" : "";
    }

    // Removes one trailing slash; "/" stays "/"
    public String CutSlashFromFolder(String _sFolder) {
        if(_sFolder.length() > 1 && _sFolder.endsWith("/")) return _sFolder.substring(0, _sFolder.length() - 1);
        return _sFolder;
    }

    // Appends "/" when missing; "" stays "" so a bare name stays a bare name
    public String AddPathSeparator(String _sFolder) {
        if(_sFolder.length() == 0 || _sFolder.endsWith("/")) return _sFolder;
        return _sFolder + "/";
    }

    /**
     * True when the name matches one of the ";" separated wildcard patterns ("*.jpg; *.png"),
     * ignoring case and blanks around a pattern.
     */
    public boolean HasExtension(String _sPath, String _sPatterns) {
        String sName = GetFileName(_sPath);
        for(String sPattern : _sPatterns.split(";")) {
            sPattern = sPattern.trim();
            if(sPattern.length() == 0) continue;
            if(WildcardToPattern(sPattern, true).matcher(sName).matches()) return true;
        }
        return false;
    }

    private Pattern WildcardToPattern(String _sWildcard, boolean _bIgnoreCase) {
        StringBuilder tRegex = new StringBuilder();
        for(char cChar : _sWildcard.toCharArray()) {
            if(cChar == '*') tRegex.append(".*");
            else if(cChar == '?') tRegex.append(".");
            else tRegex.append(Pattern.quote(String.valueOf(cChar)));
        }
        return Pattern.compile(tRegex.toString(), _bIgnoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    }

    //*************************************************************************************************
    // Information

    public boolean IsDirectory(String _sPath) { return new File(_sPath).isDirectory(); }
    public boolean IsReadable(String _sPath) { return new File(_sPath).canRead(); }
    public long GetFileSize(String _sPath) { return new File(_sPath).length(); }
    public String GetFileSizeAsString(String _sPath) { return SizeToString(GetFileSize(_sPath)); }
    public String GetTotalSpaceAsString(String _sPath) { return SizeToString(new File(_sPath).getTotalSpace()); }
    public String GetFreeSpaceAsString(String _sPath) { return SizeToString(new File(_sPath).getFreeSpace()); }

    public String GetFileDateAsString(String _sPath) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(new File(_sPath).lastModified()));
    }

    // "drwx" style: type, then read, write, execute for this app
    public String GetFileRights(String _sPath) {
        File tFile = new File(_sPath);
        return (tFile.isDirectory() ? "d" : "-") + (tFile.canRead() ? "r" : "-") + (tFile.canWrite() ? "w" : "-") + (tFile.canExecute() ? "x" : "-");
    }

    // From the extension; null when unknown
    public String GetMimeType(String _sPath) {
        String sExtension = GetFileExtension(_sPath);
        if(sExtension.length() < 2) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension.substring(1).toLowerCase(Locale.US));
    }

    // "123 B", "1.5 KB", "2.0 MB"
    private String SizeToString(long _lSize) {
        if(_lSize < 1024) return _lSize + " B";
        String[] sUnits = {"KB", "MB", "GB", "TB"};
        double dSize = _lSize / 1024.0;
        int iUnit = 0;
        while(dSize >= 1024 && iUnit < sUnits.length - 1) { dSize /= 1024; iUnit++; }
        return String.format(Locale.US, "%.1f %s", dSize, sUnits[iUnit]);
    }

    //*************************************************************************************************
    // Changes

    // False when it exists or cannot be created
    public boolean CreateFile(String _sPath) {
        try {
            return new File(_sPath).createNewFile();
        } catch(Exception _tError) {
            return false;
        }
    }

    public boolean CreateFolder(String _sPath) { return new File(_sPath).mkdir(); }

    // A folder goes with its contents; _bKeepFolder empties it only
    public boolean DeleteFile(String _sPath, boolean _bKeepFolder) { return RemoveFile(new File(_sPath), _bKeepFolder, false); }

    // Every byte is overwritten m_iShredIterations times before the delete; folders: each file inside
    public boolean ShredFile(String _sPath, boolean _bKeepFolder) { return RemoveFile(new File(_sPath), _bKeepFolder, true); }

    private boolean RemoveFile(File _tFile, boolean _bKeepFolder, boolean _bShred) {
        boolean bResult = true;
        // A link is removed itself; its target is neither emptied nor overwritten
        boolean bLink = IsLink(_tFile);
        if(_tFile.isDirectory() && !bLink) {
            File[] tFiles = _tFile.listFiles();
            if(tFiles == null) return false;
            for(File tFile : tFiles) bResult = RemoveFile(tFile, false, _bShred) && bResult;
            if(_bKeepFolder) return bResult;
        } else if(_bShred && !bLink && _tFile.isFile()) {
            bResult = OverwriteFile(_tFile);
        }
        return bResult && _tFile.delete();
    }

    private boolean OverwriteFile(File _tFile) {
        try(RandomAccessFile tFile = new RandomAccessFile(_tFile, "rw")) {
            long lLength = tFile.length();
            byte[] tBuffer = new byte[m_ciBufferSize];
            Random tRandom = new Random();
            for(int iPass = 0; iPass < m_iShredIterations; iPass++) {
                tFile.seek(0);
                for(long lPos = 0; lPos < lLength; lPos += tBuffer.length) {
                    tRandom.nextBytes(tBuffer);
                    tFile.write(tBuffer, 0, (int)Math.min(tBuffer.length, lLength - lPos));
                }
                tFile.getFD().sync();  // Each pass reaches the disk
            }
        } catch(Exception _tError) {
            return false;
        }
        return true;
    }

    // A link's canonical path differs from its own path (with the parent resolved)
    private boolean IsLink(File _tFile) {
        try {
            File tParent = _tFile.getAbsoluteFile().getParentFile();
            if(tParent == null) return false;
            File tFile = new File(tParent.getCanonicalFile(), _tFile.getName());
            return !tFile.getCanonicalFile().equals(tFile.getAbsoluteFile());
        } catch(Exception _tError) {
            return false;
        }
    }

    // False when the target exists and _bOverwrite is not set
    public boolean RenameFile(String _sSrc, String _sDst, boolean _bOverwrite) {
        File tDst = new File(_sDst);
        if(!_bOverwrite && tDst.exists()) return false;
        return new File(_sSrc).renameTo(tDst);
    }

    // Folders with their contents; an existing target file is overwritten
    public boolean CopyFile(String _sSrc, String _sDst) {
        File tSrc = new File(_sSrc);
        File tDst = new File(_sDst);
        // Never onto itself or into its own subfolder
        if((tDst.getAbsolutePath() + "/").startsWith(tSrc.getAbsolutePath() + "/")) return false;
        if(tSrc.isDirectory()) {
            File[] tFiles = tSrc.listFiles();
            if(tFiles == null || (!tDst.isDirectory() && !tDst.mkdir())) return false;
            boolean bResult = true;
            for(File tFile : tFiles) bResult = CopyFile(tFile.getPath(), new File(tDst, tFile.getName()).getPath()) && bResult;
            return bResult;
        }
        try(InputStream tIn = new FileInputStream(tSrc); OutputStream tOut = new FileOutputStream(tDst)) {
            byte[] tBuffer = new byte[m_ciBufferSize];
            int iRead;
            while((iRead = tIn.read(tBuffer)) > 0) tOut.write(tBuffer, 0, iRead);
        } catch(Exception _tError) {
            return false;
        }
        return true;
    }

    // Rename, else (e.g. another volume) copy then delete
    public boolean MoveFile(String _sSrc, String _sDst) {
        if(new File(_sSrc).renameTo(new File(_sDst))) return true;
        return CopyFile(_sSrc, _sDst) && DeleteFile(_sSrc, false);
    }

    public boolean SaveStringToFile(String _sPath, String _sText, String _sCharset) {
        try(OutputStream tOut = new FileOutputStream(_sPath)) {
            tOut.write(_sText.getBytes(_sCharset));
        } catch(Exception _tError) {
            return false;
        }
        return true;
    }

    public String LoadStringFromFilePartial(String _sPath, String _sCharset, int _iStart, int _iSize) {
        byte[] tContent = LoadByteArrayFromFilePartial(_sPath, _iStart, _iSize);
        try {
            return tContent == null ? null : new String(tContent, _sCharset);
        } catch(Exception _tError) {
            return null;
        }
    }

    // Up to _iSize bytes from _iStart (fewer at the end of the file); null on failure
    public byte[] LoadByteArrayFromFilePartial(String _sPath, int _iStart, int _iSize) {
        try(RandomAccessFile tFile = new RandomAccessFile(_sPath, "r")) {
            byte[] tContent = new byte[(int)Math.max(0, Math.min(_iSize, tFile.length() - _iStart))];
            tFile.seek(_iStart);
            tFile.readFully(tContent);
            return tContent;
        } catch(Exception _tError) {
            return null;
        }
    }

    //*************************************************************************************************
    // Rename pattern placeholders

    public String InjectNameIntoName(String _sPattern, String _sName) { return _sPattern.replace("%N", _sName); }
    public String InjectFolderIntoName(String _sPattern, String _sFolder) { return _sPattern.replace("%F", _sFolder); }

    // %C becomes the running number, zero-padded to the digits of the total: 3 of 12 gives "03"
    public String InjectNumberIntoName(String _sPattern, int _iIndex, int _iTotal) {
        String sNumber = String.format(Locale.US, "%0" + String.valueOf(_iTotal).length() + "d", _iIndex);
        return _sPattern.replace("%C", sNumber);
    }

    //*************************************************************************************************
    // Android side

    public String GetInternalStorage() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // Root of the first removable volume ("/storage/XXXX-XXXX/Android/..." gives "/storage/XXXX-XXXX")
    public String GetExternalStorage() {
        try {
            for(File tDir : m_tContext.getExternalFilesDirs(null)) {
                if(tDir == null || !Environment.isExternalStorageRemovable(tDir)) continue;
                String sPath = tDir.getAbsolutePath();
                int iAndroid = sPath.indexOf("/Android/");
                return iAndroid > 0 ? sPath.substring(0, iAndroid) : sPath;
            }
        } catch(Exception _tError) {
        }
        return "/storage";
    }

    // Opens the file in another app through a content URI; no app for it: a Toast
    public boolean ExecuteFileIntent(String _sPath, String _sErrorMessage) {
        try {
            Uri tUri = FileProvider.getUriForFile(m_tContext, m_csProviderAuthority, new File(_sPath));
            Intent tIntent = new Intent(Intent.ACTION_VIEW);
            tIntent.setDataAndType(tUri, GetMimeType(_sPath));
            tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            m_tContext.startActivity(tIntent);
        } catch(Exception _tError) {
            // No app for the type (ActivityNotFoundException) or no URI for the path
            Toast.makeText(m_tContext, _sErrorMessage, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public Drawable ExtractAPKIcon(String _sPath, int _iDefaultId) {
        try {
            PackageManager tManager = m_tContext.getPackageManager();
            PackageInfo tInfo = tManager.getPackageArchiveInfo(_sPath, 0);
            if(tInfo != null && tInfo.applicationInfo != null) {
                // Without the paths the icon cannot be read from the archive
                tInfo.applicationInfo.sourceDir = _sPath;
                tInfo.applicationInfo.publicSourceDir = _sPath;
                return tInfo.applicationInfo.loadIcon(tManager);
            }
        } catch(Exception _tError) {
        }
        return ContextCompat.getDrawable(m_tContext, _iDefaultId);
    }

    // Decoded with sampling so the longest side is at most m_ciThumbSize
    public Bitmap ExtractImageThumbnail(String _sPath, int _iDefaultId) {
        try {
            BitmapFactory.Options tOptions = new BitmapFactory.Options();
            tOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(_sPath, tOptions);
            int iSize = Math.max(tOptions.outWidth, tOptions.outHeight);
            int iSample = 1;
            while(iSize / iSample > m_ciThumbSize) iSample *= 2;
            tOptions.inJustDecodeBounds = false;
            tOptions.inSampleSize = iSample;
            Bitmap tBitmap = BitmapFactory.decodeFile(_sPath, tOptions);
            if(tBitmap != null) return tBitmap;
        } catch(Exception _tError) {
        }
        return BitmapFactory.decodeResource(m_tContext.getResources(), _iDefaultId);
    }

    public Bitmap ExtractVideoThumbnail(String _sPath, int _iDefaultId) {
        try {
            Bitmap tBitmap = ThumbnailUtils.createVideoThumbnail(_sPath, MediaStore.Images.Thumbnails.MICRO_KIND);
            if(tBitmap != null) return tBitmap;
        } catch(Exception _tError) {
        }
        return BitmapFactory.decodeResource(m_tContext.getResources(), _iDefaultId);
    }
}
