// Stand-in for the Virtuoso download SDK's client type UnhandledDownloadException.
package com.briridor.virtuososdk.client;

public class UnhandledDownloadException extends RuntimeException {
    public UnhandledDownloadException(String message) {
        super(message);
    }
}
