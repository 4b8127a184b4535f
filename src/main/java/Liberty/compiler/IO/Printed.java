/*
 * Gives every printed object a toString that runs its prettyPrint into an in-memory string, so
 * both forms always match.
 */
package Liberty.compiler.IO;

import java.io.StringWriter;

/**
 * Parent class for all pretty-printed objects.
 */
public abstract class Printed {

    public abstract void prettyPrint(PrettyPrinter p);

    public final String toString () {
      StringWriter stringWriter = new StringWriter();
      PrettyPrinter p = new PrettyPrinter(stringWriter);
      prettyPrint(p);
      p.close();
      return stringWriter.toString();
    }

}
