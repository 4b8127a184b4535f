package Liberty.compiler.Extension;

import Liberty.compiler.IO.PrettyPrinter;

import java.util.regex.Pattern;

/**
 * An object in the extensions list.  An extension list is a list on a module
 * of extensions to the intermediate representation.  This interface represents
 * an object in that list.
 */
public interface Extension {

    // Regex for matching the extension declaration in input.
    public static final Pattern PREFIX = Pattern.compile(
        "^\\(([A-Za-z_<>=][A-Za-z_0-9<>=]*)"
    );

    /**
     * Name of the extension, used to identify it in the list of extensions on
     * a module.
     */
    public String getName();

    /**
     * Prints this object in the correct format for module files.
     */
    public void prettyPrint(PrettyPrinter p);

}
