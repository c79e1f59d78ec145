/*
 * Checked exception for denied access; the constructors that take no message use "Not authorized".
 */
package modules.web.core.util;

public class WebAuthorizationException extends Exception {
    public WebAuthorizationException() {
	super("Not authorized");
    }
    public WebAuthorizationException(String message, Throwable cause) {
	super(message, cause);
    }
    public WebAuthorizationException(String message) {
	super(message);
    }
    public WebAuthorizationException(Throwable cause) {
	super("Not authorized", cause);
    }    
}
