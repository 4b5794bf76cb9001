/*
 * Keeps a CSS declaration block, either an element's inline style or a style rule's body, as a
 * singly linked chain of CSSDecl nodes headed by firstDecl, with num holding the chain's length.
 * Text setters, property setters and script slot writes parse their input into CSSDecl nodes
 * through CSSLex or CSSLookup, then append, replace or unlink nodes in the chain. Text edits,
 * removals and property sets report the change upward, except when the view applies a property
 * change itself. An element owner bumps its document's mutation count, which stylesheet lists
 * compare against to rebuild their cached rules. A rule owner asks its parent sheet or parent rule
 * to mutate. Script access arrives through the dynamic value and method hooks, which map names to
 * field or method ids and then call the DOM methods.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

public class DStyleDeclaration extends DynamicList
      implements CSSStyleDeclaration {
    /**
     * When non-null, change notices go to this element's document; otherwise they go through
     * parentRule.
     */
    private DElement element;
    private DCSSRule parentRule;
    /**
     * Node count of the chain, kept in step by appendDecls, appendOrReplaceDecl, removeProperty
     * and setFirstDecl; getLength returns it unchanged.
     */
    private int num;
    /**
     * Package-visible head of the chain; writing it directly leaves num stale, whereas
     * setFirstDecl recounts.
     */
    CSSDecl firstDecl;

    protected DStyleDeclaration(DCSSRule parentRule, DElement element) {
        this.parentRule = parentRule;
        this.element = element;
    }
    
    /**
     * Emits "name: value; " per node in chain order and keeps the trailing separator, e.g. nodes
     * for color and margin printing red and 0 give "color: red; margin: 0; ". An id outside 1..102
     * has no name, and appending a null String writes the text "null". An empty chain gives "".
     */
    public String getCssText() {
        StringBuffer s = new StringBuffer();
        for (CSSDecl d = firstDecl; d != null; d = d.next) {
            int id = d.id;
            s.append(id >= 1 && id <= 102 ?
                  new String(CSSLookup.propNames[id]) : null);
            s.append(": ");
            s.append(d.toString());
            s.append("; ");
        }
        return s.toString();
    }

    /**
     * Parsed declarations replace the existing ones, with no merging of repeated properties.
     * Input that yields no declarations for an empty block changes nothing and sends no change
     * notice.
     */
    public void setCssText(String s) {
        CSSInlineBuilder b = new CSSInlineBuilder();
        CSSLex lex = new CSSLex();
        lex.setLexCallback(b);
        lex.parseInlineDeclaration(s);
        CSSDecl decls = b.getDeclarations();
        // When the block already holds declarations, an empty parse still clears it and sends a
        // notice.
        if (decls == null && firstDecl == null) {
            return;
        }
        // Head and count are reset first because appendDecls would otherwise attach after the old
        // tail and add to the old count.
        firstDecl = null;
        num = 0;
        appendDecls(decls);
        if (element != null) {
            element.doc.mutation++;
        } else {
            DCSSRule r = parentRule;
            if (r.parentStyleSheet != null) {
                r.parentStyleSheet.mutate();
            } else if (r.parentRule != null) {
                r.parentRule.mutate();
            }
        }
    }
    
    /**
     * Value text of the first node with that property, or null for an unknown name or an
     * undeclared property.
     */
    public String getPropertyValue(String propName) {
        CSSDecl cssdecl = getCSSDeclFromPropName(propName);
        return cssdecl == null ? null : cssdecl.toString();
    }

    /**
     * Always null; no CSSValue objects are built for declarations.
     */
    public CSSValue getPropertyCSSValue(String propName) {
        return null;
    }

    private CSSDecl getCSSDeclFromPropName(String propName) {
        int id = CSSLookup.getPropNameId(propName);
        return id < 0 ? null : getCSSDeclFromPropId(id);
    }

    /**
     * Linear scan that returns the first node with the id; since setCssText keeps repeated
     * properties, an earlier repeat shadows later ones in every lookup.
     */
    private CSSDecl getCSSDeclFromPropId(int id) {
        for (CSSDecl d = firstDecl; d != null; d = d.next) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    /**
     * Returns {value text, type as Integer, raw value} for the first matching node, or null when
     * absent; updateCSSDecl writes the last two back.
     */
    protected Object[] getCSSDeclFields(String propName) {
        CSSDecl cssdecl = getCSSDeclFromPropName(propName);

        if (cssdecl != null) {
            Object[] res = new Object[3];
            res[0] = cssdecl.toString();
            res[1] = new Integer(cssdecl.type);
            res[2] = cssdecl.value;
            return res;
        }
        return null;
    }

    /**
     * Overwrites in place and sends no notice; the property must already be declared, since a
     * missing one leaves the lookup null.
     */
    protected void updateCSSDecl(String propName, Object value, int type) {
        CSSDecl cssdecl = getCSSDeclFromPropName(propName);

        cssdecl.value = value;
        cssdecl.type = type;
    }

    /**
     * Unlinks only the first node with the property's id and returns the given name itself; an
     * empty chain, an unknown name or an undeclared property gives "".
     */
    public String removeProperty(String propName) {
        if (firstDecl == null) {
            return "";
        }
        char[] chars = propName.toCharArray();
        int id = CSSLookup.getPropNameId(chars, 0, chars.length);
        if (id < 0) {
            return "";
        }
        CSSDecl prev = firstDecl;
        if (prev.id == id) {
            firstDecl = prev.next;
            // Clearing next stops the detached node from still pointing into the live chain.
            prev.next = null;
            num--;
            if (element != null) {
                element.doc.mutation++;
            } else {
                DCSSRule r = parentRule;
                if (r.parentStyleSheet != null) {
                    r.parentStyleSheet.mutate();
                } else if (r.parentRule != null) {
                    r.parentRule.mutate();
                }
            }
            return propName;
        }
        // prev stays one step behind the node being tested so that node can be spliced out by
        // relinking prev.next.
        while (prev.next != null) {
            if (prev.next.id == id) {
                CSSDecl d = prev.next;
                prev.next = d.next;
                d.next = null;
                num--;
                if (element != null) {
                    element.doc.mutation++;
                } else {
                    DCSSRule r = parentRule;
                    if (r.parentStyleSheet != null) {
                        r.parentStyleSheet.mutate();
                    } else if (r.parentRule != null) {
                        r.parentRule.mutate();
                    }
                }
                return propName;
            }
            prev = prev.next;
        }
        return "";
    }

    /**
     * Priorities are not stored, so this is always "", and setPropertyImpl ignores the priority
     * argument.
     */
    public String getPropertyPriority(String propName) {
        return "";
    }

    public void setProperty(String propName, String value,
          String priority) {
        setPropertyImpl(propName, value, priority);
    }

    /**
     * Returns true when the request was handled, including a removal, and false when the text does
     * not parse, which lets setSlot keep the value as a plain script slot.
     */
    boolean setPropertyImpl(String propName, String value,
          String priority) {
        // A null or empty value means removal and reports success even when nothing was declared.
        if (value == null || value.length() == 0) {
            removeProperty(propName);
            return true;
        }

        int propNameLen = propName.length();
        // parseDeclaration reads name and value as two ranges of one buffer, e.g. "color" and
        // "red" make "colorred" with the name at 0 length 5 and the value at 5 length 3.
        char[] chars = new char[propNameLen + value.length()];
        propName.getChars(0, propNameLen, chars, 0);
        value.getChars(0, value.length(), chars, propNameLen);
        CSSDecl decl = CSSLookup.parseDeclaration(chars, 0, propNameLen,
              propNameLen, chars.length - propNameLen);
        if (decl == null) {
            return false;
        }
        appendOrReplaceDecl(decl);
        // When the view applies the new declaration itself and says so, the method returns without
        // a mutation notice; otherwise it falls through to the notice.
        if (element != null) {
            TheView v = (TheView)element.doc.getDefaultView();
            if (v != null && v.changeStyle(element, decl)) {
                return true;
            }
        }
        if (element != null) {
            element.doc.mutation++;
        } else {
            DCSSRule r = parentRule;
            if (r.parentStyleSheet != null) {
                r.parentStyleSheet.mutate();
            } else if (r.parentRule != null) {
                r.parentRule.mutate();
            }
        }
        return true;
    }

    public int getLength() {
        return num;
    }

    /**
     * Counts index down while walking; a negative or too large index never reaches 0 and gives
     * null, as does an id outside 1..102.
     */
    public String item(int index) {
        for (CSSDecl d = firstDecl; d != null; d = d.next) {
            if (index == 0) {
                int id = d.id;
                return id >= 1 && id <= 102 ?
                      new String(CSSLookup.propNames[id]) : null;
            }
            index--;
        }
        return null;
    }

    protected Object script_item(int index) {
        return item(index);
    }

    public CSSRule getParentRule() {
        return parentRule;
    }

    /**
     * Replaces the whole chain without a notice and recounts it, e.g. a three-node chain sets num
     * to 3.
     */
    void setFirstDecl(CSSDecl firstDecl) {
        this.firstDecl = firstDecl;
        this.num = 0;
        while (firstDecl != null) {
            num++;
            firstDecl = firstDecl.next;
        }
    }

    /**
     * Walks to the tail to attach the chain there, then counts only the appended nodes, so a null
     * chain adds nothing.
     */
    private void appendDecls(CSSDecl decls) {
        if (firstDecl != null) {
            CSSDecl sd = firstDecl;
            while (sd.next != null) {
                sd = sd.next;
            }
            sd.next = decls;
        } else {
            firstDecl = decls;
        }
        while (decls != null) {
            num++;
            decls = decls.next;
        }
    }

    /**
     * A node with the same id takes the new type and value in place, keeping its position and num,
     * and decl itself is dropped. Otherwise decl is linked at the tail; the loop breaks on the
     * tail, so sd is non-null there. Counting walks decl's own chain, so every node hanging off
     * decl is counted.
     */
    private void appendOrReplaceDecl(CSSDecl decl) {
        if (firstDecl != null) {
            CSSDecl sd;
            for (sd = firstDecl; sd != null; sd = sd.next) {
                if (sd.id == decl.id) {
                    sd.type = decl.type;
                    sd.value = decl.value;
                    return;
                }
                if (sd.next == null) {
                    break;
                }
            }
            sd.next = decl;
        } else {
            firstDecl = decl;
        }
        while (decl != null) {
            num++;
            decl = decl.next;
        }
    }

    // Converts a camel-case script name to a CSS property name,
    // dropping a leading "pixel" prefix.
    private String propertyNameConvertion(String name) {
        // Finds the first capital ASCII letter; an all-lowercase name such as "color" is returned
        // unchanged.
        int l = name.length();
        int a = 0;
        while (a != l) {
            char c = name.charAt(a);
            if (c >= 'A' && c <= 'Z') {
                break;
            }
            a++;
        }
        if (a == l) {
            return name;
        }
        // Twice the length suffices because each character yields at most itself plus one hyphen.
        char[] chars2 = new char[l * 2];
        int c2 = 0;
        // The prefix is dropped only when exactly "pixel" precedes the first capital: "pixelTop"
        // becomes "top", while "paddingTop" keeps "padding" and becomes "padding-top".
        if (a != 5 || !name.regionMatches(0, "pixel", 0, 5)) {
            name.getChars(0, a, chars2, 0);
            c2 += a;
        }
        while (a != l) {
            int c = name.charAt(a);
            if (c >= 'A' && c <= 'Z') {
                // No hyphen is written at the start of the output, so after a dropped prefix the
                // first letter is only lowercased.
                if (c2 != 0) {
                    chars2[c2++] = '-';
                }
                c += ('a' - 'A');
            }
            chars2[c2++] = (char)c;
            a++;
        }
        return new String(chars2, 0, c2);
    }

    protected Object script_namedItem(String s) {
        int pix_id = -1;
        boolean posOrPixel;
        String name;
        // Length plus one distinguishing character picks a candidate, e.g. "posWidth" has 'd' at
        // index 5 and "posRight" has 'g'; the equals test below confirms the full name.
        switch (s.length()) {
        case 6: // posTop
            name = "posTop";
            pix_id = 94;
            break;
        case 7: // posLeft
            name = "posLeft";
            pix_id = 52;
            break;
        case 8: // posRight, posWidth or pixelTop
            switch (s.charAt(5)) {
            case 'g':
                name = "posRight";
                pix_id = 86;
                break;
            case 'd':
                name = "posWidth";
                pix_id = 100;
                break;
            case 'T':
                name = "pixelTop";
                pix_id = 94;
                break;
            default:
                name = null;
            }
            break;
        case 9: // posBottom, posHeight or pixelLeft
            switch (s.charAt(7)) {
            case 'o':
                name = "posBottom";
                pix_id = 29;
                break;
            case 'h':
                name = "posHeight";
                pix_id = 51;
                break;
            case 'f':
                name = "pixelLeft";
                pix_id = 52;
                break;
            default:
                name = null;
            }
            break;
        case 10: // pixelRight or pixelWidth
            switch (s.charAt(5)) {
            case 'R':
                name = "pixelRight";
                pix_id = 86;
                break;
            case 'W':
                name = "pixelWidth";
                pix_id = 100;
                break;
            default:
                name = null;
            }
            break;
        case 11: // pixelBottom or pixelHeight
            switch (s.charAt(5)) {
            case 'B':
                name = "pixelBottom";
                pix_id = 29;
                break;
            case 'H':
                name = "pixelHeight";
                pix_id = 51;
                break;
            default:
                name = null;
            }
            break;
        default:
            name = null;
        }
        int id;
        // Any other name is converted, e.g. "backgroundColor" becomes "background-color"; an
        // unknown property yields null.
        if (name == null || !name.equals(s)) {
            posOrPixel = false;
            id = CSSLookup.getPropNameId(propertyNameConvertion(s));
            if (id < 0) {
                return null;
            }
        } else {
            posOrPixel = true;
            id = pix_id;
        }
        CSSDecl cssdecl = getCSSDeclFromPropId(id);
        Object result;
        // pos and pixel names read as a number built from the value text, or 0 when undeclared,
        // and each pos name shares its id with its pixel twin. Other names read as text, or ""
        // when undeclared.
        if (posOrPixel) {
            result = cssdecl != null && cssdecl.value != null ?
                  DynEnv.wrapDoubleOrString(cssdecl.value.toString()) :
                  DynEnv.wrapInt(0);
        } else {
            result = cssdecl == null ? "" : cssdecl.toString();
        }
        return result;

    }

    /**
     * An assignment such as marginTop = "4px" becomes setPropertyImpl("margin-top", "4px", "");
     * text that does not parse is stored as an ordinary slot by the superclass.
     */
    public void setSlot(String name, Object value, DynEnv theEnv) {
        if (setPropertyImpl(propertyNameConvertion(name),
                theEnv.toStr(value), "")) {
            return;
        }
        super.setSlot(name, value, theEnv);
    }

    public String toString() {
        return "CssStyleDeclaration";
    }

    /**
     * Sends the same upward notice as the setters: the element's document when inline, otherwise
     * the rule's parent sheet or parent rule.
     */
    final void mutate() {
        if (element != null) {
            element.doc.mutation++;
        } else {
            DCSSRule r = parentRule;
            if (r.parentStyleSheet != null) {
                r.parentStyleSheet.mutate();
            } else if (r.parentRule != null) {
                r.parentRule.mutate();
            }
        }
    }


    public Object execDynamicMethod(String name, Object[] params,
          DynEnv theEnv) {
        // A name with the method bit runs through the private dispatcher with the bit stripped;
        // everything else goes to the superclass.
        int id = toDynamicId(name);
        if ((id & METHOD_MASK) != 0) {
            return execDynamicMethod(id & ~METHOD_MASK, params,
                  theEnv);
        }
        return super.execDynamicMethod(name, params, theEnv);
    }

    public Object getDynamicValue(String name, DynEnv theEnv) {
        int id = toDynamicId(name);
        if ((id & METHOD_MASK) != 0) {
            // Reading a method name yields a callable wrapper, while field names yield cssText or
            // the parent rule.
            return theEnv.wrapMethod(this, name);
        }
        if ((id & FIELD_MASK) != 0) {
            id &= ~FIELD_MASK;
            return id == Field_cssText ? getCssText() :
                    id == Field_parentRule ? getParentRule() :
                    null;
        }
        return super.getDynamicValue(name, theEnv);
    }

    public int setDynamicValue(String name, Object value, DynEnv theEnv) {
        int id = toDynamicId(name);
        // Method names are answered with 2 here; of the fields only cssText can be set.
        if ((id & METHOD_MASK) != 0) {
            return SETD_IGNORE;
        }
        if ((id & FIELD_MASK) != 0) {
            return setDynamicValue(id & ~FIELD_MASK, value, theEnv);
        }
        return super.setDynamicValue(name, value, theEnv);
    }

    private Object getDynamicValue(int id) {
        return id == Field_cssText ? getCssText() :
                id == Field_parentRule ? getParentRule() :
                null;
    }

    /**
     * Only cssText is writable; parentRule reports SETD_IGNORE and is left unchanged.
     */
    private int setDynamicValue(int id, Object value, DynEnv theEnv) {
        if (id == Field_cssText) {
            setCssText(theEnv.toStr(value));
            return SETD_OK;
        }
        return SETD_IGNORE;
    }

    /**
     * Arguments are read by fixed position; setProperty and any unmatched id return VOID_MARK.
     */
    private Object execDynamicMethod(int id, Object[] params, DynEnv theEnv) {
        switch (id) {
        case Method_getPropertyValue:
            return getPropertyValue(theEnv.toStr(params[0]));
        case Method_getPropertyCSSValue:
            return getPropertyCSSValue(theEnv.toStr(params[0]));
        case Method_removeProperty:
            return removeProperty(theEnv.toStr(params[0]));
        case Method_getPropertyPriority:
            return getPropertyPriority(theEnv.toStr(params[0]));
        case Method_setProperty:
            setProperty(theEnv.toStr(params[0]), theEnv.toStr(params[1]),
                  theEnv.toStr(params[2]));
            break;
        }
        return DynamicObject.VOID_MARK;
    }

    /**
     * Field and method ids overlap at 1 and 2 and are told apart only by the mask added in
     * toDynamicId.
     */
    private final static int
            // Fields and methods
    Field_cssText = 1, Field_parentRule = 2, Method_getPropertyValue = 1, Method_getPropertyCSSValue = 2, Method_removeProperty = 3, Method_getPropertyPriority = 4, Method_setProperty = 5;

    // Field ids carry 0x8000, method ids carry 0x4000.
    private static int toDynamicId(String name) {
        // Length picks one candidate, and for 19-character names the letter at index 11 ('C' or
        // 'P') separates the two. A name that fails equals gives 0, which carries neither mask
        // bit, so callers pass it to the superclass.
        int id = 0;
        String name2 = null;
        switch (name.length()) {
        case 7:
            id = FIELD_MASK + Field_cssText;
            name2 = "cssText";
            break;
        case 10:
            id = FIELD_MASK + Field_parentRule;
            name2 = "parentRule";
            break;
        case 11:
            id = METHOD_MASK + Method_setProperty;
            name2 = "setProperty";
            break;
        case 14:
            id = METHOD_MASK + Method_removeProperty;
            name2 = "removeProperty";
            break;
        case 16:
            id = METHOD_MASK + Method_getPropertyValue;
            name2 = "getPropertyValue";
            break;
        case 19:
            switch (name.charAt(11)) {
            case 'C':
                id = METHOD_MASK + Method_getPropertyCSSValue;
                name2 = "getPropertyCSSValue";
                break;
            case 'P':
                id = METHOD_MASK + Method_getPropertyPriority;
                name2 = "getPropertyPriority";
                break;
            }
            break;
        }
        return name2 != null && name2.equals(name) ? id : 0;
    }
}
