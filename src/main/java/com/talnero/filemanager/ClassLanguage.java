package com.talnero.filemanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of selectable languages; the selected one supplies a suffix appended to resource names
 * when looking up localized resources.
 */
public class ClassLanguage {
    public static final String m_csDefaultResourceType = "string";

    public String m_sLanguage;  // Language, for example "English"
    public String m_sLanguageSuffix; // Language suffix, for example "_de"

    private String m_sCurrentSuffix;  // The suffix of the current (selected) language
    private String m_sCurrentName;  // The name of the current (selected) language
    private String m_sCurrentAbbreviation;  // The abbreviation of the current (selected) language
    private Context m_tContext; // Needed to access resources via application
    private List<ClassLanguageEntry> m_tlLanguages = new ArrayList<>();
    private int m_iCurrentIndex = 0;

    private class ClassLanguageEntry {
        public int m_iIndex; // To be able to identify unique language entry
        public String m_sName; // The language name, for example "English"
        public String m_sAbbreviation; // The abbreviation of the current language, for example "EN"
        public String m_sSuffix;  // The suffix for the resource language, for example "_de"

        private ClassLanguageEntry() {
        }

        public ClassLanguageEntry(int _iIndex, String _sName, String _sAbbreviation, String _sSuffix) {
            m_iIndex = _iIndex;
            m_sName = _sName;
            m_sAbbreviation = _sAbbreviation;
            m_sSuffix = _sSuffix;
        }
    }

    public ClassLanguage(Context _tContext) {
        m_tContext = _tContext;
        // -1 is outside any list range, so the current values start as empty strings rather than
        // null and resource lookups use unsuffixed names.
        UpdateCurrentValues(-1); // Reset current values
    }

    // Updates the current values (member variables) to an index given
    public void UpdateCurrentValues(int _iIndex) {
        // Any index outside the list, negative or too large, resets all current values to "".
        if((_iIndex >= 0) && (_iIndex < m_tlLanguages.size())) {
            m_sCurrentSuffix = m_tlLanguages.get(_iIndex).m_sSuffix;
            m_sCurrentName = m_tlLanguages.get(_iIndex).m_sName;
            m_sCurrentAbbreviation = m_tlLanguages.get(_iIndex).m_sAbbreviation;
        } else {
            // Reset all current values
            m_sCurrentSuffix = "";
            m_sCurrentName = "";
            m_sCurrentAbbreviation = "";
        }
    }

    // Function for adding a unique language for the current set
    public void AddLanguage(int _iIndex, String _sName, String _sAbbreviation, String _sSuffix) {
        // No duplicate check is made; lookups by name, abbreviation or suffix return the first
        // matching entry.
        m_tlLanguages.add(new ClassLanguageEntry(_iIndex, _sName, _sAbbreviation, _sSuffix));
    }

    // Function for adding a unique language for the current set - the index is the current size of the language list
    public void AddLanguage(String _sName, String _sAbbreviation, String _sSuffix) {
        // The stored index equals the list position only while this overload is used exclusively.
        m_tlLanguages.add(new ClassLanguageEntry(m_tlLanguages.size(), _sName, _sAbbreviation, _sSuffix));
    }

    // Sets the language for resource usage by a given language name, for example "English"
    public boolean SetLanguageByName(String _sName) {
        int iIndex = GetIndexByName(_sName);
        if(iIndex == -1) {
            return false;
        }

        // The entry's stored index is used as a list position in UpdateCurrentValues; the two
        // agree only when indices match positions.
        m_iCurrentIndex = iIndex;
        UpdateCurrentValues(iIndex);
        return true;
    }

    // Sets the language for resource usage by a given language abbreviation, for example "EN"
    public boolean SetLanguageByAbbreviation(String _sAbbreviation) {
        int iIndex = GetIndexByAbbreviation(_sAbbreviation);
        if(iIndex == -1) {
            return false;
        }

        m_iCurrentIndex = iIndex;
        UpdateCurrentValues(iIndex);
        return true;
    }

    // Returns the index of the current selected language
    public int GetCurrentIndex() {
        return m_iCurrentIndex;
    }

    // Returns the abbreviation of the current selected language
    public String GetCurrentAbbreviation() {
        return m_sCurrentAbbreviation;
    }

    // Returns the name of the current selected language
    public String GetCurrentName() {
        return m_sCurrentName;
    }

    // Returns the suffix of the current selected language
    public String GetCurrentSuffix() {
        return m_sCurrentSuffix;
    }

    // returns a value by Language abbreviation
    public String GetSuffixByAbbreviation(String _sAbbreviation) {
        for(int iIndex=0;iIndex<m_tlLanguages.size();iIndex++) {
            // A null argument never matches, so the result is "".
            if(m_tlLanguages.get(iIndex).m_sAbbreviation.equals(_sAbbreviation)) {
                return m_tlLanguages.get(iIndex).m_sSuffix;
            }
        }

        return "";
    }

    // returns a value by Language name
    public String GetAbbreviationByName(String _sName) {
        for(int iIndex=0;iIndex<m_tlLanguages.size();iIndex++) {
            if(m_tlLanguages.get(iIndex).m_sName.equals(_sName)) {
                return m_tlLanguages.get(iIndex).m_sAbbreviation;
            }
        }

        return "";
    }

    // returns a value by Language suffix
    // Returns 0 if not found
    public int GetIndexBySuffix(String _sSuffix) {
        for(int iIndex=0;iIndex<m_tlLanguages.size();iIndex++) {
            if(m_tlLanguages.get(iIndex).m_sSuffix.equals(_sSuffix)) {
                return m_tlLanguages.get(iIndex).m_iIndex;
            }
        }

        // Not found gives 0, the same as the first registered entry, so callers cannot tell the
        // two apart.
        return 0;
    }

    // returns a value by Language abbreviation
    // Returns -1 if not found
    public int GetIndexByAbbreviation(String _sAbbreviation) {
        for(int iIndex=0;iIndex<m_tlLanguages.size();iIndex++) {
            if(m_tlLanguages.get(iIndex).m_sAbbreviation.equals(_sAbbreviation)) {
                return m_tlLanguages.get(iIndex).m_iIndex;
            }
        }

        return -1;
    }

    // Returns a value by Language name
    // Returns -1 if not found
    public int GetIndexByName(String _sName) {
        for(int iIndex=0;iIndex<m_tlLanguages.size();iIndex++) {
            if(m_tlLanguages.get(iIndex).m_sName.equals(_sName)) {
                return m_tlLanguages.get(iIndex).m_iIndex;
            }
        }

        return -1;
    }

    // Returns the value of the resource from Android
    public int GetResourceValue(String _sName, String _sResourceType) {
        String sResourceName;

        // Append the suffix of the current language to the resource name
        if((m_sCurrentSuffix != null) && (m_sCurrentSuffix.length() > 0)) {
            sResourceName = _sName + m_sCurrentSuffix;
        } else { // No Suffix selected?
            sResourceName = _sName;
        }

        // getIdentifier returns 0 when no resource matches; -1 is left only if the call threw.
        int iRet = -1;
        try {
            iRet = m_tContext.getResources().getIdentifier(sResourceName, _sResourceType, m_tContext.getPackageName());
        } catch(Exception ignored) {
        }

        return iRet;
    }

    // Returns the value of the resource from Android
    public int GetResourceValue(String _sName) {
        return GetResourceValue(_sName, m_csDefaultResourceType);
    }

    // Returns a string identified by a resource name, or the name itself if not found
    public String GetResourceString(String _sName, String _sResourceType) {
        // getString throws for an id of 0 or -1; the exception is swallowed so the plain name is
        // shown instead.
        String sRet = _sName;

        try {
            sRet = m_tContext.getString(GetResourceValue(_sName, _sResourceType));
        } catch(Exception ignored) {
        }

        return sRet;
    }

    public String GetResourceString(String _sName) {
        return GetResourceString(_sName, m_csDefaultResourceType);
    }
}
