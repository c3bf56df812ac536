// Stand-in for the Virtuoso download SDK's HLS parser error.
package com.briridor.virtuososdk.hlsm3u8.impl;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
