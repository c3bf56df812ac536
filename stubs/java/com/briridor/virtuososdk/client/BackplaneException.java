// Stand-in for the Virtuoso download SDK's client type BackplaneException.
package com.briridor.virtuososdk.client;

public class BackplaneException extends Exception {
    public BackplaneException(String message) {
        super(message);
    }
}
