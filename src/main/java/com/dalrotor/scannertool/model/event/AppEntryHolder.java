/*
 * Event holding a new TimedEntry built from the one passed in, not that instance itself.
 */
package com.dalrotor.scannertool.model.event;

import com.dalrotor.scannertool.model.pojo.TimedEntry;

public class AppEntryHolder {

    public TimedEntry entry;
    public AppEntryHolder(TimedEntry entry){
        this.entry = new TimedEntry(entry);
    }
}
