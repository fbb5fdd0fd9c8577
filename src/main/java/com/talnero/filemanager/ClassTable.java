/*
 * Holds a grid of text cells as a list of String arrays, all as wide as the shared column count.
 * Reads and writes check both indices, so out-of-range writes do nothing and out-of-range or null
 * cells read as "". LoadFromFile parses a whole file into a scratch list before it touches the
 * table. SaveToFile and SaveToCSVFile share WriteFile and differ only in separator and quoting.
 */
package com.talnero.filemanager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of text cells, columns x rows. Cells never set, and cells outside the table, read as "".
 * Stored as .tab files: one row a line, cells separated by a tab.
 */
public class ClassTable {
    public static final String TAB_ENCODINGCHARSET = "UTF-8";

    private int m_iColumns = 0;
    /**
     * Each array has m_iColumns slots; new rows start as all nulls, which GetValue turns into "".
     */
    private List<String[]> m_tlRows = new ArrayList<>();

    public ClassTable() {
    }

    public ClassTable(int _iColumns, int _iRows) {
        InitTable(_iColumns, _iRows);
    }

    // Starts an empty table of the given size
    public void InitTable(int _iColumns, int _iRows) {
        m_iColumns = _iColumns;
        m_tlRows.clear();
        // A zero or negative row count adds nothing, leaving an empty table.
        AddRows(_iRows);
    }

    public void RedefineTable(int _iColumns, int _iRows) {
        InitTable(_iColumns, _iRows);
    }

    public void AddRows(int _iRows) {
        for(int iIndex = 0; iIndex < _iRows; iIndex++) {
            m_tlRows.add(new String[m_iColumns]);
        }
    }

    // Inserts an empty row at the given index
    public void InsertRow(int _iRow) {
        // An index equal to the row count is allowed and appends at the end; any other
        // out-of-range index is ignored.
        if((_iRow >= 0) && (_iRow <= m_tlRows.size())) {
            m_tlRows.add(_iRow, new String[m_iColumns]);
        }
    }

    public void DeleteRow(int _iRow) {
        if((_iRow >= 0) && (_iRow < m_tlRows.size())) {
            m_tlRows.remove(_iRow);
        }
    }

    public int GetRows() {
        return m_tlRows.size();
    }

    public String GetValue(int _iColumn, int _iRow) {
        if((_iColumn < 0) || (_iColumn >= m_iColumns) || (_iRow < 0) || (_iRow >= m_tlRows.size())) {
            return "";
        }
        String sValue = m_tlRows.get(_iRow)[_iColumn];
        return (sValue == null) ? "" : sValue;
    }

    // Returns -1 where the cell holds no number
    public int GetValueAsInt(int _iColumn, int _iRow) {
        try {
            // Trimming lets " 12 " parse as 12; an empty or missing cell also gives -1.
            return Integer.parseInt(GetValue(_iColumn, _iRow).trim());
        } catch(Exception ignored) {
            return -1;
        }
    }

    public boolean GetValueAsBoolean(int _iColumn, int _iRow) {
        // Only the exact lowercase "true" reads as true; anything else, "" included, is false.
        return GetValue(_iColumn, _iRow).equals(String.valueOf(true));
    }

    public void SetValue(int _iColumn, int _iRow, String _sValue) {
        if((_iColumn >= 0) && (_iColumn < m_iColumns) && (_iRow >= 0) && (_iRow < m_tlRows.size())) {
            m_tlRows.get(_iRow)[_iColumn] = _sValue;
        }
    }

    public void SetValue(int _iColumn, int _iRow, int _iValue) {
        SetValue(_iColumn, _iRow, String.valueOf(_iValue));
    }

    public void SetValue(int _iColumn, int _iRow, boolean _bValue) {
        SetValue(_iColumn, _iRow, String.valueOf(_bValue));
    }

    // Replaces the table by the file's rows; false (table unchanged) for a missing or unreadable file
    public boolean LoadFromFile(String _sFile) {
        List<String[]> tlRows = new ArrayList<>();
        int iColumns = 0;
        try(BufferedReader tReader = new BufferedReader(new InputStreamReader(new FileInputStream(_sFile), TAB_ENCODINGCHARSET))) {
            String sLine;
            while((sLine = tReader.readLine()) != null) {
                // The -1 limit keeps trailing empty cells, so "a\tb\t" gives three cells and an
                // empty line gives one empty cell.
                String[] saCells = sLine.split("\t", -1);
                iColumns = Math.max(iColumns, saCells.length);
                tlRows.add(saCells);
            }
        } catch(Exception tError) {
            return false;
        }

        // The width only grows: a 2-column table loading a file whose widest line has 3 cells
        // becomes 3 columns, while a file of 1-cell lines leaves it at 2.
        m_iColumns = Math.max(iColumns, m_iColumns);
        // Clearing only here, after the reader finished without error, is what keeps the old rows
        // when reading fails.
        m_tlRows.clear();
        for(String[] saCells : tlRows) {
            String[] saRow = new String[m_iColumns];
            // Copying into a row of m_iColumns slots pads shorter lines with nulls; it cannot
            // overrun, since m_iColumns is at least every line's length.
            System.arraycopy(saCells, 0, saRow, 0, saCells.length);
            m_tlRows.add(saRow);
        }
        return true;
    }

    public boolean SaveToFile(String _sFile) {
        return WriteFile(_sFile, "\t", false);
    }

    // Cells holding a comma, quote or line break are quoted, with quotes doubled
    public boolean SaveToCSVFile(String _sFile) {
        return WriteFile(_sFile, ",", true);
    }

    private boolean WriteFile(String _sFile, String _sSeparator, boolean _bQuote) {
        try(Writer tWriter = new OutputStreamWriter(new FileOutputStream(_sFile), TAB_ENCODINGCHARSET)) {
            for(int iRow = 0; iRow < m_tlRows.size(); iRow++) {
                StringBuilder sbLine = new StringBuilder();
                // Every row is written with m_iColumns cells, so a three-column row with only its
                // first cell set still gets its separators: "a\t\t".
                for(int iColumn = 0; iColumn < m_iColumns; iColumn++) {
                    String sValue = GetValue(iColumn, iRow);
                    // (?s) lets the dot match line breaks, so a cell with an inner newline is
                    // caught; a cell a"b is written as "a""b".
                    if(_bQuote && sValue.matches("(?s).*[,\"\r\n].*")) {
                        sValue = "\"" + sValue.replace("\"", "\"\"") + "\"";
                    }
                    sbLine.append(iColumn > 0 ? _sSeparator : "").append(sValue);
                }
                // Each row, the last one included, ends with a single "\n".
                tWriter.write(sbLine.append("\n").toString());
            }
        } catch(Exception tError) {
            return false;
        }
        return true;
    }
}
