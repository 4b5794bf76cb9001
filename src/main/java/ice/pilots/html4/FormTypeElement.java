package ice.pilots.html4;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLFormElement;

abstract class FormTypeElement extends DElement {

    /**
     * Cached after the first successful lookup and never recomputed.
     */
    protected DFormElement hackForm;

    protected FormTypeElement(DDocument doc, int typeId) {
            super(doc, typeId);
    }

    /**
     * Ties the control to a form it does not stand in.
     */
    void setHackForm(DFormElement f) {
            hackForm = f;
    }

    /**
     * Scripts reach the members of the control's HTML DOM interface (value, checked ...)
     * through Java reflection, after the dynamic values of the element.
     */
    public Object javaReflectionTarget() {
            return this;
    }

    /**
     * Record the instance data into a form submission
     */
    abstract void recordData(FormSubmitData fsd);

    /**
     * Is this part of a form?
     */
    boolean isFormControl() {
            return true;
    }

    /**
     * Get the form object containing this element: the nearest form ancestor,
     * otherwise the last form found below the nearest ancestor that has one.
     * This relies on the original DOM tree and may go wrong once the tree is modified.
     */
    public HTMLFormElement getForm() {
            if (hackForm == null) {
                    DNode temp = this;
                    DElement dform = null;
                    while (temp != null) {
                            // A match needs both tagId 32 and the DFormElement type.
                            if (temp.tagId == 32 && temp instanceof DFormElement) {
                                    dform = (DElement)temp;
                                    break;
                            }
                            temp = temp.parent;
                    }
                    hackForm = (DFormElement)dform;
            }

            // Fallback when no ancestor is a form. Walking up from the parent, the first ancestor
            // with any form descendants supplies its last one. The element is then registered with
            // that form through addHackElement.
            if (hackForm == null) {
                    // Still null? Try again from the top
                    DNode temp = parent;
                    while (temp != null) {
                            if (temp instanceof DElement) {
                                    NodeList list = ((DElement)temp).getElementsByTagName("form");
                                    if (list.getLength() > 0) {
                                            hackForm = (DFormElement)list.item(list.getLength()-1);
                                            hackForm.addHackElement(this);
                                            break;
                                    }
                            }
                            temp = temp.parent;
                    }
            }

            // Null when no form exists anywhere along the ancestors. The search then runs again on
            // the next call.
            return hackForm;
    }
}
