/*
 * Unchecked error for faults in a machine description, whose cause-only constructor builds its
 * message from the whole cause chain.
 */
package Liberty.compiler.Machine;

public class MachineError extends Error {

    MachineError(String message) {
        super(message);
    }

    MachineError(String message, Throwable cause) {
        super(message, cause);
    }

    MachineError(Throwable cause) {
        super(formMessage(cause), cause);
    }

    // Create a readable message from a chain of causes
    static String formMessage(Throwable cause) {
        StringBuffer message_buf = new StringBuffer();
        Throwable c = cause;
        // For example, an IllegalStateException "bad" caused by a ClassNotFoundException "x.Y"
        // gives "java.lang.IllegalStateException: bad - java.lang.ClassNotFoundException: x.Y"; a
        // cause with no message adds only its class name.
        while (c != null) {
            if (message_buf.length() > 0) message_buf.append(" - ");

            message_buf.append(c.getClass().getName());

            String message = c.getMessage();
            if (message != null)
            {
                message_buf.append(": ");
                message_buf.append(message);
            }
            c = c.getCause();
        }
        return message_buf.toString();
    }

}
