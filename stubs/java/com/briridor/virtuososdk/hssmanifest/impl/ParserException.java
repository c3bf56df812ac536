// Stand-in for the Virtuoso download SDK's smooth streaming parser error.
package com.briridor.virtuososdk.hssmanifest.impl;

public class ParserException extends Exception {
    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
