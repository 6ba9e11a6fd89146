// Stand-in for the junk SDK's com.garbage.api.JunkScanManagerListener (not available): progress of a
// junk scan. "flag" is the flag passed to startPreload for start/end/interrupted, and the section
// (JunkScanManager.SECTION_*) for the others; groupSize is the number of junk files found so far in
// that section.
package com.garbage.api;

public interface JunkScanManagerListener {
    void onScanStart(int flag);

    void onSucScanOnePath(int flag, String path);

    void onJunkDataUpdate(int flag, int groupSize);

    void onScanSectionEnd(int flag, int groupSize);

    void onScanEnd(int flag);

    void onScanInterrupted(int flag);
}
