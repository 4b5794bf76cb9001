/*
 * Gives scripts a window's history. As a list it exposes the back-history entries of the window's
 * viewport, and its back, forward and go methods step through the HistoryManager. toDynamicId maps
 * names to ids. The public dynamic hooks run method names through the private execDynamicMethod,
 * return them as wrapped methods when read, and ignore writes to them. Any other name falls
 * through to DynamicList.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;
import ice.storm.HistoryManager;

public class HistoryObj extends DynamicList{
	final WindowObj window;
    
    public HistoryObj(WindowObj windowObj) {
        window=windowObj;
    }
    
	/**
	 * Entries are fetched from the HistoryManager on each call, and a null array counts as empty.
	 */
	public int getLength() {
            String backObjects[] = window.storm.getHistoryManager().
                getBackHistory(window.theView.getId());
            return (backObjects != null) ? backObjects.length : 0;
        }
    
    protected Object script_item(int index) {
        String backObjects[] = window.storm.getHistoryManager().
            getBackHistory(window.theView.getId());
        if(backObjects == null) {
            return null;
        }
        // Indexes past the end yield null.
        if(index > backObjects.length - 1) {
            return null;
        }
        return backObjects[index];
    }
        
    protected Object script_namedItem(String name) {
            return null;
        }
    
    /**
     * The sign picks the direction and the magnitude gives the number of single steps. For
     * example, -2 calls goBack twice and 0 does nothing.
     */
    void historyGo(int numSteps) {
        HistoryManager hm = window.storm.getHistoryManager();
        String viewportId = window.theView.getId();
        if (numSteps > 0) {
            for (int i = 0; i != numSteps; i++) {
                hm.goForward(viewportId);
            }
        } else if (numSteps < 0) {
            for (int i = 0; i != numSteps; i--) {
                hm.goBack(viewportId);
            }
        }
    }
    /**
     * back() with no argument steps one entry back and back(n) steps n back, so back(-1) moves
     * forward one step.
     */
    private void script_back(Object[] args, DynEnv denv) {
        int val;
        if (args.length == 0) {
            val = 1;
        } else {
            val = denv.toInt(args[0]);
        }
        historyGo(-val);
    }
    private void script_forward(Object[] args, DynEnv denv) {
        int val;
        if (args.length == 0) {
            val = 1;
        } else {
            val = denv.toInt(args[0]);
        }
        historyGo(val);
    }
    private void script_go(Object[] args, DynEnv denv) {
        int val = denv.toInt(args, 0);
        historyGo(val);
    }
    
    private static final int Method_back = 1; 
    private static final int Method_forward = 2; 
    private static final int Method_go = 3; 
   
    /**
     * Only names recognised by toDynamicId run here; clearing the mask bit leaves the Method_
     * constant that the switch uses.
     */
    public Object execDynamicMethod(String name, Object[] args, DynEnv denv) {
        int id = toDynamicId(name);
        if ((id & METHOD_MASK) != 0) {
            return execDynamicMethod((id & ~METHOD_MASK), args, denv);
        }
        return super.execDynamicMethod(name, args, denv);
    }
    
    public Object getDynamicValue(String name, DynEnv denv) {
        int id = toDynamicId(name);
        if ((id & METHOD_MASK) != 0) {
            return denv.wrapMethod(this, name);
        }
        else if ((id & FIELD_MASK) != 0) {
            return null;
        }
        return super.getDynamicValue(name, denv);
    }
    
    public int setDynamicValue(String name, Object value, DynEnv denv) {
        int id = toDynamicId(name);
        if ((id & METHOD_MASK) != 0) {
            return SETD_IGNORE;
        }
        else if ((id & FIELD_MASK) != 0) {
            return SETD_IGNORE; 
        }
        return super.setDynamicValue(name, value, denv);
    }
     
    
    private Object getDynamicValue(int id) {
        return null;
    }
    
    private int setDynamicValue(int id, Object value, DynEnv denv) {
        return SETD_IGNORE;
    }
   
    private Object execDynamicMethod(int id, Object[] args, DynEnv denv) {
        switch (id) {
            case Method_back:
                script_back(args, denv);
                break;
            case Method_forward:
                script_forward(args, denv);
                break;
            case Method_go:
                script_go(args, denv);
                break;
        }
        return DynamicObject.VOID_MARK;
    }
    
    /**
     * The name's length picks the single candidate member, and an exact comparison then confirms
     * it. So "go" gives Method_go with METHOD_MASK set, while "GO" or "up" give 0 and fall through
     * to the superclass.
     */
    private static int toDynamicId(String name) {
        int id = 0;
        String mem = null;
        switch (name.length()) {
            case 2:
                    mem = "go";
                    id = Method_go | METHOD_MASK;
                    break;

            case 4:
                    mem = "back";
                    id = Method_back | METHOD_MASK;
                    break;

            case 7:
                    mem = "forward";
                    id = Method_forward | METHOD_MASK;
                    break;

        }
        if (mem != null && mem.equals(name)) {
            return id;
        }
        return 0;
    }
}
