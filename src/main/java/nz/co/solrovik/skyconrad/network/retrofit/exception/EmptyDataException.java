/*
 * Signals that a request got no reply object to process.
 */
package nz.co.solrovik.skyconrad.network.retrofit.exception;

public class EmptyDataException extends Exception {
}
