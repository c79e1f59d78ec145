/*
 * Checked exception for database failures, built from a message or wrapping another exception.
 */
package db;

public class DatabaseException extends Exception {
    private static final long serialVersionUID = 5280976920093827841L;

    public DatabaseException(Exception e) {
        super(e);
    }

    public DatabaseException(String message) {
        super(message);
    }
}
