// Stand-in for the Virtuoso download SDK's client type ISettings: the engine settings an app
// changes and saves.
package com.briridor.virtuososdk.client;

public interface ISettings {
    long getCellularDataQuota();

    void setCellularDataQuota(long quota);

    long getHeadroom();

    void setHeadroom(long headroom);

    long getMaxStorageAllowed();

    void setMaxStorageAllowed(long max);

    int getMaxPermittedSegmentErrors();

    void setMaxPermittedSegmentErrors(int errors);

    float getBatteryThreshold();

    void setBatteryThreshold(float threshold);

    void save();
}
