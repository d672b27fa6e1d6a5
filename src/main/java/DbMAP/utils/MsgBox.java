package DbMAP.utils;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal message box. The constructor shows it and returns only after it is closed, so id and
 * TheText can be read right after new.
 * askConfirm false, withText false: message with OK.
 * askConfirm true, withText false: Yes / No.
 * askConfirm true, withText true: text field filled with initialText, OK / Cancel; Enter in the
 * field is OK.
 * Closing the window is a cancel.
 */
public class MsgBox extends Dialog implements ActionListener
{
	/** true when the user pressed OK or Yes */
	public boolean id = false;
	/** the text of the field when confirmed */
	public String TheText = null;

	private TextField textField = null;
	private Button cancelButton = null;

	public MsgBox(Frame owner, String message, boolean askConfirm, boolean withText, String title)
	{
		this(owner, message, askConfirm, withText, title, "");
	}

	public MsgBox(Frame owner, String message, boolean askConfirm, boolean withText, String title, String initialText)
	{
		super(owner, title, true);
		setLayout(new BorderLayout(5, 5));
		add(new Label(message), BorderLayout.NORTH);

		if (withText) {
			textField = new TextField(initialText, 25);
			textField.addActionListener(this);
			add(textField, BorderLayout.CENTER);
		}

		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		Button okButton = new Button(askConfirm && !withText ? "Yes" : "OK");
		okButton.addActionListener(this);
		buttons.add(okButton);
		if (askConfirm) {
			cancelButton = new Button(withText ? "Cancel" : "No");
			cancelButton.addActionListener(this);
			buttons.add(cancelButton);
		}
		add(buttons, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() != cancelButton) {
			id = true;
			if (textField != null) TheText = textField.getText();
		}
		dispose();
	}
}
