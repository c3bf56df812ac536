// Stand-in for the Virtuoso download SDK's DASH parser error.
package com.briridor.dash.mpd;

public class ParserException extends Exception {
    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
