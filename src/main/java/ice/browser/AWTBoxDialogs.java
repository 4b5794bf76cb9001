/*
 * Supplies AWT parts to the BoxDialogs base for its script boxes: a modal Dialog with a
 * BorderLayout, panels, buttons and text fields. Each button and field reports its actions to this
 * object, and the base reads typed text back through getTextFieldString.
 */
package ice.browser;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The script dialogs made of AWT components. Closing a box with its window's close button
 * answers as Cancel does.
 */
class AWTBoxDialogs extends BoxDialogs {

    protected Dialog createDialog(Frame parent) {
	final Dialog dialog = new Dialog(parent, titleText, true);
	dialog.setLayout(new BorderLayout());
	dialog.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		// Hiding the modal dialog lets the call that showed it return.
		dialog.setVisible(false);
		dialog.dispose();
	    }
	});
	return dialog;
    }

    protected Container dialogContentPane(Dialog dialog) {
	// An AWT Dialog is itself a Container, so components go straight onto it, under the
	// BorderLayout set in createDialog.
	return dialog;
    }

    protected Container createPanel() {
	return new Panel();
    }

    protected Component createActionButton(String text) {
	Button button = new Button(text);
	button.addActionListener(this);
	return button;
    }

    protected Component createActionText(String text, int cols) {
	TextField field = new TextField(text, cols);
	// Pressing Enter in the field sends this object an action event, as a button press does.
	field.addActionListener(this);
	return field;
    }

    protected String getTextFieldString(Component textField) {
	// The cast holds only for components made by createActionText.
	return ((TextField) textField).getText();
    }
}
