package ice.browser;

import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class BoxDialogs implements ActionListener
{
	/* customizeable text elements */

	public String titleText = "ICE Browser";
	public String okText = "Ok";
	public String cancelText = "Cancel";

	/* messageBox_* variables */

	private Dialog messageBox_dialog;
	private Component messageBox_ok;
	
	/* confirmBox_* variables */

	private Dialog confirmBox_dialog;
	private Component confirmBox_ok;
	private Component confirmBox_cancel;
	private boolean confirmBox_response;
	
	/* promptBox_* variables */

	private Dialog promptBox_dialog;
	private Component promptBox_ok;
	private Component promptBox_cancel;
	private Component promptBox_text;
	private String promptBox_response;
	
	/* constructor - do nothing */

	public BoxDialogs()
	{
	}

	/* useful utility methods */

	private Frame findFrame(Viewport viewport)
	{
		/* Return the top-level container of a Viewport if it is a Frame. */
		Container container = viewport.getTopLevelContainer();
		// Dialogs here are owned by a Frame; any other top-level container yields null.
		if (container instanceof Frame)
			return (Frame)container;
		return null;
	}

	/* abstract methods - must be overridden by an implementation */

	protected abstract Dialog createDialog(Frame parent);
	protected abstract Container dialogContentPane(Dialog dialog);
	protected abstract Container createPanel();
	protected abstract Component createActionButton(String text);
	protected abstract Component createActionText(String text, int cols);
	protected abstract String getTextFieldString(Component textField);

	/* support methods */

	private void closeDialog(Dialog dialog)
	{
		dialog.setVisible(false);
		dialog.dispose(); /* must dispose of dialogs */
	}

	private void packAndShow(Dialog dialog, Frame parent)
	{
		/* This should really have smarter placement and bound checking. */
		dialog.pack();
		Point loc = parent.getLocation();
		Dimension parentSize = parent.getSize();
		Dimension dialogSize = dialog.getSize();
		// This centres the dialog over the parent and clamps only at the top and left edges. For
		// example, a parent at (100,50) sized 800x600 and a 200x100 dialog give (400,300).
		int x = loc.x + (parentSize.width - dialogSize.width)/2;
		if (x<0) x = 0;
		int y = loc.y + (parentSize.height - dialogSize.height)/2;
		if (y<0) y = 0;
		dialog.setLocation(x, y);
		// The boxes' response fields are read only after this returns, so each handler must store
		// its answer before closing the dialog.
		dialog.show(); /* Shows as modal, so won't return until closed! */
	}

	/**
	 * Sources are compared by identity with the components of the most recently created box of
	 * each kind, so at most one handler claims an event.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object obj = ev.getSource();
		boolean actionHandled = false;
		if (!actionHandled)
		{
			/* place "actionHandled=..." calls around all actionPerformed */
			/* calls to verify that only one of them returns 'true'. */
			actionHandled = messageBox_actionPerformed(obj,ev);
		}
		if (!actionHandled)
			actionHandled = confirmBox_actionPerformed(obj,ev);
		if (!actionHandled)
			actionHandled = promptBox_actionPerformed(obj,ev);
	}

	/* public dialog box methods */

	/* showMessageBox displays a message and an 'ok' button */
	public void showMessageBox(Viewport parent, String message)
	{
		// Without a Frame no dialog is shown. The confirm and prompt variants then return false
		// and null.
		Frame frame = findFrame(parent);
		if (frame != null)
			showMessageBox(frame,message);
	}

	public void showMessageBox(Frame parent, String message)
	{
		messageBox_create(parent,message);
		packAndShow(messageBox_dialog,parent); /* waits for user input */
	}

	/* the sub-methods which handle creating and responding to */
	/* the messageBox. */

	private void messageBox_create(Frame frame, String message)
	{
		Container messagePanel = createPanel();
		messagePanel.add(new MultiLabel(message,100));
		messageBox_ok = createActionButton(okText);
		// A fresh dialog is built on every call, since closeDialog disposes the previous one.
		messageBox_dialog = createDialog(frame);
		Container content = dialogContentPane(messageBox_dialog);
		content.add(messagePanel, BorderLayout.NORTH);
		content.add(messageBox_ok, BorderLayout.SOUTH);
		/* nothing is returned, */
		/* everything else is saved in object variables */
	}

	private boolean messageBox_actionPerformed(Object obj,ActionEvent ev)
	{
		if (obj == messageBox_ok)
		{
			closeDialog(messageBox_dialog);
			return true;
		}
		return false;
	}

	/* showConfirmBox displays a query and 'ok' and 'cancel' buttons */

	public boolean showConfirmBox(Viewport parent, String message)
	{
		Frame frame = findFrame(parent);
		if (frame != null)
			return showConfirmBox(frame,message);
		return false;
	}

	public boolean showConfirmBox(Frame parent, String message)
	{
		confirmBox_create(parent,message);
		packAndShow(confirmBox_dialog,parent); /* waits for user input */
		// This reflects the button that closed the box, because confirmBox_actionPerformed sets it
		// before closing.
		return confirmBox_response;
	}

	/* the sub-methods which handle creating and responding to */
	/* the confirmBox. */

	private void confirmBox_create(Frame frame, String message)
	{
		confirmBox_response = false; /* no answer from an earlier box */
		confirmBox_ok = createActionButton(okText);
		confirmBox_cancel = createActionButton(cancelText);
		Container buttonPanel = createPanel();
		buttonPanel.add(confirmBox_ok);
		buttonPanel.add(confirmBox_cancel);
		confirmBox_dialog = createDialog(frame);
		Container content = dialogContentPane(confirmBox_dialog);
		content.add(buttonPanel, BorderLayout.SOUTH);
		content.add(new MultiLabel(message,100),BorderLayout.NORTH);
	}

	private boolean confirmBox_actionPerformed(Object obj,ActionEvent ev)
	{
		if (obj == confirmBox_ok || obj == confirmBox_cancel)
		{
			// The answer is stored before closeDialog, so it is ready when the modal show in
			// packAndShow returns.
			confirmBox_response = (obj == confirmBox_ok);
			closeDialog(confirmBox_dialog);
			return true;
		}
		return false;
	}

	/* showPromptBox displays a query and a place for an answer, as */
	/* well as 'ok' and 'cancel' buttons */

	public String showPromptBox(Viewport parent,String message,String input)
	{
		Frame frame = findFrame(parent);
		if (frame != null)
			return showPromptBox(frame,message,input);
		return null;
	}

	public String showPromptBox(Frame parent,String message,String input)
	{
		promptBox_create(parent,message,input);
		packAndShow(promptBox_dialog,parent); /* waits for user input */
		return promptBox_response;
	}

	private void promptBox_create(Frame frame,String message,String input)
	{
		promptBox_response = null; /* no answer from an earlier box */
		promptBox_ok = createActionButton(okText);
		promptBox_cancel = createActionButton(cancelText);
		Container buttonPanel = createPanel();
		buttonPanel.add(promptBox_ok);
		buttonPanel.add(promptBox_cancel);
		promptBox_text = createActionText(input,30);
		Container messagePanel = createPanel();
		// The panel has two equal rows, with the message above the input field.
		messagePanel.setLayout(new GridLayout(2,1));
		messagePanel.add(new MultiLabel(message,100));
		messagePanel.add(promptBox_text);
		promptBox_dialog = createDialog(frame);
		Container content = dialogContentPane(promptBox_dialog);
		content.add(messagePanel,BorderLayout.NORTH);
		content.add(buttonPanel,BorderLayout.SOUTH);
	}

	private boolean promptBox_actionPerformed(Object obj,ActionEvent ev)
	{
		if (obj == promptBox_cancel)
		{
			closeDialog(promptBox_dialog);
			return true;
		}
		// Pressing Enter in the text field accepts the same way the ok button does. The text is
		// read before the dialog is disposed.
		if (obj == promptBox_ok || obj == promptBox_text)
		{
			promptBox_response = getTextFieldString(promptBox_text);
			closeDialog(promptBox_dialog);
			return true;
		}
		return false;
	}
}
