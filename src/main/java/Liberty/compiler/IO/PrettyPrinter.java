package Liberty.compiler.IO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A small  pretty printer class.  This pretty printer provides functions
 * for line-breaking and indenting text, but does not provide functions
 * for arbitrary control of string placement.
 */
public class PrettyPrinter {

    private Writer writer;
    private int indent = 0;
    /**
     * Indentation is written lazily by the first print on a line, so an indent change takes effect
     * at the next line start.
     */
    private boolean atLineStart = true;
    private final static int INDENT = 2;

    /**
     * Create system output pretty printer.
     */
    public PrettyPrinter() {
      // Only write() is called, and PrintWriter's autoflush does not cover it, so output appears
      // only after flush().
      this.writer = new PrintWriter(System.out, true);
    }

    /**
     * Create writer pretty printer.
     */
    public PrettyPrinter(Writer writer) {
      this.writer = writer;
    }

    /**
     * Create file pretty printer.
     */
    public PrettyPrinter(File file) {
      try {
        // With this large buffer, text reaches the file only on flush or close.
        this.writer = new BufferedWriter(new FileWriter(file), 1000000);
      } catch(IOException e) {
        String msg = "unable to open file " + file;
        if(e.getMessage() != null)
          msg += ": " + e.getMessage();
        // A failure to open surfaces as an unchecked ParseError naming the file.
        throw new ParseError(msg);
      }
    }

    /**
     * Write to underlying Writer
     */
    private void write(String str) {
      try {
        writer.write(str);
      } catch (IOException e) {
        // Write failures are only logged to stderr, and printing continues.
        System.err.println("Caught IOException: " + e.getMessage());
      }
    }

    /**
     * Flush underlying Writer
     */
    public void flush() {
      try {
        writer.flush();
      } catch (IOException e) {
        System.err.println("Caught IOException: " + e.getMessage());
      }
    }

    /**
     * Print a string
     */
    public void print(String str) {
      // Indent is written only at a line start, so text after a newline inside str is not
      // indented.
      if (atLineStart)
      { printIndent();
      }
      write(str);
      atLineStart = false;
    }

    /**
     * Print a long integer
     */
    public void print(long i) {
      print(Long.toString(i));
    }

    /**
     * Print a double-precision floating-point
     */
    public void print(double f) {
      print(Double.toString(f));
    }

    /**
     * Print a string, followed by a newline
     */
    public void println(String str) {
      if (atLineStart)
      { printIndent();
      }
      write(str);
      write("\n");
      atLineStart = true;
    }

    /**
     * Print a newline.
     */
    public void newLine() {
      // Writes no indent. The next print supplies it.
      write("\n");
      atLineStart = true;
    }

    /**
     * Print a newline followed by a string
     */
    public void newLine(String str) {
      newLine();
      print(str);
    }

    /**
     * Print indenting space
     */
    private void printIndent() {
      for (int i = 0; i < indent; i++) {
        write(" ");
      }
    }

    /**
     * Increase current indent
     */
    public void addIndent() {
      indent += INDENT;
    }

    /**
     * Increase indent, then print a string
     */
    public void addIndent(String str) {
      addIndent();
      print(str);
    }

    /**
     * Decrease current indent
     */
    public void unIndent() {
      // There is no floor. A negative indent prints as zero spaces, because the loop does not run.
      indent -= INDENT;
    }

    /**
     * Print a string, then decrease indent
     */
    public void unIndent(String str) {
      // Prints before unindenting, so str keeps the current indent.
      print(str);
      unIndent();
    }

    /**
     * Close underlying writer
     */
    public void close() {
      try {
        writer.close();
      } catch(IOException e) {
        throw new ParseError("Encountered IOException " + e.getMessage() + " while attempting to close writer " + writer);
      }
    }

}
