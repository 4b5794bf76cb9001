package ice.storm;

import ice.util.Defs;
import ice.util.alg.HashArray;

/**
 * Base class implementation for the default handling of script
 * field, method and slot access.
 */

public class DynamicObject 
{   
    public static final Object NOT_FOUND = Defs.NOT_FOUND;
    public static final Object VOID_MARK = null;
    public static final int SETD_NOT_FOUND = 0,
                            SETD_OK = 1,
                            SETD_IGNORE = 2;
    /**
     * Each mask is a single bit above the small ids (1 to 3), so an id can carry a flag without a
     * clash.
     */
    public static final int FIELD_MASK = 0x8000;
    public static final int METHOD_MASK = 0x4000;

    
    /**
     * Same bit as METHOD_MASK.
     */
    public static final int EXEC_MASK = 0x4000;
    
    private HashArray slots;
    /**
     * The slot table is created on first write only. Readers treat a null table as empty.
     */
    private HashArray ensureSlots() 
    { 
        if (slots == null) { 
            slots = new HashArray(); 
        } 
        return slots;
    }
    
    public DynamicObject() {
    }

    /**
     * If this object is a wrapped Java object, return the Java object.
     */
    public Object javaReflectionTarget() {
        return null;
    }

    /**
     * Whether scripts are kept from changing this object's slots.
     */
    public boolean readOnlySlots() {
        return false;
    }

    /**
     * Returns whether getDynamicValue finds the named property.
     */
    public boolean hasDynamicValue(String name, DynEnv env) {
        if (NOT_FOUND == getDynamicValue(name, env)) 
        { return false;}
        else { return true;}
    }

    /**
     * Return a property that is not stored in the slots of the object.
     *
     * @return a wrapped method for known method names, otherwise NOT_FOUND.
     */
    public Object getDynamicValue(String name, 
                                  DynEnv env) {
        // Both known names, toSource and toString, are returned as method wrappers.
        if (toDynamicId(name) != 0 ) {
            return env.wrapMethod(this, name);
        }
        return NOT_FOUND;
    }

    /**
     * @return SETD_IGNORE for a known property which cannot be set,
     * otherwise SETD_NOT_FOUND.
     */
    public int setDynamicValue(String name, Object value, 
                               DynEnv env) { 
        if (toDynamicId(name) != 0 ) {
            return DynamicObject.SETD_IGNORE;
        }
        return DynamicObject.SETD_NOT_FOUND; 
    }
    

    
    /**
     * Invokes a known method by name.
     *
     * @return the method result, or NOT_FOUND for an unknown name.
     */
    public Object execDynamicMethod(String name, Object[] args, 
                                    DynEnv env) {
        // Unknown names give NOT_FOUND. Id 2 is toString and id 1 is toSource.
        int id = toDynamicId(name);
        if (id != 0) {
            if (id == Method_toString) return script_toString();
            else if (id == Method_toSource) return script_toSource();
        }
        else {return NOT_FOUND;}
        return null;
    }
    
    /**
     * @return a property of the named method, or NOT_FOUND.
     */
    public Object getDynamicMethodProperty(String name, 
                                           String methodPropertyName, DynEnv env) {
        return NOT_FOUND;
    }

    private static final int Method_toSource = 1,
                             Method_toString = 2; 

    /**
     * Only 8-char names can match. Char 3 is 'o' in "toSource" and 't' in "toString", so one
     * equals check settles it.
     */
    private static int toDynamicId(String s) 
    { 
        int s_length = s.length();
        if(s_length == 8) {
            int c = s.charAt(3);
            if(c == 'o') {
                String X1="toSource";
                if(X1==s||X1.equals(s)) return Method_toSource;
            }
            else if(c == 't') {
                String X2="toString";
                if(X2==s||X2.equals(s)) return Method_toString;
            }
                 
        }
        return 0; 
    }

    private Object execDynamicMethod(int id) 
    { 
        if(id == Method_toString) return script_toString();
        else if(id == Method_toSource) return script_toSource();
        return null;
    }
    
    protected String script_toSource() {
        return "[NOT_IMPLEMENTED]";
    }
    
    public String script_toString() {
        Object jobj = javaReflectionTarget();
        // A wrapped Java object supplies the string; otherwise this object's own toString is used.
        if (jobj == null) jobj = this;
        return jobj.toString();
    }


    public boolean hasSlot(String name, DynEnv env) {
        // A slot that stores NOT_FOUND as its value also counts as absent.
        if (NOT_FOUND == getSlot(name, env)) {return false;}
        else {return true;}
    } 


    public boolean hasSlot(int n, DynEnv env) {
        if (NOT_FOUND == getSlot(n, env)) {return false;}
        else {return true;}
    } 


    public Object getSlot(String key, DynEnv env) {
        Object result = DynamicObject.NOT_FOUND;
        HashArray meta = slots;
        
        if (meta != null) {
            HashArray.Entry entry = meta.getEntry(key);
            
            if (entry != null) {
                result = entry.value;
            }
        }
        
        return result;
    }

    public Object getSlot(int n, DynEnv env) {
        Object result = DynamicObject.NOT_FOUND;
        HashArray meta = slots;
        
        if (meta != null) {
            HashArray.Entry entry = meta.getEntry(n);
            
            if (entry != null) {
                result = entry.value;
            }
        }
        
        return result;
    }

    public void setSlot(String key, Object value, 
                        DynEnv env) { 
        ensureSlots().put(key, value);
    }
    public void setSlot(int n, Object value, 
                        DynEnv env) { 
        ensureSlots().put(n, value);
    }

    public void deleteSlot(String s) {
        if (slots != null) { slots.remove(s);}
    }

    public void deleteSlot(int n) {
        if (slots != null) { slots.remove(n);}
    }
    
    /**
     * Script wrappers live in the same table as the slots, so unlinkAllSlots drops them too.
     */
    public Object setScriptWrapperIfAbsent(Object key, Object value) 
    { 
        return ensureSlots().putIfAbsent(key, value);
    }
    
    /**
     *Return a prior inserted setScriptWrapperIfAbsent, or null.
     */
    public Object getScriptWrapper(Object key) {
        HashArray meta = slots;
        
        return meta != null ? meta.get(key) : null;
    }

    /**
     * Drops every slot and wrapper at once. The next write creates a fresh table.
     */
    public void unlinkAllSlots() {
        slots = null;
    } 
    
    /**
     * @param offset -  how much space should be reserved at the start
     * of the array to be returned.
     * <br>
     * @return a fresh array holding the index and string keys of the slots
     * after the reserved space.
     */
    public Object[] getEnumeratableIds(DynEnv env, int offset) {
        
        // The first pass counts index keys and String keys so the array is exactly offset+nkey
        // long. Keys of other types are never enumerated.
        int nkey = 0; 
        Object[] result = null;
        if (slots != null) {
            HashArray.Entry[] arr =  slots.getEntries();
            int len = arr.length;
            for (int n=0; n!= len; n++) {
                HashArray.Entry entry = arr[n];
                if (entry.isIndex() || (entry.key() instanceof String))
                    nkey++;
            }
            if (nkey != 0) {
                result = new Object[offset + nkey];
                int k = offset;
                for (int n=0; n!= len; n++) {
                    Object key = null;
                    HashArray.Entry entry = arr[n];
                    if (entry.isIndex()) {
                        key = DynEnv.wrapInt(entry.index());
                    }
                    else {
                        key = entry.key();
                        if (!(key instanceof String))
                            key = null; // only string keys are enumerated
                    }
                    if (key != null)
                        result[k++] = key;
                }
            }
        }
        // With no slots or no enumerable keys, the array still has the offset entries reserved for
        // the caller to fill.
        if (result == null)
            result = Defs.newObjectArray(offset);
        return result;
    }

}
