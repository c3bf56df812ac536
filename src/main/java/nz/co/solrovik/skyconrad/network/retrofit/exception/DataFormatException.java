/*
 * Signals that a reply arrived but could not be converted into a result.
 */
package nz.co.solrovik.skyconrad.network.retrofit.exception;

public class DataFormatException extends Exception {

}
