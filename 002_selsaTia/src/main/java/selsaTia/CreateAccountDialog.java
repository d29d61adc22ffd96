/*
 * A modal Swing dialog that collects a username and a password typed twice, and hides itself only
 * when OK is pressed and every check passes. The constructor builds the three label/field rows,
 * wires the OK button to actionPerformed and shows the dialog. Because the dialog is opened modal,
 * setVisible(true) blocks until it is hidden or closed. The caller then reads isConfirmed and,
 * only if it is true, getUsername and getPassword.
 */
package selsaTia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public final class CreateAccountDialog extends JDialog implements ActionListener, WindowListener{
    private JLabel usernameLabel, passwordLabel, confirmLabel;
    private JTextField usernameField;
    private JPasswordField passwordField, confirmField;
    private JButton okButton;
    /**
     * Set true only in actionPerformed after all checks pass, so closing the window with the
     * title-bar control leaves it false.
     */
    private boolean confirmed = false;
	
	final boolean isConfirmed() 
	{
		return confirmed;
	}
	
	final String getUsername() 
	{
		return usernameField.getText();
	}
	
	/**
	 * Returns whatever the field holds now; it has passed validation only when isConfirmed returns
	 * true.
	 */
	final String getPassword() 
	{
		return passwordField.getText();
	}
	
	public CreateAccountDialog (JFrame owner, boolean modal)
	{
		super(owner,true);
		
		JPanel usernamePanel = new JPanel();
		usernamePanel.setLayout(new BoxLayout(usernamePanel,BoxLayout.X_AXIS));
		usernameLabel = new JLabel("Username :               ");
		usernameField = new JTextField(20);
		
		usernamePanel.add(usernameLabel);
		usernamePanel.add(Box.createRigidArea(new Dimension(20,0)));
		usernamePanel.add(usernameField);
		
		JPanel passwordPanel = new JPanel();
		passwordPanel.setLayout(new BoxLayout(passwordPanel, BoxLayout.X_AXIS));
		passwordLabel = new JLabel("Password :                ");
		passwordField = new JPasswordField(20);
		
		passwordPanel.add(passwordLabel);
		passwordPanel.add(Box.createRigidArea(new Dimension(20,0)));
		passwordPanel.add(passwordField);
		
		JPanel confirmPanel = new JPanel();
		confirmPanel.setLayout(new BoxLayout(confirmPanel,BoxLayout.X_AXIS));
		confirmLabel = new JLabel("Confirm Password :");
		confirmField = new JPasswordField(20);
		
		confirmPanel.add(confirmLabel);
		confirmPanel.add(Box.createRigidArea(new Dimension(20,0)));
		confirmPanel.add(confirmField);
		
		// Stack the three label/field rows vertically
		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(3,1));
		labelsPanel.add(usernamePanel);
		labelsPanel.add(passwordPanel);
		labelsPanel.add(confirmPanel);
		
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		okButton = new JButton ("OK");
		okButton.addActionListener(this);
		buttonsPanel.add(okButton);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(labelsPanel, BorderLayout.CENTER);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		
		addWindowListener(this);
		
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Create Help Desk user account");
		// pack sizes the dialog to the rows' preferred sizes and must run before setVisible, which
		// blocks here for a modal dialog.
		pack();
		setVisible(true);
	}
	
	public final void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		
		if (source == okButton)
		{
			// The mismatch check runs first, so a short but mismatched pair reports the mismatch.
			if (!passwordField.getText().equals(confirmField.getText()))
		    {
				JOptionPane.showMessageDialog(null,"Two passwords do not match!");
				return;
		    }	

			// "abc" (length 3) is refused, while "abcd" passes.
			if (passwordField.getText().length() < 4)
			{
				JOptionPane.showMessageDialog(null, "Passwords is at least 4 charactors long!");
				return;
			}
			
			// The length test runs first so substring(0, 2) is only reached on names of at least 3
			// characters; "HDx" passes because the prefix compare ignores case, while "hd" or
			// "xhd1" fails.
			if ((usernameField.getText().length() < 3) || !(usernameField.getText().substring(0, 2).equalsIgnoreCase("hd")))
			{
				JOptionPane.showMessageDialog(null, "Username must starts with \"hd\" and at least 3 characters long");
				return;
			}
			
		    confirmed = true;

		    // Hiding rather than disposing ends the blocking setVisible call and keeps the fields
		    // readable for the caller.
		    setVisible(false);		
		}
	}
	/**
	 * The WindowListener callbacks from here to the end are empty and exist only to satisfy the
	 * interface registered in the constructor.
	 */
	public final void windowActivated(WindowEvent event)
	{
	}
	
	public final void windowClosed(WindowEvent event)
	{
	}
	
	public final void windowClosing(WindowEvent event)
	{
		
	}
	
	public final void windowDeactivated(WindowEvent event)
	{
		
	}
	
	public final void windowDeiconified(WindowEvent event)
	{
		
	}
	
	public final void windowIconified(WindowEvent event)
	{
		
	}
	
	public final void windowOpened(WindowEvent event)
	{
		
	}
}
