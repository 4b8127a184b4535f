/*
 * Serves as the base of IR objects: it records the owning module and an optional map from
 * extension class to extension. Lookups, adds, removals, parsing and printing all go through that
 * one map. The map stays null until the first extension is added, and it keeps insertion order so
 * extensions print in the order they were added.
 */
package Liberty.compiler.IR;

import Liberty.compiler.Extension.Extension;
import Liberty.compiler.Extension.ExtensionObject;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.compiler.IO.Printed;
import Liberty.compiler.IO.Tokenizer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class IRObject extends Printed {

    Module module;
    LinkedHashMap<Class<? extends Extension>, Extension> extensions;
    
    IRObject(Module module) {
        this.module = module;
        extensions = null;
    }
    
    public final Module getModule() {
        return module;
    }
    
    /**
     * Resolves the name to a class through ExtensionObject, then looks that class up in the map.
     */
    public final Extension getExtension(String name) {
        if (extensions == null) {
            return null;
        } else {
            return extensions.get(ExtensionObject.getExtensionClass(name));
        }
    }
    
    /**
     * Looks up by the exact key class and casts the result, so an extension stored under a
     * subclass key is not found through a superclass.
     */
    public final <T> T getExtension(Class<T> type) {
        if (extensions == null) {
            return null;
        } else {
            return type.cast(extensions.get(type));
        }
    }
    
    public final Collection<Extension> getExtensions() {
        if (extensions == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection(extensions.values());
    }
    
    /**
     * Keys on the extension's runtime class. A second extension of the same class raises IRError,
     * which is why setters such as ControlLink.setProfile remove the old one first.
     */
    public final void addExtension(Extension ext) {
        if (extensions == null) {
            extensions = new LinkedHashMap<Class<? extends Extension>, Extension>(2);
        }
        Extension prev_ext = extensions.put(ext.getClass(), ext);
        if (prev_ext != null) {
            throw new IRError("An extension of " + ext.getClass() + " already exists in this item.");
        }
    }
    
    public final void removeExtension(Class<? extends Extension> ext_class) {
        if (extensions != null) {
            extensions.remove(ext_class);
        }
    }
    
    /**
     * Consumes '<', then creates and adds extensions until '>' is next, then consumes '>'. A
     * repeated extension class in the text raises IRError through addExtension.
     */
    final void readExtensions(Tokenizer t) {
        t.eat(Tokenizer.LT);
        while (!t.lookingAt(Tokenizer.GT)) {
            Extension ext = ExtensionObject.create(module, t);
            addExtension(ext);
        }
        t.eat(Tokenizer.GT);
    }
    
    /**
     * With no map this prints "<>". Otherwise, with two extensions and no newlines, it prints "< A
     * B >". When newlines are requested, each extension goes on its own indented line. An empty
     * but allocated map still prints "<>".
     */
    final void printExtensions(PrettyPrinter p, boolean use_newlines) {
        if (extensions == null) {
            p.print("<>");
            if (use_newlines) { p.newLine(); }
        } else {
            p.print("<");
            if (use_newlines) { p.newLine(); }
            boolean printed = false;
            if (use_newlines) { p.addIndent(); }
            Iterator iterator = extensions.values().iterator();
            while (iterator.hasNext()) {
                Extension ext = (Extension)iterator.next();
                if (printed) {
                    if (use_newlines) { p.newLine(); }
                    else { p.print(" "); }
                } else if (!use_newlines) { p.print(" "); }
                printed = true;
                ext.prettyPrint(p);
            }
            if (use_newlines) { p.unIndent(); }
            if (printed) { p.print(" "); }
            p.print(">");
        }
    }
    
    /**
     * Returns false both when no map exists and when every extension has been removed.
     */
    final boolean containsExtensions() {
        if (extensions == null) {
            return false;
        }

        return extensions.size() > 0;
    }

    /**
     * Spit out a string for diagnostic output generally.
     */
    public abstract String toPrintString();
}
