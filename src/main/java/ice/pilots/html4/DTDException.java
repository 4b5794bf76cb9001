/*
 * Checked exception, extending Throwable, that reports a DTD violation with a type code and the
 * node concerned; toString composes a multi-line report.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;

public class DTDException extends Throwable {
    public static final int TYPE_INVALID_ROOT = 0;
    public static final int TYPE_INVALID_CHILD = 1;
    public static final int TYPE_INVALID_ELEMENT = 2;
    public static final int TYPE_INVALID_END_TAG = 3;

    private int type;
    private Node node;

    public DTDException(String s, int type, Node node) {
        super(s);
        this.type = type;
        this.node = node;
    }

    public int getType() {
        return type;
    }

    public Node getNode() {
        return node;
    }

    /**
     * Writes the class name, then generic text only for the invalid-root and invalid-child types,
     * leaving that line empty for the other two types. It then adds the message, or a fallback
     * when it is null, and the node.
     */
    public String toString() {
        String s = "";
        s += this.getClass().getName() +":\n";
        s += "    GENERIC ERROR MESSAGE: ";
        switch (type) {
            case TYPE_INVALID_ROOT:
                s += "The node is an invalid root node. Please check the DTD.\n";
                break;
            case TYPE_INVALID_CHILD:
                s += "Can't add node to parent node according to the DTD.\n";
                break;
        }
        s += "    ERROR MESSAGE: ";
        s += (getMessage() == null ? "No error message specified." : getMessage()) + "\n";
        s += "    NODE: " + node + "\n";
        return s;
    }

}
