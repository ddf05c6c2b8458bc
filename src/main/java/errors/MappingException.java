package errors;

/**
 * Decoded text cannot be mapped to its human-readable form.
 */
public final class MappingException extends Exception {

    public MappingException(String message) {
        super(message);
    }
}
