/*
 * Checked exception for a failed task, built from a FailedTaskResult's exception, any exception,
 * or a message; getCause returns the stored exception, which stays null for the message form.
 */
package common.client;

import common.task.FailedTaskResult;

public class TaskException extends Exception {
    private static final long serialVersionUID = 2923118570455508099L;
    private Exception cause;
    
    public TaskException(FailedTaskResult ftr) {
        this(ftr.getException());
    }
    
    public TaskException(Exception cause) {
        super(cause);
        this.cause = cause;
    }
    
    public TaskException(String string) {
        super(string);
    }
    
    @Override
    public Exception getCause() {
        return cause;
    }
}
