/*
 * Shows a small window with a title, a notice label, the debugger version and an OK button,
 * stacked one per row and centred by a GridBagLayout. The static showWindow creates a single
 * shared instance the first time it is called and shows it on every call. The OK button only hides
 * the window, so later calls show that same instance again instead of building a new one.
 */
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AboutWindow extends JFrame implements ActionListener
{
public AboutWindow()
{
	super("About the KAI C++ Debugger");
	GridBagLayout gridBag = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	getContentPane().setLayout(gridBag);

	// Every component gets 10 pixels of space on each side; the same constraints object is reused
	// for all four components.
	gbc.insets = new Insets(10,10,10,10);

	JLabel titleLabel = new JLabel("The KAI C++ Debugger");
	titleLabel.setForeground(Color.black);
	KDB.useDialogFont(titleLabel);
	// REMAINDER makes each component the last one in its row, which is what stacks the four
	// components vertically.
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.anchor = GridBagConstraints.CENTER;
	getContentPane().add(titleLabel);
	// GridBagLayout clones the constraints here, so changing gbc for the next component does not
	// affect this one.
	gridBag.setConstraints(titleLabel, gbc);

	JLabel copyright = new JLabel("Copyright (c) 1998, Example Software Corp.");
	copyright.setForeground(Color.black);
	KDB.useDialogFont(copyright);
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.anchor = GridBagConstraints.CENTER;
	getContentPane().add(copyright);
	gridBag.setConstraints(copyright, gbc);

 	// The version text comes from the shared configuration at construction time, and later changes
 	// do not reach an already built window.
 	JLabel versionLabel = new JLabel(KDB.config.debuggerVersion);
	versionLabel.setForeground(Color.black);
	KDB.useDialogFont(versionLabel);
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.anchor = GridBagConstraints.CENTER;
	getContentPane().add(versionLabel);
	gridBag.setConstraints(versionLabel, gbc);

	JButton okButton = new JButton("OK");
	okButton.addActionListener(this);
	okButton.setForeground(Color.black);
	KDB.useDialogFont(okButton);
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.anchor = GridBagConstraints.CENTER;
	getContentPane().add(okButton);
	gridBag.setConstraints(okButton, gbc);

	pack();
}

public void actionPerformed(ActionEvent eventObject)
{
	String command = eventObject.getActionCommand();
	// A JButton's action command defaults to its label, so this matches the "OK" button.
	if(command.equals("OK"))
	{
		setVisible(false);
	}
}

/**
 * Stays null until the first showWindow call.
 */
static AboutWindow aboutWindow = null;
static void showWindow()
{
	if(aboutWindow == null)
	{
		aboutWindow = new AboutWindow();
	}
	aboutWindow.setVisible(true);
}


}
