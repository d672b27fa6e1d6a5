package DbMAP.utils;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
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
 * Modal dialog asking for a username and a password. ShowLoginDlg blocks until it is closed.
 * Enter in either field is OK; closing the window is a cancel.
 */
public class LoginRequest extends Dialog implements ActionListener
{
	/** values entered, set when the user pressed OK */
	public String TheUsername = null;
	public String ThePassword = null;

	private TextField userField = new TextField(20);
	private TextField passwordField = new TextField(20);
	private Button cancelButton = new Button("Cancel");
	private boolean confirmed = false;

	public LoginRequest(Frame owner, String title)
	{
		super(owner, title, true);
		setLayout(new BorderLayout(5, 5));

		passwordField.setEchoChar('*');
		userField.addActionListener(this);
		passwordField.addActionListener(this);

		Panel fields = new Panel(new GridLayout(2, 2, 5, 5));
		fields.add(new Label("Username:"));
		fields.add(userField);
		fields.add(new Label("Password:"));
		fields.add(passwordField);
		add(fields, BorderLayout.CENTER);

		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		Button okButton = new Button("OK");
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		buttons.add(okButton);
		buttons.add(cancelButton);
		add(buttons, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 * @return true when the user pressed OK
	 */
	public boolean ShowLoginDlg()
	{
		setLocationRelativeTo(null);
		setVisible(true);
		return confirmed;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() != cancelButton) {
			confirmed = true;
			TheUsername = userField.getText();
			ThePassword = passwordField.getText();
		}
		dispose();
	}
}
