/*
 * Exposes an indexed, optionally named collection to scripts: subclasses supply items by position
 * or name plus a length, and this class maps slot reads, the item, namedItem and tags methods and
 * the read-only length field onto them. toDynamicId tags each known name with METHOD_MASK or
 * FIELD_MASK, and execDynamicMethod, getDynamicValue and setDynamicValue test that tag and strip
 * it before calling the private id-based helpers. Slot reads try the list's own items first, then,
 * for names, the first item, and only then the inherited slot table. Names not recognised here
 * fall through to DynamicObject.
 */
package ice.storm;

public abstract class DynamicList extends DynamicObject 
{
    
    /**
     * Follows the arguments as a path of indexes or names through nested
     * lists and returns the last item found.
     */
    private Object invoke_item_method(Object[] args, DynEnv env) {
        Object item = null;
        DynamicList subObject = this;
        int i = 0;
        while ( i != args.length) {
            Object arg = args[i];
            // A null argument ends the path, and the item found so far is returned.
            if( arg == null ) break;
            // A non-negative key is used as a position; otherwise the argument is converted to a
            // string and looked up by name.
            long key = env.toPossibleIndex(arg);
            Object found;
            if( key >= 0 ){
                found = subObject.script_item((int)key);
            } else {
                String strkey = env.toStr(arg);
                found = subObject.script_namedItem(strkey);
            }
            
            // A miss stops the walk and returns the last item found, so item(0, "x") with no "x"
            // inside item 0 returns item 0 itself; with no arguments, or a miss on the first step,
            // the result is null.
            if( found == null || found == NOT_FOUND ){
                break;
            }
            item = found;
            // Only list items can be stepped into, so a non-list item ends the path even when
            // arguments remain.
            if( !(item instanceof DynamicList) ) {
                break;
            }
            subObject = (DynamicList)item;
            i++;
        }
        return item;
    }

    /**
     * Default for the tags method, which gives null; subclasses may override it.
     */
    protected Object script_tags(String name){
        return null;
    }
    /**
     * Subclass hooks: a null from either lookup counts as a miss in getSlot, and getLength sets
     * how many positions getEnumeratableIds lists.
     */
    protected abstract Object script_item(int index);
    protected abstract Object script_namedItem(String name);
    protected abstract int getLength();

    /**
     * @see DynamicObject#getSlot(String, DynEnv)
     */
    public Object getSlot(String name, DynEnv env) {
        // A named item shadows everything else, including slots stored on this object.
        Object result = script_namedItem(name);
        if( result != null ){
            return result; // item has been found
        }
        result = DynamicObject.NOT_FOUND;
        // Otherwise the name is tried on the first item, its dynamic properties before its slots,
        // so scripts can read that element's properties through the list.
        Object item0 = script_item(0);
        if (item0 instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject)item0;
            result = obj.getDynamicValue(name, env);
            if( result == NOT_FOUND) {
                result = obj.getSlot(name, env);
            }
        }
        // The inherited slots are consulted only when neither the list nor its first item knows
        // the name.
        if(result == DynamicObject.NOT_FOUND) {
            result = super.getSlot(name, env);
        }
        return result;
    }

    /**
     * @see DynamicObject#getSlot(int, DynEnv)
     */
    public Object getSlot(int index, DynEnv env) {        
        // Items take precedence over stored index slots; a null item falls back to them.
        Object result = script_item(index);
        if( result != null ) return result;
        return super.getSlot(index, env);
    }

    public Object[] getEnumeratableIds(DynEnv env, int offset) {
        int length = getLength();
        // The base reserves offset + length + 1 leading cells and puts slot keys after them; with
        // offset 0 and length 2, cells 0 to 2 get "length", 0 and 1 and slot keys start at 3.
        Object[] array = super.getEnumeratableIds(env, offset+length+1);
        
        int i = offset;
        array[i++] = "length";
        for(int e = 0; e != length; e++) {
            array[i++] = DynEnv.wrapInt(e);
        }
        return array;
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        int id;
        // Stripping METHOD_MASK leaves Method_item, Method_namedItem or Method_tags; any other
        // name, length included, goes to the base.
        id = toDynamicId(name);
        if ( (id & DynamicObject.METHOD_MASK) != 0 ) {
            id &= ~(DynamicObject.METHOD_MASK);
            return execDynamicMethod(id, args, env);
        }
        
        return super.execDynamicMethod(name, args, env);
    }
    
    public Object getDynamicMethodProperty(String name, String methodPropertyName,
                                           DynEnv env) {
        Object result;
        // Only a named item that is itself a DynamicObject supplies method properties, read from
        // that item.
        Object obj = script_namedItem(name);
        
        if( obj instanceof DynamicObject ) {
            result = ((DynamicObject)obj).getDynamicValue(methodPropertyName, env);
        } else {
            result = super.getDynamicMethodProperty(name, methodPropertyName, env);
        }
        
        return result;
    }
    

    public Object getDynamicValue(String name, DynEnv env) {
        int id;
        id = toDynamicId(name);
        // Method names yield a wrapper bound to this list instead of being called.
        if ( (id & DynamicObject.METHOD_MASK) != 0 ) {
            return env.wrapMethod(this, name);
        }
        // length is recomputed from getLength on every read.
        if ( (id & DynamicObject.FIELD_MASK) != 0 ) {
            id &= ~(DynamicObject.FIELD_MASK);
            return getDynamicValue(id);
        }
        
        return super.getDynamicValue(name, env);
    }
    
    public int setDynamicValue(String name, Object value, DynEnv env ) {
        int id;
        id = toDynamicId(name);
        // Neither the method names nor length can be assigned; both report SETD_IGNORE.
        if ( (id & DynamicObject.METHOD_MASK) != 0 ) {
            return DynamicObject.SETD_IGNORE;
        }
        if ( (id & DynamicObject.FIELD_MASK) != 0 ) {
            id &= ~(DynamicObject.FIELD_MASK);
            return setDynamicValue(id, value, env);
        }
        return super.setDynamicValue(name, value, env);
    }
    

    /**
     * Method and field ids may share values because the mask that is ORed in tells them apart.
     */
    private static final int Method_item = 1,
                             Method_namedItem = 2, 
                             Method_tags = 3;
    private static final int FieldOnly_length = 1;

    private static int toDynamicId(String s) 
    { 
        // A candidate is chosen by length, and by first character for length 4, then confirmed by
        // a full comparison, so a four-letter name starting with i that is not item yields 0.
        int id = 0; String X = null;
        int s_length = s.length();
        switch (s_length) {

        case 4: 
            { int c = s.charAt(0);
                if (c == 'i') { X="item";id=Method_item| DynamicObject.METHOD_MASK;}
                else if (c == 't') { X="tags";id=Method_tags| DynamicObject.METHOD_MASK;}
            } break;
        case 6: X="length";id= FieldOnly_length| DynamicObject.FIELD_MASK;break;
        case 9: X="namedItem";id=Method_namedItem| DynamicObject.METHOD_MASK;break;
        } 
        if (null!=X) { 
            if (X==s||X.equals(s)) return id;
        } 
        return 0; 
    }
    private Object getDynamicValue(int id) 
    { 
        // Only length is readable here; any other id gives null.
        if (id==FieldOnly_length) { return DynEnv.wrapInt(getLength());
        }
        return null;
    }
    private int setDynamicValue(int id, Object value, DynEnv env) 
    { 
        return SETD_IGNORE;
    }
    private Object execDynamicMethod(int id, Object[] args, DynEnv env) 
    { 
        String a0;
        switch (id) {
        case Method_item: 
            return invoke_item_method(args, env);
        case Method_namedItem: 
            // namedItem and tags take their first argument as a string.
            a0 = env.toStr(args[0]);
            return script_namedItem(a0);
        case Method_tags: 
            a0 = env.toStr(args[0]);
            return script_tags(a0);
        }
        return null;
    }
}
