/*
 * Unchecked exception raised while rendering, for example by GroupExpr for a non-numeric
 * inflection value; Formatastic.eval logs the template and rethrows it.
 */
package common.formatastic;

public class FormatasticException extends RuntimeException {
    public FormatasticException() {
    }

    public FormatasticException(String message, Throwable cause) {
        super(message, cause);
    }

    public FormatasticException(String message) {
        super(message);
    }

    public FormatasticException(Throwable cause) {
        super(cause);
    }

}
