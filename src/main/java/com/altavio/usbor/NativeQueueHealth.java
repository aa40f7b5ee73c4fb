package com.altavio.usbor;

// Encapsulates the health-related data gathered by the native object's queue container.
class NativeQueueHealth
{
    int capacity;        // max bytes needed, in units of bytes.
    int free;            // current amount of room available, in units of bytes.
    int highestCount;    // the highest # of bytes needed at one time, in units of bytes.
    int lowestAfterHighest;  // the lowest amount of available room after the highestCount, in units of bytes.
    int dumpCount;       // the number of times that we've had to dump msg bytes because we lacked room to hold them.
    int avgCount;        // the number of times we've averaged the BytesPerSec stat.
    int avgBytesPerSecIn; // the bytes per second coming into buffer, in units of bytes/sec.
    int avgBytesPerSecOut; // the bytes per second removed from buffer, in units of bytes/sec.
    int badMsgCount;     // the number of messages that we received, that were not understood.

    /**
     * This is a snapshot whose fields are plain copies that do not follow the live queue. Bytes in
     * use equal capacity minus free: capacity 4096 with free 1000 means 3096 bytes held.
     */
    public NativeQueueHealth(int bqCapacity, int bqFree, int bqHighestCount, int bqLowestAfterHighest, int bqDumpCount,
                             int bqAvgCount, int bqAvgBytesPerSecIn, int bqAvgBytesPerSecOut, int bqBadMsgCount)
    {
        capacity = bqCapacity;
        free = bqFree;
        highestCount = bqHighestCount;
        lowestAfterHighest = bqLowestAfterHighest;
        dumpCount = bqDumpCount;
        
        avgCount = bqAvgCount;
        avgBytesPerSecIn = bqAvgBytesPerSecIn;
        avgBytesPerSecOut = bqAvgBytesPerSecOut;
        
        badMsgCount = bqBadMsgCount;
    }
}
