package errors;

/**
 * The bits do not follow the format being decoded.
 */
public final class InvalidFormatException extends Exception {

    public static InvalidFormatException getFormatInstance() {
        return new InvalidFormatException();
    }
}
