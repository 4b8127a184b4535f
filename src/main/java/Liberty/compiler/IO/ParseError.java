package Liberty.compiler.IO;

/**
 * An exception class indicating that an error has occurred while parsing
 * the text form of priLibtypes data structures.
 */

public class ParseError extends Error {

    /**
     * Extends Error, so it is unchecked and is not caught by catch (Exception).
     */
    ParseError(String message) {
	super(message);
    }

    ParseError(String message, Throwable cause) {
	super(message, cause);
    }

    ParseError(Throwable cause) {
	super(formMessage(cause), cause);
    }

    /**
     * Joins the cause chain, outermost first, with " - ", e.g. "java.io.IOException: closed" for a
     * single cause with that message.
     */
    static String formMessage (Throwable cause) {
      StringBuffer message_buf = new StringBuffer();
      Throwable c = cause;
      while (c != null) {
        if (message_buf.length() > 0)
        { message_buf.append(" - ");
        }
        message_buf.append(c.getClass().getName());
        String message = c.getMessage();
        if (message != null) {
          message_buf.append(": ");
          message_buf.append(message);
        }
        c = c.getCause();
      }
      return message_buf.toString();
    }

}
