/*
 * Builds a single shared options window with Program, C++, Fonts and Misc tabs plus OK, Apply and
 * Cancel buttons, and copies the user's choices into KDB.config. showWindow creates the window
 * once and reloads the two program text fields from the config each time it is shown. OK, from the
 * button or the Enter key, stores the program pathname, arguments and the two exception-stop flags
 * and sends each as a LawyerMessage. It then runs the same font and pathname-display updates as
 * Apply. applyFontChanges rebuilds each of the seven fonts from its FontWidgets controls and
 * refreshes only the windows whose font actually changed.
 */
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;

class OptionsWindow extends JFrame implements ActionListener, KeyListener {

    /**
     * Created lazily by showWindow and reused by later calls, so the controls keep their state
     * between openings.
     */
    static OptionsWindow optionsWindow = null;
	JLabel programPathnameLabel;
	JTextField programPathnameField;
	JLabel programArgumentsLabel;
	JTextField programArgumentsField;
	
	/**
	 * One FontWidgets group per configurable font; createFontControls fills in its label, panel,
	 * face menu, size menu and bold checkbox, and applyFontChanges reads them back.
	 */
	FontWidgets menuFontWidgets = new FontWidgets();
	FontWidgets dialogFontWidgets = new FontWidgets();
	FontWidgets lineNumberFontWidgets = new FontWidgets();
	FontWidgets codeFontWidgets = new FontWidgets();
	FontWidgets statusFontWidgets = new FontWidgets();
	FontWidgets buttonFontWidgets = new FontWidgets(); 
	FontWidgets sourceFilesFontWidgets = new FontWidgets();
	
	JCheckBox fullPathnamesCheckbox;
	JCheckBox breakOnCatchCheckbox;
	JCheckBox breakOnThrowCheckbox;
	
	JTabbedPane tabbedPane;
	JPanel fontsTab;
	JPanel programTab;
	JPanel cppTab;
	JPanel miscTab;
	
	public OptionsWindow() {
        super("Options");
		// A key listener on the frame and on both text fields makes Enter act like the OK button.
		addKeyListener(this);
		GridBagLayout l = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
        getContentPane().setLayout(l);
  
		// The tabbed pane spans the whole row and gets weight 1.0 both ways so it absorbs any
		// extra window space; the weights go back to 0.0 so components added later with this same
		// constraints object do not stretch.
		tabbedPane = new JTabbedPane();
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.weightx = 1.0; 
        c.weighty = 1.0; 
        getContentPane().add(tabbedPane); 
        l.setConstraints(tabbedPane, c);
        c.weightx = 0.0; 
        c.weighty = 0.0; 
        
        // Program...

        programTab = new JPanel();
        tabbedPane.addTab("Program", programTab);
        GridBagLayout l2 = new GridBagLayout();
        programTab.setLayout(l2);

		// Each label uses gridwidth RELATIVE and its field uses REMAINDER, so every label and
		// field pair fills one row.
		programPathnameLabel = new JLabel("Program Pathname: ", SwingConstants.RIGHT);
		programPathnameLabel.setForeground(Color.black);
		KDB.useDialogFont(programPathnameLabel);
        c.gridwidth = GridBagConstraints.RELATIVE; 
        c.anchor = GridBagConstraints.EAST;
        programTab.add(programPathnameLabel); 
        l2.setConstraints(programPathnameLabel, c);
     
		programPathnameField = new JTextField(40);
        // Key events go to the focused component, so the field needs its own listener for Enter to
        // reach handleOK while the user is typing in it.
        programPathnameField.addKeyListener(this); 
        KDB.useDialogFont(programPathnameField);
        c.gridwidth = GridBagConstraints.REMAINDER; 
        programTab.add(programPathnameField); 
        l2.setConstraints(programPathnameField, c);
      
		programArgumentsLabel = new JLabel("Program Arguments: ", SwingConstants.RIGHT);
		programArgumentsLabel.setForeground(Color.black);
		KDB.useDialogFont(programArgumentsLabel);
        c.gridwidth = GridBagConstraints.RELATIVE; 
        c.anchor = GridBagConstraints.EAST;
        programTab.add(programArgumentsLabel); 
        l2.setConstraints(programArgumentsLabel, c);
      
		programArgumentsField = new JTextField(40);
        programArgumentsField.addKeyListener(this); 
        KDB.useDialogFont(programArgumentsField);
        c.gridwidth = GridBagConstraints.REMAINDER; 
        programTab.add(programArgumentsField); 
        l2.setConstraints(programArgumentsField, c);

        // C++...

        cppTab = new JPanel();
        tabbedPane.addTab("C++", cppTab);
        l2 = new GridBagLayout();
        cppTab.setLayout(l2);

        breakOnThrowCheckbox = new JCheckBox("Stop execution when an exception is thrown");
        // The checkboxes are set from KDB.config only here, at construction; showWindow does not
        // refresh them.
        breakOnThrowCheckbox.setSelected(KDB.config.breakOnThrow);
        KDB.useDialogFont(breakOnThrowCheckbox);
        // gridx 1 puts the checkbox in column 1 and REMAINDER ends its row; gridx is then reset to
        // RELATIVE so the shared constraints go back to placing cells one after another.
        c.gridx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.anchor = GridBagConstraints.WEST;
        cppTab.add(breakOnThrowCheckbox); 
        l2.setConstraints(breakOnThrowCheckbox, c);
        c.gridx = GridBagConstraints.RELATIVE; 

        breakOnCatchCheckbox = new JCheckBox("Stop execution when an exception is caught");
        breakOnCatchCheckbox.setSelected(KDB.config.breakOnCatch);
        KDB.useDialogFont(breakOnCatchCheckbox);
        c.gridx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.anchor = GridBagConstraints.WEST;
        cppTab.add(breakOnCatchCheckbox); 
        l2.setConstraints(breakOnCatchCheckbox, c);
        c.gridx = GridBagConstraints.RELATIVE; 

        // Fonts...

        fontsTab = new JPanel();
        tabbedPane.addTab("Fonts", fontsTab);
        l2 = new GridBagLayout();
        fontsTab.setLayout(l2);

		// Each call adds one row to the Fonts tab, so the order of these calls is the
		// top-to-bottom order of the rows.
		createFontControls("Code Font", KDB.config.codeFont, codeFontWidgets);
		createFontControls("Line Number Font", KDB.config.lineNumberFont, lineNumberFontWidgets);
		createFontControls("Dialog Font", KDB.config.dialogFont, dialogFontWidgets);
		createFontControls("Source Files Font", KDB.config.sourceFilesFont, sourceFilesFontWidgets);
		createFontControls("Menu Font", KDB.config.menuFont, menuFontWidgets);
		createFontControls("Status Line Font", KDB.config.statusFont, statusFontWidgets);
		createFontControls("Button Bar Font", KDB.config.buttonFont, buttonFontWidgets);

		// The note takes a full row of its own, centred, below the font rows.
		JLabel noteLabel = new JLabel("Note: you may need to exit and rerun the debugger to get some font changes to look right.");
		noteLabel.setForeground(Color.black);
		fontsTab.add(noteLabel); 
		KDB.useDialogFont(noteLabel);
		c.gridwidth = GridBagConstraints.REMAINDER; 
        c.anchor = GridBagConstraints.CENTER;
		l2.setConstraints(noteLabel, c);

        // Misc...

        miscTab = new JPanel();
        tabbedPane.addTab("Misc", miscTab);
        l2 = new GridBagLayout();
        miscTab.setLayout(l2);

        fullPathnamesCheckbox = new JCheckBox("Show full pathnames in source files list");
        fullPathnamesCheckbox.setSelected(KDB.config.showFullPathnamesInFileList);
        KDB.useDialogFont(fullPathnamesCheckbox);
        c.gridx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.anchor = GridBagConstraints.WEST;
        miscTab.add(fullPathnamesCheckbox); 
        l2.setConstraints(fullPathnamesCheckbox, c);
        c.gridx = GridBagConstraints.RELATIVE; 

		// Buttons...

        Panel buttonPanel = new Panel();
        getContentPane().add(buttonPanel);
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.anchor = GridBagConstraints.CENTER;
        ((GridBagLayout)programTab.getLayout()).setConstraints(buttonPanel, c);

		// actionPerformed tells the buttons apart by action command, which for a JButton defaults
		// to its label, so these labels must match the strings tested there.
		JButton b = new JButton("OK");
        KDB.useDialogFont(b);
		b.addActionListener(this);
        buttonPanel.add(b);
		b = new JButton("Apply");
        KDB.useDialogFont(b);
		b.addActionListener(this);
        buttonPanel.add(b);
		b = new JButton("Cancel");
        KDB.useDialogFont(b);
		b.addActionListener(this);
        buttonPanel.add(b);

        pack();
    }

	/**
	 * Adds one row to the Fonts tab: a right-aligned label in the next-to-last cell, then a panel
	 * that ends the row and holds the face menu, size menu and bold checkbox, all preset from
	 * i_font. It uses its own GridBagConstraints, so settings left in the constructor's
	 * constraints do not reach these rows.
	 */
	void createFontControls(String i_labelText, Font i_font, FontWidgets output) {

		GridBagLayout l = (GridBagLayout)fontsTab.getLayout();
        GridBagConstraints c = new GridBagConstraints();
		output.label = new JLabel(i_labelText + ": ", SwingConstants.RIGHT);
		output.label.setForeground(Color.black);
		KDB.useDialogFont(output.label);
        c.gridwidth = GridBagConstraints.RELATIVE; 
        c.anchor = GridBagConstraints.EAST;
        fontsTab.add(output.label); 
        l.setConstraints(output.label, c);
     
     	output.panel = new JPanel();
        KDB.useDialogFont(output.panel);
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.anchor = GridBagConstraints.WEST;
        fontsTab.add(output.panel); 
        l.setConstraints(output.panel, c);
      
	    // The face menu lists the toolkit's font names; if i_font's name is not among them,
	    // setSelectedItem changes nothing and the first entry stays selected.
	    output.faceMenu = new JComboBox(Toolkit.getDefaultToolkit().getFontList());
        KDB.useDialogFont(output.faceMenu);
	    output.faceMenu.setSelectedItem(i_font.getName());
        output.panel.add(output.faceMenu);
	    // Sizes are strings so that Integer.toString of the current size can select one; a
	    // 12-point font selects "12". applyFontChanges turns the chosen entry back into a number
	    // with getSelectedSize.
	    String[] sizes = { "9", "10", "12", "14", "16", "18", "24", "     " };
	    output.sizeMenu = new JComboBox(sizes);
        KDB.useDialogFont(output.sizeMenu);
	    // A size that is not listed leaves the blank entry selected, which keeps that size.
	    output.sizeMenu.setSelectedIndex(sizes.length - 1);
	    output.sizeMenu.setSelectedItem(Integer.toString(i_font.getSize()));
        output.panel.add(output.sizeMenu);
	    output.boldCheckbox = new JCheckBox("Bold");
        KDB.useDialogFont(output.boldCheckbox);
        output.boldCheckbox.setSelected(i_font.isBold());
        output.panel.add(output.boldCheckbox);
    }

	/**  Invoked when some action occurs  */

    public void actionPerformed(ActionEvent e){
		String command = e.getActionCommand();

		if (command.equals("OK")) {
			handleOK();
		}
		else if (command.equals("Apply")) {
			// Apply covers only fonts and the pathname display; program path, arguments and
			// exception-stop flags are saved only by OK.
			applyFontChanges();
			applyFullPathnameChange();
		}
		else if (command.equals("Cancel")) {
			// Hides the window without undoing earlier Apply calls.
			setVisible(false);
		}
    }

    /**
     * Only a press of Enter matters here; typed and released events are ignored.
     */
    public void keyPressed(KeyEvent i_evt) {
		if (i_evt.getKeyCode() == KeyEvent.VK_ENTER)
			handleOK();
    }
    public void keyTyped(KeyEvent e){
    }
    public void keyReleased(KeyEvent e){
    }

	/**
	 * Reads every tab into KDB.config and sends the program and exception-stop settings as
	 * LawyerMessages, then hides the window.
	 */
	public void handleOK() {
		// Saved before the overwrite so that a change of program can be detected below.
		String oldProgramPathname = KDB.config.programPathname;
		KDB.config.programPathname = programPathnameField.getText();
		KDB.config.programArgs = programArgumentsField.getText();
		new LawyerMessage("Prog", KDB.config.programPathname, null).send();
		new LawyerMessage("Args", KDB.config.programArgs, null).send();
		// "LSym" goes out only when the pathname text differs from the previous one; re-entering
		// the same path sends just "Prog" and "Args".
		if (!KDB.config.programPathname.equals(oldProgramPathname)) {
			new LawyerMessage("LSym", null).send();
		}
		// restoreBreakpoints runs only after the program messages have been sent.
		KDB.config.restoreBreakpoints();
		applyFontChanges();
		applyFullPathnameChange();
		// The flags are stored in the config first and then sent as 1 for selected, 0 for clear.
		KDB.config.breakOnCatch = breakOnCatchCheckbox.isSelected();
		KDB.config.breakOnThrow = breakOnThrowCheckbox.isSelected();
		new LawyerMessage("BrkC", KDB.config.breakOnCatch ? 1 : 0, null).send();
		new LawyerMessage("BrkT", KDB.config.breakOnThrow ? 1 : 0, null).send();
		setVisible(false);
	}

	/**
	 * For each font, a Font is built from the selected face, Font.BOLD or Font.PLAIN, and
	 * getSelectedSize; only if it differs from the stored font is the config changed and that
	 * font's windows refreshed. Example: face "Monospaced", Bold checked and the blank size with a
	 * stored 12-point font give new Font("Monospaced", Font.BOLD, 12), and if the stored font
	 * already equals that, nothing is touched.
	 */
	void applyFontChanges() {
		
	    Font newFont;
	    
	    // Menu ...
	    
	    newFont = new Font((String)menuFontWidgets.faceMenu.getSelectedItem(),
				menuFontWidgets.boldCheckbox.isSelected() ? Font.BOLD : Font.PLAIN,
				getSelectedSize(menuFontWidgets, KDB.config.menuFont));
		if (!newFont.equals(KDB.config.menuFont)) {
			KDB.config.menuFont = newFont;
			// Invalidating and then validating the main window makes it recompute its layout for
			// the new menu font.
			KDB.setMenuFont();
			KDB.mainWindow.invalidate();
			KDB.mainWindow.validate();
		}
	    
	    // Code ...
	    
	    newFont = new Font((String)codeFontWidgets.faceMenu.getSelectedItem(),
				codeFontWidgets.boldCheckbox.isSelected() ? Font.BOLD : Font.PLAIN,
				getSelectedSize(codeFontWidgets, KDB.config.codeFont));
		if (!newFont.equals(KDB.config.codeFont)) {
			KDB.config.codeFont = newFont;
			KDB.sourceCodeWindow.codePanel.setCodeFont();
		}
	    
	    // Line numbers ...
	    
	    newFont = new Font((String)lineNumberFontWidgets.faceMenu.getSelectedItem(),
				lineNumberFontWidgets.boldCheckbox.isSelected() ? Font.BOLD : Font.PLAIN,
				getSelectedSize(lineNumberFontWidgets, KDB.config.lineNumberFont));
		if (!newFont.equals(KDB.config.lineNumberFont)) {
			KDB.config.lineNumberFont = newFont;
			KDB.sourceCodeWindow.repaintAnnotationsStrip();
		}
	    
	    // Dialog ...
	    
	    newFont = new Font((String)dialogFontWidgets.faceMenu.getSelectedItem(),
				dialogFontWidgets.boldCheckbox.isSelected() ? Font.BOLD : Font.PLAIN,
				getSelectedSize(dialogFontWidgets, KDB.config.dialogFont));
		if (!newFont.equals(KDB.config.dialogFont)) {
			KDB.config.dialogFont = newFont;
			// Every component in KDB.dialogFontComponents gets the new font and is invalidated;
			// this window and the expressions window are then laid out again, and pack resizes
			// this window to fit the new label and field sizes.
			for (Enumeration e = KDB.dialogFontComponents.elements() ; e.hasMoreElements() ;) {
				JComponent c = (JComponent)e.nextElement();
				c.setFont(KDB.config.dialogFont);
				c.invalidate();
			}
			this.invalidate();
			this.validate();
			
			KDB.expressionsWindow.invalidate();
			KDB.expressionsWindow.revalidate();
			
	    	KDB.expressionsWindow.repaint();
			pack();
		}
	    
	    // Status ...
	    
	    newFont = new Font((String)statusFontWidgets.faceMenu.getSelectedItem(),
				statusFontWidgets.boldCheckbox.isSelected() ? Font.BOLD : Font.PLAIN,
				getSelectedSize(statusFontWidgets, KDB.config.statusFont));
		// The status label gets the font directly, and validating the main window applies its new
		// size.
		if (!newFont.equals(KDB.config.statusFont)) {
			KDB.config.statusFont = newFont;
			KDB.mainWindow.statusLabel.setFont(KDB.config.statusFont);
			KDB.mainWindow.statusLabel.invalidate();
			KDB.mainWindow.invalidate();
			KDB.mainWindow.validate();
		}
	    
	    // Source files...
	    
	    newFont = new Font((String)sourceFilesFontWidgets.faceMenu.getSelectedItem(),
				sourceFilesFontWidgets.boldCheckbox.isSelected() ? Font.BOLD : Font.PLAIN,
				getSelectedSize(sourceFilesFontWidgets, KDB.config.sourceFilesFont));
		if (!newFont.equals(KDB.config.sourceFilesFont)) {
			KDB.config.sourceFilesFont = newFont;
			KDB.sourceFilesWindow.sourceFilesList.setFont(KDB.config.sourceFilesFont);
			KDB.sourceFilesWindow.sourceFilesList.invalidate();
			KDB.sourceFilesWindow.scrollPane.invalidate();
			KDB.sourceFilesWindow.invalidate();
			KDB.sourceFilesWindow.validate();
			KDB.sourceFilesWindow.scrollPane.repaint();
		}
	    
	    // Buttons...
	    
	    newFont = new Font((String)buttonFontWidgets.faceMenu.getSelectedItem(),
				buttonFontWidgets.boldCheckbox.isSelected() ? Font.BOLD : Font.PLAIN,
				getSelectedSize(buttonFontWidgets, KDB.config.buttonFont));
		// Each of the six named button-bar buttons gets the font individually before the main
		// window is validated.
		if (!newFont.equals(KDB.config.buttonFont)) {
			KDB.config.buttonFont = newFont;
			KDB.mainWindow.buttonBar.runButton.setFont(KDB.config.buttonFont);
			KDB.mainWindow.buttonBar.continueButton.setFont(KDB.config.buttonFont);
			KDB.mainWindow.buttonBar.stepButton.setFont(KDB.config.buttonFont);
			KDB.mainWindow.buttonBar.stepInButton.setFont(KDB.config.buttonFont);
			KDB.mainWindow.buttonBar.stepOutButton.setFont(KDB.config.buttonFont);
			KDB.mainWindow.buttonBar.stopButton.setFont(KDB.config.buttonFont);
			KDB.mainWindow.buttonBar.invalidate();
			KDB.mainWindow.invalidate();
			KDB.mainWindow.validate();
		}
	}

	/**
	 * The blank size entry gives the stored font's size.
	 */
	int getSelectedSize(FontWidgets i_widgets, Font i_font) {
		// A blank size entry trims to empty and yields i_font's size, while a listed entry such as
		// "14" parses to 14; every entry is either blank or digits, so parseInt does not fail.
		String size = ((String)i_widgets.sizeMenu.getSelectedItem()).trim();
		return (size.length() == 0) ? i_font.getSize() : Integer.parseInt(size);
	}

	/**
	 * Stores the checkbox and has the source files window rebuild its list at once, switching
	 * between full paths and bare file names.
	 */
	void applyFullPathnameChange() {
		KDB.config.showFullPathnamesInFileList = fullPathnamesCheckbox.isSelected();
		KDB.sourceFilesWindow.rebuildSourceFilesList();
	}

	/**
	 * Each call reloads only the program pathname and arguments from the config before showing;
	 * the checkboxes and font controls keep whatever they held when the window was last hidden.
	 */
	static void showWindow() {
	    if (optionsWindow == null)
	    	optionsWindow = new OptionsWindow();
	    optionsWindow.programPathnameField.setText(KDB.config.programPathname);
	    optionsWindow.programArgumentsField.setText(KDB.config.programArgs);
	    optionsWindow.setVisible(true);
	}
}
