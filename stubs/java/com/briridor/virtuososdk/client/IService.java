// Stand-in for the Virtuoso download SDK's client type IService: the app's connection to the
// download service.
package com.briridor.virtuososdk.client;

public interface IService {

    interface IConnectionObserver {
        void connected();

        void disconnected();
    }

    boolean bind();

    void unbind();

    boolean isBound();

    int getStatus() throws ServiceException;

    void pauseDownloads() throws ServiceException;

    void resumeDownloads() throws ServiceException;

    double getOverallThroughput() throws ServiceException;

    double getWindowedThroughput() throws ServiceException;

    double getCurrentThroughput() throws ServiceException;

    void setConnectionObserver(IConnectionObserver observer);
}
