/*
 * Checks ClassTable cell access, type conversions, row insert and delete, round trips through its
 * own file format and CSV export. It also checks ClassSettings typed parameters and their file
 * persistence. Each test works on fresh objects and on files in a JUnit temporary folder. The
 * assertions pin down behaviour callers rely on: out-of-range reads give an empty string, failed
 * conversions give a fallback, and a failed load reports false.
 */
package com.talnero.filemanager;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TableTest {
    @Rule public TemporaryFolder m_tTemp = new TemporaryFolder();

    @Test
    public void cells() {
        ClassTable tTable = new ClassTable(2, 3);
        // The table has 3 rows and 2 columns, so reading 25 rows here and column 2 below must not
        // throw; reads past the written area return "".
        for (int iRow = 0; iRow < 25; iRow++) assertEquals("", tTable.GetValue(0, iRow));
        assertEquals("", tTable.GetValue(2, 0));
        tTable.SetValue(0, 0, 7);
        tTable.SetValue(0, 1, "x");
        tTable.SetValue(1, 0, true);
        tTable.SetValue(1, 1, "TRUE");
        assertEquals(7, tTable.GetValueAsInt(0, 0));
        // A non-numeric cell and an empty cell both convert to -1.
        assertEquals(-1, tTable.GetValueAsInt(0, 1));
        assertEquals(-1, tTable.GetValueAsInt(0, 2));
        assertTrue(tTable.GetValueAsBoolean(1, 0));
        // Only the stored boolean true reads as true; the string "TRUE" and an empty cell both
        // read as false.
        assertFalse(tTable.GetValueAsBoolean(1, 1));
        assertFalse(tTable.GetValueAsBoolean(1, 2));
        // Inserting at index 1 turns 3 rows into 4, leaves an empty row at 1 and pushes "x" down
        // to row 2; deleting row 0 then moves "x" back to row 1.
        tTable.InsertRow(1);
        assertEquals(4, tTable.GetRows());
        assertEquals("", tTable.GetValue(0, 1));
        assertEquals("x", tTable.GetValue(0, 2));
        tTable.DeleteRow(0);
        assertEquals(3, tTable.GetRows());
        assertEquals("x", tTable.GetValue(0, 1));
    }

    @Test
    public void files() throws Exception {
        String sTab = new File(m_tTemp.getRoot(), "t.tab").getPath();
        ClassTable tTable = new ClassTable(3, 2);
        // Greek and German letters check that non-ASCII text survives saving and loading.
        tTable.SetValue(0, 0, "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac \u00e4\u00df");
        tTable.SetValue(2, 0, "end");
        tTable.SetValue(1, 1, "a,b");
        assertTrue(tTable.SaveToFile(sTab));
        ClassTable tLoaded = new ClassTable();
        assertTrue(tLoaded.LoadFromFile(sTab));
        assertEquals(2, tLoaded.GetRows());
        assertEquals(tTable.GetValue(0, 0), tLoaded.GetValue(0, 0));
        assertEquals("a,b", tLoaded.GetValue(1, 1));
        assertEquals("", tLoaded.GetValue(1, 0));
        assertEquals("end", tLoaded.GetValue(2, 0));
        assertFalse(tLoaded.LoadFromFile(sTab + ".missing"));
        // Loading a missing file returns false and keeps the two rows loaded before.
        assertEquals(2, tLoaded.GetRows());
        tTable.SetValue(2, 1, "say \"hi\"\nbye");
        String sCsv = new File(m_tTemp.getRoot(), "t.csv").getPath();
        assertTrue(tTable.SaveToCSVFile(sCsv));
        // Cells are joined by commas, unwritten cells stay empty and each row ends in a newline. A
        // cell holding a comma, quote or newline is wrapped in quotes, with inner quotes doubled.
        assertEquals(tTable.GetValue(0, 0) + ",,end\n,\"a,b\",\"say \"\"hi\"\"\nbye\"\n",
                new String(Files.readAllBytes(new File(sCsv).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void settings() throws Exception {
        String sFile = new File(m_tTemp.getRoot(), "Settings.tab").getPath();
        ClassSettings tSettings = new ClassSettings();
        tSettings.SetParameter("A", "x");
        tSettings.SetParameter("B", false);
        // "x" is not an integer, so the default 5 comes back; the boolean read of "x" likewise
        // falls back to its default true.
        assertEquals(5, tSettings.GetParameterAsInteger("A", 5));
        assertTrue(tSettings.GetParameterAsBoolean("A", true));
        assertFalse(tSettings.GetParameterAsBoolean("B", true));
        assertEquals("d", tSettings.GetParameter("C", "d"));
        tSettings.SetParameter("A", 12);
        assertEquals(12, tSettings.GetParameterAsInteger("A", 5));
        assertTrue(tSettings.SaveToFile(sFile));
        // Each parameter is written as one line of key, tab and value, with the integer 12 stored
        // as text.
        assertEquals("A\t12\nB\tfalse\n", new String(Files.readAllBytes(new File(sFile).toPath()), StandardCharsets.UTF_8));
        ClassSettings tLoaded = new ClassSettings();
        assertTrue(tLoaded.LoadFromFile(sFile));
        assertEquals("12", tLoaded.GetParameter("A", ""));
        assertFalse(tLoaded.LoadFromFile(sFile + ".missing"));
        // Unlike the table, a failed settings load leaves no earlier values behind: A, loaded as
        // "12" before, now gives the default.
        assertEquals("d", tLoaded.GetParameter("A", "d"));
    }
}
