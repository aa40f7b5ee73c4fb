/*
 * Pairs a macro name with a start index; both are set once in the constructor and only read
 * afterwards.
 */
package com.altavio.usbor;

//NON-API
class MacroInfo
{
    private String macroName;
    private int startNdx;
    
    MacroInfo(String macroName, int startNdx)
    {
        this.macroName = macroName;
        this.startNdx = startNdx;
    }   
    
    String getMacroName()
    {
        return macroName;
    }
    
    int getStartNdx()
    {
        return startNdx;
    }

}
