/*
 * Shows source text in an internal frame around a CodePanel. The one-argument displaySourceFile
 * only sends a "GtSr" request with the path and sets the title; the two-argument form puts the
 * given text into the panel.
 */
import javax.swing.JInternalFrame;
import javax.swing.JMenu;

import java.awt.Color;
import java.io.File;

class SourceCodeWindow extends JInternalFrame {

	CodePanel codePanel;
	JMenu fileMenu;

	public SourceCodeWindow() {
		super("Source Code", true, true, true, true);
		setBackground(Color.white);
		codePanel = new CodePanel();
		getContentPane().add("Center", codePanel);
		pack();
	}
	
	public void displaySourceFile(File i_file) {
		new LawyerMessage("GtSr", i_file.getPath(), null).send();
		setTitle("Source Code: " + i_file);
	}
    
	public void displaySourceFile(File i_file, String i_code) {
		codePanel.setCode(i_code);
		setTitle("Source Code: " + i_file);
	}

	public void repaintAnnotationsStrip() {
		codePanel.repaintAnnotationsStrip();
	}

	public void scrollToExecutionLocation() {
		// Scrolls only when the execution location is in the file currently displayed.
		if (!KDB.config.executionLocationSourceFile.equals(KDB.config.displayedSourceFile))
			return;
		codePanel.scrollToLineNumber(KDB.config.executionLocationLineNumber);
	}
}
