/*
 * Builds a light gray bar of six buttons: Run, Continue, Step, Step In, Step Out and Stop. Each
 * button uses the configured button font. All six report their clicks to the one MainWindow passed
 * in, so that window must tell the buttons apart. The panel's default layout places them in the
 * order they are added.
 */
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

class ButtonBar extends JPanel
{
	JButton runButton;
	JButton continueButton;
	JButton stepButton;
	JButton stepInButton;
	JButton stepOutButton;
	JButton stopButton;

	/**
	 * mainWindow must be an ActionListener, because every button registers it as its only
	 * listener.
	 */
	ButtonBar(MainWindow mainWindow)
	{
		setBackground(Color.lightGray);

		runButton = new JButton("Run");
		runButton.setFont(KDB.config.buttonFont);
		runButton.addActionListener(mainWindow);
		add(runButton);

		continueButton = new JButton("Continue");
		continueButton.setFont(KDB.config.buttonFont);
		continueButton.addActionListener(mainWindow);
		add(continueButton);

		stepButton = new JButton("Step");
		stepButton.setFont(KDB.config.buttonFont);
		stepButton.addActionListener(mainWindow);
		add(stepButton);

		stepInButton = new JButton("Step In");
		stepInButton.setFont(KDB.config.buttonFont);
		stepInButton.addActionListener(mainWindow);
		add(stepInButton);

		stepOutButton = new JButton("Step Out");
		stepOutButton.setFont(KDB.config.buttonFont);
		stepOutButton.addActionListener(mainWindow);
		add(stepOutButton);

		stopButton = new JButton("Stop");
		stopButton.setFont(KDB.config.buttonFont);
		stopButton.addActionListener(mainWindow);
		add(stopButton);
	}
}
