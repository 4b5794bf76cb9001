package ice.browser;

import ice.net.Authentication;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Asks for the user name and password of a host's realm. It is modal, so the
 * credentials are in the Authentication when show() returns; Cancel, or closing
 * the window, leaves them unset and the Authentication gives up.
 */
class AuthDialog extends Dialog implements ActionListener
{
	private Authentication authentication;
	private TextField user = new TextField(20);
	private TextField password = new TextField(20);
	private Button ok = new Button("Ok");
	private Button cancel = new Button("Cancel");

	AuthDialog(Frame owner, Authentication a)
	{
		super(owner, "Authentication", true);
		authentication = a;
		password.setEchoChar('*');
		Panel fields = new Panel(new GridLayout(3, 2));
		fields.add(new Label("Realm " + a.getRealm() + " at " + a.getHost()));
		fields.add(new Label());
		fields.add(new Label("User"));
		fields.add(user);
		fields.add(new Label("Password"));
		fields.add(password);
		Panel buttons = new Panel();
		buttons.add(ok);
		buttons.add(cancel);
		add(fields, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		password.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() != cancel) {
			authentication.setUser(user.getText());
			authentication.setPassword(password.getText());
		}
		dispose();
	}
}
