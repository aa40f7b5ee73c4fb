package com.altavio.usbor;

//NON-API
//Represents a script line containing multiple commands.
class MultiCmdLine
{
    int lineNum;    //the line # of this statement
    int numCmds;    //the # of commands in this line

    //Creates a new MultiCmdLine object.
    MultiCmdLine(int lineNum, int numCmds)
    {
        this.lineNum = lineNum;
        this.numCmds = numCmds;
    }
}
