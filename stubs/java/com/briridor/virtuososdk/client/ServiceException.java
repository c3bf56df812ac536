// Stand-in for the Virtuoso download SDK's client type ServiceException.
package com.briridor.virtuososdk.client;

public class ServiceException extends Exception {
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
