// Stand-in for Adobe media-core's LoadInformationEvent (com.adobe.mediacore.LoadInformationEvent): one finished
// download. The getter's spelling is the one the app calls.
package com.adobe.mediacore;

import com.adobe.mediacore.qos.LoadInformation;

public class LoadInformationEvent {

    private final LoadInformation loadInformation;

    public LoadInformationEvent(LoadInformation loadInformation) {
        this.loadInformation = loadInformation;
    }

    public LoadInformation getLoadInfomation() {
        return loadInformation;
    }
}
