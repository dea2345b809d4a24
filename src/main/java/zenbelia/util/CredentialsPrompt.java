/*
 * Asks for a username and password in a modal AWT dialog and returns them as one "user:pass"
 * string. Pressing OK, pressing Enter in the password field or closing the window all dispose the
 * dialog. That ends the blocking setVisible call, so the fields can then be read.
 */
package zenbelia.util;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class CredentialsPrompt {
	public CredentialsPrompt() {}
	public String promptCredentials(Frame parent, String siteName) {

		//construct a dialog
		Dialog d = new Dialog(parent, "Enter Username/Password", true);
		// Four rows of two cells: site, username and password rows, then the OK button with the
		// last cell left empty.
		d.setLayout(new GridLayout(4, 2));
		d.add(new Label("Site name: "));
		d.add(new Label(siteName));
		d.add(new Label("Username:"));
		TextField userField = new TextField();
		userField.setBackground(Color.lightGray);
		d.add(userField);
		d.add(new Label("Password:"));
		TextField passField = new TextField();
		// The echo char hides the typed password on screen.
		passField.setEchoChar('*');
		passField.setBackground(Color.lightGray);
		d.add(passField);
		Button okButton = new Button("OK");
		d.add(okButton);
		
		okButton.addActionListener(new ActionListener()
		{
		  private final Dialog dialogWindow;

		  {
			dialogWindow = d;
		  }

		  public void actionPerformed(ActionEvent ae)
		  {
			dialogWindow.dispose();
		  }
		});

		passField.addActionListener(new ActionListener()
		{
		  private final Dialog dialogWindow;

		  {
			dialogWindow = d;
		  }

		  public void actionPerformed(ActionEvent ae)
		  {
			dialogWindow.dispose();
		  }
		});

		d.addWindowListener(new WindowAdapter()
		{
		  private final Dialog dialogWindow;

		  {
			dialogWindow = d;
		  }

		  public void windowClosing(WindowEvent we)
		  {
			dialogWindow.dispose();
		  }
		});

		d.pack();
		d.setVisible(true); //blocks

		// The fields are read after disposal and joined with a colon as they stand, so a dialog
		// closed without typing returns ":".
		return userField.getText()+":"+passField.getText();
		}
	}
