/*
 * Splits text from a string or from a list of files into tokens by matching regular expressions at
 * the start of the unconsumed rest of the current line. line holds what is still to be read and
 * error_line holds the whole current line. skipBlanks runs after construction and after each
 * consumed token, so line begins at non-blank text unless input has ended. Callers test with
 * lookingAt or match, consume with eat, then read the matched text through group, which uses the
 * matcher left by the latest of these calls.
 */
package Liberty.compiler.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tokenizer {

public final static Pattern IDENT = Pattern.compile("^([a-zA-Z_$][a-zA-Z0-9_\\.$]*)");
public final static Pattern LABEL = Pattern.compile("^([a-zA-Z]+:[a-zA-Z0-9_\\.$]+)");
public final static Pattern CHILDLABELS = Pattern.compile("(\\#[^#]+\\#)*");
public final static Pattern OPCODE = Pattern.compile("^([a-zA-Z_$][a-zA-Z0-9_$.]*)");
public final static Pattern REG = Pattern.compile("^([a-zA-Z_$][a-zA-Z0-9_$]*)\\.([a-zA-Z0-9_$]+(?:\\.[0-9]+)*)");
public final static Pattern IMM = Pattern.compile("^I");
/**
 * Needs digits on both sides of the point, so 3 and .5 are not floats; lookingAt anchors every
 * branch, so Infinity and NaN also match only at the start.
 */
public final static Pattern FLOAT = Pattern.compile("^((\\-?[0-9]+\\.[0-9]+)([eE]([\\+\\-]?[0-9]+))?)|\\-?Infinity|NaN");
/**
 * Leading zeros are rejected, so on 007 only 0 matches and 07 is left for the next token.
 */
public final static Pattern INT = Pattern.compile("^(-?[1-9][0-9]*|0)");
/**
 * group() keeps the 0x prefix, so callers strip it before parsing.
 */
public final static Pattern HEXINT = Pattern.compile("^(0x0|0x0*[1-9A-Fa-f][0-9A-Fa-f]*)");
public final static Pattern LPAREN = Pattern.compile("^\\(");
public final static Pattern RPAREN = Pattern.compile("^\\)");
public final static Pattern LBRACK = Pattern.compile("^\\[");
public final static Pattern RBRACK = Pattern.compile("^\\]");
public final static Pattern LCURLY = Pattern.compile("^\\{");
public final static Pattern RCURLY = Pattern.compile("^\\}");
public final static Pattern CURLY = Pattern.compile("^[^\\{\\}]*([\\{\\}])");
public final static Pattern PLUS = Pattern.compile("^\\+");
public final static Pattern MINUS = Pattern.compile("^-");
public final static Pattern MULT = Pattern.compile("^\\*");
public final static Pattern DIV = Pattern.compile("^/");
public final static Pattern COMMA = Pattern.compile("^,");
public final static Pattern QUESTION = Pattern.compile("^\\?");
public final static Pattern EQ = Pattern.compile("^=");
public final static Pattern DOT = Pattern.compile("^\\.");
public final static Pattern AT = Pattern.compile("\\@");
public final static Pattern COLON = Pattern.compile("^:");
public final static Pattern SEMICOLON = Pattern.compile("^;");
public final static Pattern QUOTE = Pattern.compile("^'");
public final static Pattern DQUOTE = Pattern.compile("^\"");
public final static Pattern LT = Pattern.compile("^<");
public final static Pattern GT = Pattern.compile("^>");
public final static Pattern SPACE = Pattern.compile("^\\s+");
public final static Pattern EMPTYLINE = Pattern.compile("^\\s*(\\#.*)?$");
public final static Pattern NUMTYPE = Pattern.compile("^:([a-zA-Z]+)([0-9_$]+)");
public final static Pattern LABELTYPE = Pattern.compile("^:([a-zA-Z0-9_$]+)");
public final static Pattern COMMENT = Pattern.compile("^\\#.*$");
public final static Pattern QUALIFIEDCLASS = Pattern.compile("^[a-zA-Z0-9\\.\\+\\$]+");

/**
 * Resolves each name against the directory, keeping the collection's order, which becomes the
 * reading order.
 */
private static ArrayList<File> filenames_to_files(String directory, Collection<String> filenames) {
  ArrayList<File> files = new ArrayList<File>(filenames.size());
  for (Iterator<String> it = filenames.iterator(); it.hasNext(); ) {
    String filename = it.next();
    files.add(new File(directory, filename));
  }
  return files;
}

/**
 * Reads one in-memory string with an empty file list, so when its lines run out, nextFile finds no
 * file and ends input.
 */
public Tokenizer(CharSequence string) {
  files = new ArrayList<File>();
  fileReader = null;
  currentFile = null;
  currentFileIndex = -1;
  currentOffset = -1;
  in = new LineNumberReader(new StringReader(string.toString()));
  line = null;
  error_line = null;
  matcher = null;
  end_of_input = false;
  // Reads the first line and skips leading blanks so the first token is ready for lookingAt.
  skipBlanks();
}

public Tokenizer(String directory, Collection<String> filenames) {
  this(filenames_to_files(directory, filenames));
}

public Tokenizer(Collection<File> files) {
  this.files = new ArrayList<File>(files);
  fileReader = null;
  currentFile = null;
  currentFileIndex = -1;
  currentOffset = -1;
  in = null;
  line = null;
  error_line = null;
  matcher = null;
  end_of_input = false;
  // in is still null here, so this first skipBlanks opens the first file through nextLine.
  skipBlanks();
}

/**
 * Closes the previous reader before moving on; past the last file it only sets end_of_input and
 * leaves in unchanged.
 */
private void nextFile() {
  currentFileIndex++;
  try {
    if(fileReader != null)
      fileReader.close();
  } catch(IOException e) {
    throw new ParseError(e);
  }
  if(currentFileIndex >= files.size()) {
    end_of_input = true;
    return;
  }
  currentFile = files.get(currentFileIndex);
  try {
    fileReader = new FileReader(currentFile);
  } catch(FileNotFoundException fnfe) {
    throw new ParseError(fnfe);
  }
  in = new LineNumberReader(fileReader);
  line = null;
  error_line = null;
}

/**
 * Loops because a file may be empty: each null from readLine moves to the next file until a line
 * is read or no files remain.
 */
private void nextLine() {
  if(in == null)
    nextFile();
  if(end_of_input)
    return;
  try {
    line = in.readLine();
    while(line == null && !end_of_input) {
      nextFile();
      if(!end_of_input)
        line = in.readLine();
    }
  } catch(IOException e) {
    throw new ParseError(e);
  }
  // The full line is saved before tokens are cut from line so that error reports can show it
  // whole.
  error_line = line;
}

private void skipBlanks() {
  skipBlanksInLine();
  // A line emptied by spaces or a comment is replaced by the next one, over and over, so blank and
  // comment-only lines never reach a caller.
  while(!end_of_input && line.equals("")) {
    nextLine();
    skipBlanksInLine();
  }
}

private void skipBlanksInLine() {
  if(line == null)
    nextLine();
  if(end_of_input)
    return;
  boolean modified = true;
  // Alternates stripping leading whitespace and a '#' comment until neither matches; COMMENT runs
  // to the end of the line, so '  # x' becomes empty.
  while(modified && !line.equals("")) {
    modified = false;
    Matcher match = SPACE.matcher(line);
    if(match.lookingAt()) {
      line = line.substring(match.end(), line.length());
      modified = true;
    }
    match = COMMENT.matcher(line);
    if (match.lookingAt()) {
      line = line.substring(match.end(), line.length());
      modified = true;
    }
  }
}

public boolean eoi() {
  return this.end_of_input;
}

public void inputError(String msg) {
  // The caret column equals the characters already consumed: full line 'a = b' with 'b' left gives
  // 5 - 1 = 4 spaces before '^'.
  int pos = error_line.length() - line.length();
  StringBuffer buf = new StringBuffer(pos + 1);
  for (int i=0; i<pos; i++) {
    buf.append(" ");
  }
  String caret_line = buf + "^";

  throw new ParseError("Input error: " + msg + " [Line #" + in.getLineNumber() + "]:\n" +
                       error_line + "\n" + caret_line);
}

/**
 * Throws a ParseError wrapping the current line number, the
 * regexp that failed, and the error line so that the error 
 * can be caught later.
*/
private void throwParseError(Pattern pat) {
 inputError("Unable to parse pattern '" + pat.pattern() + "'");
}

public void eat(Pattern pat) {
  if(end_of_input)
    throw new ParseError("Attempt to read past end of input!");
  // lookingAt matches only at the start of line; on success the token is cut off and blanks are
  // skipped, and the matcher is kept so group() returns the token just eaten.
  matcher = pat.matcher(line);
  if(!(matcher.lookingAt()))
    throwParseError(pat);
  line = line.substring(matcher.end());
  skipBlanks();
}

/**
 * Match an object, but do not error if it fails.  Instead, return a boolean.
 */
public boolean match(Pattern pat) {
  if(end_of_input)
    return false;
  matcher = pat.matcher(line);
  if(matcher.lookingAt()) {
    line = line.substring(matcher.end());
    skipBlanks();
  }
  // After a success the matcher still refers to the old string, so this repeat of lookingAt
  // succeeds again; on failure nothing is consumed and false is returned.
  return matcher.lookingAt();
}

/**
 * Like match(Pattern pat), find does not error on failure, but it skips
 * over lines until it finds the pattern pat.  If the pattern is found, it
 * eats the input up to and including the pattern.  If not, returns failure.
 */
public boolean find(Pattern pat) {
  if(end_of_input)
    return false;
  boolean found = false;
  matcher = pat.matcher(line);
  // Unlike the other readers, find searches anywhere in the line; each failing line is dropped
  // whole, so text before a match is skipped and a miss consumes all remaining input.
  while(!end_of_input && !(found = matcher.find())) {
    line = "";
    skipBlanks();
    if(!end_of_input)
      matcher = pat.matcher(line);
  }
  if(found) {
    line = line.substring(matcher.end());
    skipBlanks();
  }
  return found;
}

public boolean lookingAt(Pattern pat) {
  if (end_of_input)
  { return false;
  }
  // Peeks without consuming, but still replaces the matcher, so group() afterwards refers to this
  // peek.
  matcher = pat.matcher(line);
  return (matcher.lookingAt());
}

public String group(int group) {
  return matcher.group(group);
}

public String group() {
  return matcher.group();
}

public int getLineNumber() {
  return in.getLineNumber();
}

/**
 * Shows the line number together with only the unconsumed rest of the line.
 */
public String currentLine() {
  return "[" + in.getLineNumber() + "]" + line;
}

/**
 * Matcher from the latest eat, match, find or lookingAt; it is null until one of them runs, and
 * group reads from it.
 */
private Matcher matcher;
/**
 * The files to be read, in order.
 */
private ArrayList<File> files;
private FileReader fileReader;
private LineNumberReader in;
private File currentFile;
/**
 * Starts at -1; nextFile increments it before opening each file, so the first file is index 0.
 */
int currentFileIndex;
private long currentOffset;
private String line;
/**
 * The full text of the current line, kept for error reports.
 */
private String error_line; 
/**
 * end_of_input is flipped to true when we're at the end of the last
 * file.
 */
private boolean end_of_input;

}
