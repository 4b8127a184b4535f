package Liberty.compiler.IR;

import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.Machine.Machine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A module maintains a collection of regions.
 */
public class Module extends CodeContainer {
    static String default_input_dir = ".";

    static String default_output_dir = ".";

    static String default_extension = ".X";

    static Module last_module_created = null;

    /**
     * This is the most recently constructed module. Tokenizer-only constructors such as
     * Label(Tokenizer) rely on it.
     */
    static Module getCurrentModule() {return last_module_created;}

    //
    //  Properties
    //

    public static void setInputDir(String dir) {
        check_dir(dir);
        default_input_dir = dir;
    }

    public static void setOutputDir(String dir) {
        check_dir(dir);
        default_output_dir = dir;
    }

    /**
     * The extension must be non-empty and start with '.', because it is appended directly to file
     * names.
     */
    public static void setExtension(String ext) {
        if (ext.length() == 0 || ext.charAt(0) != '.')
            throw new IRError("illegal default extension " + ext);
        default_extension = ext;
    }

    private static void check_dir(String dir_name) {
        File dir = new File(dir_name);
        if (!dir.exists() || !dir.isDirectory())
            throw new IRError("Path " + dir_name
                    + " is not an existing directory.");
    }

    /**
     * Tries the name as given first, then with the default extension; for example, "foo" then
     * "foo.X".
     */
    private static File check_and_expand(File dir, String filename) {
        File file = new File(dir, filename);
        if (file.exists())
            return file;
        file = new File(dir, filename + default_extension);
        if (file.exists())
            return file;
        throw new IRError("input file not found: neither " + filename
                + " nor " + filename + default_extension
                + " exists in directory " + dir);
    }

    private static String
      files_to_string(List<File> files) {
        StringBuffer b = new StringBuffer();
        boolean printed = false;
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            File file = (File) iterator.next();
            if (printed)
                b.append(", ");
            b.append(file.toString());
            printed = true;
        }
        return b.toString();
    }

    //
    // Module-specific fields
    //

    private Machine machine;

    private HashMap<String, Label> labels;

    private Labeler labeler;

    private ArrayList<Region> regions;

    //
    // Code/CodeContainer Implementation
    //

    public String getName() {
        return "module";
    }

    // no parent
    private Module(Machine machine) {
        // A module is the root of the hierarchy: no parent, no label, and it is its own module.
        super(null);
        this.module = this;
        this.label = null;
        this.machine = machine;
        this.labels = new HashMap<String, Label>();
        this.regions = new ArrayList<Region>();
        this.labeler = new Labeler();
        // set before any members are read, since parsing looks up the
        // current module
        last_module_created = this;
    }

    private Module() {
        this(Machine.getDefaultMachine());
    }

    /**
     * Every file must resolve before any reading starts. All files are then read through one
     * Tokenizer as a single stream of members.
     */
    public Module(String dirname, List<String> filenames) {
        this();
        check_dir(dirname);
        File dir = new File(dirname);
        ArrayList<File> files = new ArrayList<File> (filenames.size());
        Iterator iterator = filenames.iterator();
        while (iterator.hasNext()) {
            String filename = (String) iterator.next();
            File new_file = check_and_expand(dir, filename);
            files.add(new_file);
        }
        System.out.println("Reading files " + files_to_string(files));
        Tokenizer tokenizer = new Tokenizer(files);
        readMembers(tokenizer);
        System.out.println("Finished reading module");
    }

    public Module(List<String> filenames) {
        this(default_input_dir,filenames);
    }

    public Module(String directory, String file) {
        this(directory,Collections.singletonList(file));
    }

    public Module(String file) {
        this(Collections.singletonList(file));
    }

    /**
     * Not supported: creating code through a module always throws.
     */
    public Module create(String label) {
        throw new UnsupportedOperationException();
    }

    //
    // Fields Pertaining to Labels
    //

    public Label defineLabel(String label_string, Code code) {
        Label label = labels.get(label_string);
        if (label == null) {
            label = new Label(this, label_string, code);
            labels.put(label_string, label);
            // Records the label's number so that generated labels with the same prefix never reuse
            // it.
            labeler.process(label_string);
        } else {
            label.setCode(code);
        }
        return label;
    }

    /**
     * Only the name is removed from the map; the Label object keeps its code.
     */
    public void undefLabel(Label label) {
        if (labels.remove(label.getString()) == null)
            throw new IRError("Attempt to undefine label " + label
                    + " that does not exist");
    }

    // Find the label with the given string and if it exists, return it.
    public Label findLabel(String label_string) {
        return labels.get(label_string);
    }

    // Find (or create) the label with the given string.
    public Label getLabel(String label_string) {
        Label label = labels.get(label_string);
        if (label != null)
            return label;
        label = new Label(this, label_string, null);
        labels.put(label_string, label);
        labeler.process(label_string);
        return label;
    }

    //
    // Methods to Generate Unique Labels
    //

    public String newLabel(Class<? extends Code>typeID, Code guide) {
        String label_string = labeler.newLabel( typeID,
                                                guide != null &&
                                                guide.getLabel() != null 
                                                    ?   guide.getLabel()
                                                            .getString()
                                                    :   null);
        return label_string;
    }

    // Methods to Manage Regions

    void addRegion(Region region) {
        regions.add(region);
    }

    void removeRegion(Region region) {
        if (!regions.remove(region))
            throw new IRError("Attempt to remove region " + region.getLabel()
                    + " that is not part of the module.");
    }

    public List<Region> getRegions() {
        // A read-only view; regions change only through addRegion and removeRegion.
        return Collections.unmodifiableList(regions);
    }

    //
    // CodeContainer Overrides
    //

    // only procedures and data sections may be top-level items
    void insertChildAt(Code child, int index) {
        if (!(child instanceof Procedure) && !(child instanceof DataSection))
            throw new IRError("Top-level item "
                    + child.getLabel().getString()
                    + " is neither a procedure nor a data section");

        super.insertChildAt(child, index);
    }

    // Code Implementation
    public void prettyPrint(PrettyPrinter p) {
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            Code c = (Code) iterator.next();
            c.prettyPrint(p);
            p.newLine();
        }
    }

    // write module into the given file, considered in the
    // default output directory unless it is an absolute path.
    public void write(String filename) {
        if (filename.equals(""))
            throw new IRError("Empty file name");
        File output;
        // Only a leading '/' counts as absolute; every other name is placed under the default
        // output directory.
        if (filename.charAt(0) == '/')
            output = new File(filename);
        else
            output = new File(default_output_dir, filename);
        PrettyPrinter p = new PrettyPrinter(output);
        this.prettyPrint(p);
        p.close();
        System.out.println("Wrote module to file " + output);
    }

    public Machine getMachine() {
        return machine;
    }

    // memory usage summary, after a garbage collection
    public static String getRuntimeStats() {
        StringBuffer buf = new StringBuffer();
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        long totalMem = rt.totalMemory() / 1024;
        long freeMem = rt.freeMemory() / 1024;
        long usedMem = totalMem - freeMem;
        buf.append("Memory Usage (KB):\n");
        buf.append("Memory Size Limit:" + (rt.maxMemory() / 1024) + '\n');
        buf.append("Total Memory: " + totalMem + '\t');
        buf.append("Free Memory: " + freeMem + '\t');
        buf.append("Used Memory: " + usedMem + '\n');
        return buf.toString();
    }

    private
      void readMembers(Tokenizer tokenizer) {
        while (!tokenizer.eoi()) {
            Code code = Code.read(this, tokenizer);
            appendChild(code);
        }
    }

    //
    // Module doesn't have any control flow edges.
    //

    public <Kind extends Code>
      Set<ControlEdge<Kind>> getOutEdges(Class<Kind> kind) {
        // A fresh empty set on each call, so callers may modify the result.
        return new HashSet<ControlEdge<Kind>>();
    }

    public <Kind extends Code>
      Set<ControlEdge<Kind>> getInEdges(Class<Kind> kind) {
        return new HashSet<ControlEdge<Kind>>();
    }

    public String getTypeString() {
        return "module";
    }

    // regular expression patterns
    private static Pattern reg_label = Pattern
            .compile("(([A-Za-z]+:)([A-Za-z0-9_.]+))\\.([1-9][0-9]*)");

    // group 1: prefix = word + colon + class chars
    // group 2: word + colon
    // group 3: class chars
    // group 4: number = number with no leading zeros

    private static HashMap<Class<? extends Code>, String> prefix_map 
                                            = new HashMap<Class<? extends Code>, String>();

    static {
        prefix_map.put(Operation.class, "op:");
        prefix_map.put(Data.class, "di:");
        prefix_map.put(ControlBlock.class, "cb:");
        prefix_map.put(EntryBlock.class, "rentry:");
        prefix_map.put(ExitBlock.class, "rexit:");
        prefix_map.put(Region.class, "region:");
        prefix_map.put(Procedure.class, "proc:");
        prefix_map.put(DataSection.class, "ds:");
    }

    // Generates non-conflicting labels, guided by the provided guide label.
    // We assume the module contain only code/labels read by the
    // Tokenizer, or that has subsequently been processed by process().
    private class Labeler {
        // map from prefix to maximum number so far proposed
        private HashMap<String, Integer> max_numbers = new HashMap<String, Integer>();

        Labeler() {}

        // reads word prefix and max number of currently existing label
        // prefixes, for use in generating unique labels/regions
        void process(String label) {
            // determine the prefix and number; if no match, ignore
            Matcher m = reg_label.matcher(label);
            if (!m.matches())
                return;

            // process the match
            String prefix = m.group(1);
            String number_str = m.group(4);
            int number = (number_str == null) 
                                ? 0 
                                : Integer.parseInt(number_str);
            Integer max = max_numbers.get(prefix);
            // Keeps the largest number seen for each prefix, keyed by group 1, the same form
            // newLabel uses as its key.
            if (max == null || max.intValue() < number) {
                max_numbers.put(prefix, new Integer(number));
            }
        }

        // Builds a label from the class prefix of typeID and the class
        // chars of the guide, numbered one past the largest seen so far.
        // A guide not of the form x:name.N gives all after its colon, and
        // no guide gives "new".
        String newLabel(Class<? extends Code> typeID, String guide) {

            // assemble label being built
            StringBuffer buf = new StringBuffer(128);
            // Only the classes in prefix_map can get generated labels; subclasses are not looked
            // up.
            String prefix = prefix_map.get(typeID);
            if ( prefix == null)
                throw new IRError("Attempted creation of new label for unknown class "
                                        + typeID.getName());
            
            buf.append(prefix);
            Matcher m = reg_label.matcher(guide == null ? "" : guide);
            // Keeps only the guide's class chars. For example, an Operation guided by "cb:main.3"
            // gets the key "op:main", and a Region guided by "proc:main" the key "region:main".
            buf.append(m.matches() ? m.group(3)
                       : guide == null ? "new" : guide.substring(guide.indexOf(':') + 1));

            String key = buf.toString();
            // key is now prefix + class chars of the guide
            Integer prev_max = max_numbers.get(key);
            // the number to use
            int num = (prev_max == null) 
                            ? 1 
                            : (prev_max.intValue() + 1);

            // finish the label and record the new maximum
            buf.append('.');
            buf.append(num);
            // For example, if "op:main.4" is the largest seen, this returns "op:main.5" and
            // records 5.
            max_numbers.put(key, new Integer(num));
            return buf.toString();
        }
    }

}
