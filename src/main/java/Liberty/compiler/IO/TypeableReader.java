package Liberty.compiler.IO;

import Liberty.compiler.Expression.FloatConstant;
import Liberty.compiler.Expression.IntConstant;
import Liberty.compiler.Expression.StringConstant;
import Liberty.compiler.IR.LabelConstant;
import Liberty.compiler.Machine.OpKind;
import Liberty.compiler.Machine.Register;
import Liberty.compiler.Type.Typeable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * A factory for instances of subclasses of {@link Typeable}
 */
public class TypeableReader
{
  ////////////////////////////////////////////////////////////
  // Static Data
  ////////////////////////////////////////////////////////////
  private static Pattern PREFIX = Pattern.compile("[A-Z][A-Za-z_0-9]*");
  /**
   * Maps each prefix to its reader. A prefix may be registered only once; a second registration of
   * the same prefix throws.
   */
  private static HashMap<String,TypeableReader> readers = new HashMap<String,TypeableReader>();
  /**
   * Readers for input that does not start with a prefix. They are tried in registration order and
   * the first whose regex matches wins, so the order of the static block below matters.
   */
  private static ArrayList<TypeableReader> nonprefix_readers = new ArrayList<TypeableReader>();
  /**
   * Maps each atom class to its prefix. The value "" marks a class that also has a regex reader,
   * and getPrefix reports it as null.
   */
  private static HashMap<Class,String> prefixes = new HashMap<Class,String>();

  ////////////////////////////////////////////////////////////
  // Instance Data
  ////////////////////////////////////////////////////////////
  /** unique string prefix for this type of item */
  private String prefix;
  /** regular expression for quick pre-parsing */
  private Pattern prefix_regex;
  /** regular expression for quick pre-parsing when there is no prefix */
  private Pattern regex;
  /** class of atoms that this object is a factory for */
  private Class atom_class;
  /** constructor method for parsing */
  private Constructor constructor;
  /** constructing method for parsing */
  private Method read_method;

  ////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////

  /**
   * @param prefix Unique string prefix for this type of item
   * @param regex (optional) Regular expression for quick pre-parsing
   * @param atom_class Class of atoms that this is a factory for
   */
  private TypeableReader(String prefix, Pattern regex, Class<?> atom_class)
  {
    this.prefix = prefix;
    this.regex = regex;
    this.atom_class = atom_class;

    // Only concrete classes are accepted, since the reader must build an instance.
    if(atom_class.isInterface())
      throw new RuntimeException("Cannot read into an Interface "+atom_class);
      
    if(!Typeable.class.isAssignableFrom(atom_class))
      throw new RuntimeException("Readable atom class "+atom_class+
                                 " does not implement Liberty.Type.Typeable");
    
    // \Q...\E quotes the prefix so any regex metacharacters in it match literally.
    if(this.prefix!=null)
      this.prefix_regex = Pattern.compile("\\Q"+this.prefix+"\\E");
    
    // look up a Tokenizer constructor, else a static "construct" or "read" method
    try
    {
      // Lookup order is a public constructor taking a Tokenizer, then a public "construct", then a
      // public "read". getConstructor and getMethod see only public members.
      Class[] args={Tokenizer.class};
      try { constructor=this.atom_class.getConstructor(args); }
      catch(NoSuchMethodException e){ constructor=null; }
      if(constructor==null)
        try { read_method=this.atom_class.getMethod("construct",args); }
        catch(NoSuchMethodException e){ read_method=null; }
      if(read_method==null)
        try { read_method=this.atom_class.getMethod("read",args); }
        catch(NoSuchMethodException e){ read_method=null; }
    }
    catch(SecurityException e)
    {
      throw new RuntimeException
        ("A security exception occurred when registering class "+this.atom_class+
         " as a readable expression atom: "+e.getMessage());
    }

    if(this.prefix==null && this.regex==null)
      throw new RuntimeException
        ("Either a prefix or a regular expression (or both) must be provided for readable atom "+
         atom_class);
    
    // A read method counts only if it is static and returns exactly the atom class, not a subclass
    // or supertype.
    if(constructor==null &&
       (read_method==null || !read_method.getReturnType().equals(this.atom_class) ||
        !Modifier.isStatic(read_method.getModifiers())))
      throw new RuntimeException
        ("Cannot register "+this.atom_class+
         " as a readable expression atom; it has no appropriate constructors or static methods.");
    
    // ADD TO ALL THE STRUCTURES
    if(this.prefix!=null)
    {
      // PREFIX MUST UNIQUE
      TypeableReader prev = readers.put(this.prefix,this);
      // By this point put has already replaced the earlier reader, so the map holds the new one
      // even though registration fails.
      if(prev!=null)
        throw new RuntimeException("Typeable prefix "+this.prefix+" is not unique");
      // PREFIX MUST BE UNIQUE IF THIS HAS NO REGEX
      if(this.regex==null)
      {
        // Only prefix-only readers claim the class's prefix, so registering the same class twice
        // without a regex throws.
        String prev_prefix = prefixes.put(this.atom_class,this.prefix);
        if(prev_prefix!=null)
          throw new RuntimeException
            ("Typeable "+atom_class+" has already been added");
      }
    }
    if(this.regex!=null)
    {
      nonprefix_readers.add(this);
      // A regex reader overwrites any prefix entry for its class with "", so getPrefix returns
      // null for it even when a prefix was also given.
      prefixes.put(this.atom_class,"");
    }
  }

  private static Typeable read_atom(Tokenizer tokenizer,
                                    TypeableReader reader)
  {
    Object[] args={tokenizer};
    try
    {
      // Every failure, from reflection or from the atom's own parsing, surfaces as a ParseError.
      if(reader.constructor!=null)
        return (Typeable)reader.constructor.newInstance(args);
      else
        return (Typeable)reader.read_method.invoke(null,args);
    }
    catch(Throwable e){ throw new ParseError(e); }
  }

  public static Typeable read(Tokenizer tokenizer)
  {
    // PREFIX is greedy, so a prefix must be followed by a non-identifier character. For example
    // "Z12" is taken whole as prefix "Z12", not as "Z" followed by 12.
    if(tokenizer.lookingAt(TypeableReader.PREFIX))
    {
      tokenizer.eat(TypeableReader.PREFIX);
      String prefix=tokenizer.group();
      TypeableReader reader=readers.get(prefix);
      if(reader==null)
	tokenizer.inputError("Unrecognizable typeable prefix '"+prefix+"'");
      return read_atom(tokenizer,reader);
    }
    else
    {
      // linear scan over the readers that match by regular expression
      for(int i=0;i<nonprefix_readers.size();i++)
      {
	TypeableReader reader=nonprefix_readers.get(i);
	if(tokenizer.lookingAt(reader.regex))
	  return read_atom(tokenizer,reader);
      }
      // The null return is reached only if inputError returns normally.
      tokenizer.inputError("Unrecognizable typeable atom");
      return null;
    }
  }

  /**
   * Throws for a class that was never registered. Returns null for classes read by regex.
   */
  public static String getPrefix(Class atom_class)
  {
    String prefix=prefixes.get(atom_class);
    if(prefix==null)
      throw new RuntimeException("Prefix for expressions containing atoms of type "+
				 atom_class+" not found");
    if(prefix.equals("")) // it is prefixless, so doesn't have a prefix to read
      return null;
    else
      return prefix;
  }

  ////////////////////////////////////////////////////
  // THE REGISTERED READABLE TYPEABLES
  ////////////////////////////////////////////////////

  // These must remain after the static data to avoid problems with initialization order
  static
  {
    // The order of these registrations is the order in which nonprefix_readers are tried.
    new TypeableReader("L",null,LabelConstant.class);
    new TypeableReader("F",null,FloatConstant.class);
    new TypeableReader("Z",Tokenizer.INT,IntConstant.class);
    new TypeableReader("S",Tokenizer.DQUOTE,StringConstant.class);
    new TypeableReader("R",Register.PREFIX,Register.class);
    new TypeableReader("O",Tokenizer.IDENT,OpKind.class);
  }
}
