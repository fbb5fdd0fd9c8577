/*
 * Keeps named string parameters in a two-column ClassTable, one row per name, with typed reads and
 * writes on top. Every getter and setter finds its row through FindParameter. A name that is
 * absent gives the caller's default on read and a new appended row on write. Loading resets the
 * table to two columns before reading the file; saving writes the table as it stands.
 */
package com.talnero.filemanager;

/**
 * Named parameters kept in a two-column ClassTable (name, value), stored as a .tab file.
 */
public class ClassSettings {
    private static final int m_ciColumnName = 0;
    private static final int m_ciColumnValue = 1;

    private ClassTable m_tTable = new ClassTable(2, 0);

    // A missing file leaves no parameters
    public boolean LoadFromFile(String _sFile) {
        // The reset matters because ClassTable.LoadFromFile keeps the wider of its current and the
        // file's column count, and keeps its old rows when the file cannot be read.
        m_tTable.RedefineTable(2, 0);
        return m_tTable.LoadFromFile(_sFile);
    }

    public boolean SaveToFile(String _sFile) {
        return m_tTable.SaveToFile(_sFile);
    }

    public String GetParameter(String _sName, String _sDefault) {
        int iRow = FindParameter(_sName);
        return (iRow < 0) ? _sDefault : m_tTable.GetValue(m_ciColumnValue, iRow);
    }

    public boolean GetParameterAsBoolean(String _sName, boolean _bDefault) {
        String sValue = GetParameter(_sName, "");
        // Only the exact lowercase strings count; "TRUE", "yes" or a missing name (read as "") all
        // give the default.
        if(sValue.equals("true") || sValue.equals("false")) {
            return Boolean.parseBoolean(sValue);
        }
        return _bDefault;
    }

    public int GetParameterAsInteger(String _sName, int _iDefault) {
        try {
            // A missing name reads as "", which fails to parse and falls back to the default; the
            // value is not trimmed, so " 3" also gives the default.
            return Integer.parseInt(GetParameter(_sName, ""));
        } catch(Exception ignored) {
            return _iDefault;
        }
    }

    // Adds the name or replaces its value
    public void SetParameter(String _sName, String _sValue) {
        int iRow = FindParameter(_sName);
        if(iRow < 0) {
            m_tTable.AddRows(1);
            iRow = m_tTable.GetRows() - 1;
            m_tTable.SetValue(m_ciColumnName, iRow, _sName);
        }
        m_tTable.SetValue(m_ciColumnValue, iRow, _sValue);
    }

    public void SetParameter(String _sName, boolean _bValue) {
        SetParameter(_sName, String.valueOf(_bValue));
    }

    public void SetParameter(String _sName, int _iValue) {
        SetParameter(_sName, String.valueOf(_iValue));
    }

    private int FindParameter(String _sName) {
        for(int iRow = 0; iRow < m_tTable.GetRows(); iRow++) {
            // Linear scan where the first match wins: if a loaded file repeats a name, reads and
            // writes both use its earliest row.
            if(m_tTable.GetValue(m_ciColumnName, iRow).equals(_sName)) {
                return iRow;
            }
        }
        return -1;
    }
}
