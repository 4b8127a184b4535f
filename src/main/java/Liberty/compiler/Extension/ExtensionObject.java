package Liberty.compiler.Extension;

import Liberty.compiler.Analysis.ImmDominatingCopies;
import Liberty.compiler.Analysis.Liveness;
import Liberty.compiler.Analysis.ReachingDefs;
import Liberty.compiler.Analysis.UpwardsExposedUses;
import Liberty.compiler.IO.Tokenizer;
import Liberty.compiler.IR.Module;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * A Extension object generator implemented using reflection.
 * ExtensionObject is a factory constructing extension objects from
 * their names in the input.
 */
public abstract class ExtensionObject {

    /**
     * This is the mapped object for the extension class 
     * 
     * In order to using either constructor or static factory approach to
     * dynamically generate the extension opbjects for corresponding
     * extension classes (methods), we need to provide the appropriate 
     * class name of extensions (Class var), and also what kind of 
     * static factory method (createMethodName) that we are wanting as 
     * the case may be. User should use the map method within the ExtensionObject
     * whenever they want ExtensionObject to support their new extension class
     */ 
    private static class Mapped {

        String name; // the extension object name as the identifier of this Mapped 
        String createMethodName;
        Class<? extends Extension> clss;
        Constructor<? extends Extension> cons;

        // the case that for generating extension object with constructor 
        Mapped(Class<? extends Extension> clss, String name)  {
            this.clss = clss;
            this.name = name;
            this.createMethodName = null;
        }

        // the case that for generating extension object specifically with 
        // static factory approach 
        Mapped(Class<? extends Extension> clss, String name, String methodName) { 
            this.clss = clss;
            this.name = name;
            this.createMethodName = methodName;
        }

        // We insist that any class mapped to produce some extension should 
        // provide a static method (Module, Tokenizer) that produces the 
        // extension, or a constructor ExtensionImpl(Module, Tokenizer). 
        // Reflection is used to get the instance dynamically.
        @SuppressWarnings("unchecked")
        Extension getExtensionObject(Object[] args) {
            // The signature must be exactly (Module, Tokenizer), and only public members are
            // found.
            Class[] argTypes = new Class[] { Module.class, Tokenizer.class };
            try { 
                Extension ext;
                if(this.createMethodName != null) {
                    // The factory must be static: invoke is given no receiver.
                    Method createMethod = clss.getMethod(
                        this.createMethodName, argTypes);
                    ext = Extension.class.cast(createMethod.invoke(null, args));
                }
                // there is no static creation method, construct explicitly
                else { 
                    // Looked up again on every call; the field keeps only the latest constructor.
                    this.cons = clss.getConstructor(argTypes);
                    ext = this.cons.newInstance(args);
                } return ext;
            }
            catch (NoSuchMethodException e) { 
                // No public member has the exact (Module, Tokenizer) parameter types.
                if(this.createMethodName == null)
                    throw new ExtensionError( 
                        "Extension class " + clss.getName() + 
                        " does not have an appropriate constructor"); 
                else 
                    throw new ExtensionError( 
                        "Extension class " + clss.getName() + 
                        " does not have the " + this.createMethodName + "method"); 
            }
            catch (IllegalArgumentException e) {
                throw new ExtensionError(
                    "The constructor should have two arguments : " + 
                    "Module and Tokenizer");
            } 
            catch(InstantiationException e) {
                throw new ExtensionError(
                    "Attempt to instantiate abstract extension class " + 
                    clss.getName());
            } 
            catch (IllegalAccessException e) {
                throw new ExtensionError(
                    "Constructor of extension class " + clss.getName() +
                    " is private.");
            }
            catch(InvocationTargetException e) {

                // Handling the exception thrown while the methods are invoked
                Throwable t = e.getCause();
                // Failures inside the extension's own parsing are rewrapped with the extension
                // name, e.g. "While reading extension dom_set: Exception ... thrown."
                String message = "While reading extension " + name + ": ";
                if (t == null) { 
                    message += "Null exception thrown";
                } else {
                    message += "Exception " + t.getClass().getName() + 
                        " thrown.  Message:\n" + t.getMessage();
                } 
                throw new ExtensionError(message);
            }
        }
   }

   /**
    * Keyed by the name that Extension.PREFIX captures; lookup is exact and case-sensitive.
    */
   private static HashMap<String, Mapped> name_to_class 
       = new HashMap<String, Mapped>();

   static { // registering the known extension classes
    
       /*
        * Add new mapped extension names with corresponding extension classes 
        * to the hashmap name_to_class. When getExtensionObject(args) get 
        * invoked in create() function, it would be responsible for using the 
        * reflection to call the appropriate constructor or factory methods
        * and return its corresponding instances.
        */
       ExtensionObject.map(Profile.class, "P"); 
       ExtensionObject.map(LoopInfo.class, "loop"); 
       ExtensionObject.map(Params.class, "params"); 
       ExtensionObject.map(StackFrame.class, "stack_frame"); 
       ExtensionObject.map(ReturnType.class, "return_type");
       ExtensionObject.map(RegUse.class, "reg_use");
       ExtensionObject.map(SyncArcs.class, "sync_arcs");
       ExtensionObject.map(Liveness.Result.class, "live_regs");
       // "<==" and "==>" are valid keys because PREFIX allows '<', '=' and '>'.
       ExtensionObject.map(ReachingDefs.Result.class, "<==");
       ExtensionObject.map(UpwardsExposedUses.Result.class, "==>");
       ExtensionObject.map(ImmDominatingCopies.Result.class,
           "immediate_dominating_copies");
       ExtensionObject.map(DominatorSet.class, "dom_set");
       ExtensionObject.map(PostDominatorSet.class, "pdom_set");
       ExtensionObject.map(CallTargets.class, "call_targets");
   }
    
   /**
    * Registers a constructor-built extension; a repeated name replaces the earlier entry.
    */
   public static void map(Class<? extends Extension> clss, String name) {
        name_to_class.put(name, new Mapped(clss, name));
   }
    
   /**
    * An unknown name raises ExtensionError rather than returning null.
    */
   public static Class<? extends Extension> getExtensionClass(String name) {
       Mapped mapped = name_to_class.get(name);
       if(mapped == null || mapped.clss == null) // no such class in the mapped classes
           throw new ExtensionError("Unknown extension name: " + name);
       return mapped.clss;
   }

   public static Extension create(Module mod, Tokenizer t) {
        Object[] args = { mod, t };

        // Consumes "(" and the name, so "(dom_set" gives the name "dom_set".
        t.eat(Extension.PREFIX);
        String name = t.group(1);

        Mapped ext_map = name_to_class.get(name);
        if(ext_map == null)
            throw new ExtensionError( 
                "Unknown extension name " + name + " on input line " + 
                t.getLineNumber()
            );
        // The extension reads its body but not its closing parenthesis. All failures arrive as
        // unchecked ExtensionError.
        Extension ext = ext_map.getExtensionObject(args); // the reflection would be used here
        // Closes the extension opened by PREFIX.
        t.eat(Tokenizer.RPAREN);
        return ext;
    }
}
