/*
 * Builds the debugger's main frame and turns its menu choices into debugger actions. The
 * constructor lays out a menu bar, a button bar across the top, a desktop pane in the center for
 * internal windows and a status label along the bottom. It registers this frame as the listener of
 * every menu item, so each click arrives in actionPerformed, which picks its branch by comparing
 * the item's label text. Execution commands become LawyerMessage objects with short codes, sent
 * with send() and paired with KDB.config's executionStarted or executionStopped. Other branches
 * reach shared static state in KDB, such as the window manager, the source code window and its
 * code panel.
 */
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * Acts as the single ActionListener for its own menu items, so a renamed label must be renamed in
 * actionPerformed too.
 */
class MainWindow extends JFrame
  implements ActionListener
  {
  /**
   * Written by setStatus; shown in the South slot of the layout.
   */
  JLabel statusLabel;
  ButtonBar buttonBar;

  JMenu fileMenu;
  /**
   * Unlike the other items, these are kept in fields, so they stay reachable after the constructor
   * returns.
   */
  JMenuItem stepMenuItem;
  JMenuItem stepInMenuItem;
  JMenuItem stepOutMenuItem;
  JMenuItem runMenuItem;
  JMenuItem continueMenuItem;
  JMenuItem stopMenuItem;

  /**
   * Static so other code can reach the desktop through the class; each construction replaces it.
   */
  static JDesktopPane desktopPane;

  public MainWindow()
    {
    super("The KAI C++ Debugger");
    setBackground(Color.white);

    JMenuBar menuBar = new JMenuBar();

    fileMenu = new JMenu("File");
    JMenuItem quitMenuItem = new JMenuItem("Quit");
    quitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
    quitMenuItem.addActionListener(this);
    fileMenu.add(quitMenuItem);
    menuBar.add(fileMenu);

    JMenu editMenu = new JMenu("Edit");

    JMenuItem copyMenuItem = new JMenuItem("Copy");
    copyMenuItem.addActionListener(this);
    editMenu.add(copyMenuItem);

    JMenuItem cutMenuItem = new JMenuItem("Cut");
    cutMenuItem.addActionListener(this);
    editMenu.add(cutMenuItem);

    JMenuItem pasteMenuItem = new JMenuItem("Paste");
    pasteMenuItem.addActionListener(this);
    editMenu.add(pasteMenuItem);

    editMenu.add(new JSeparator());

    JMenuItem optionsMenuItem = new JMenuItem("Options...");
    optionsMenuItem.addActionListener(this);
    editMenu.add(optionsMenuItem);

    menuBar.add(editMenu);

    JMenu debugMenu = new JMenu("Debug");

    continueMenuItem = new JMenuItem("Continue");
    continueMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
    continueMenuItem.addActionListener(this);
    debugMenu.add(continueMenuItem);

    stepMenuItem = new JMenuItem("Step");
    stepMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
    stepMenuItem.addActionListener(this);
    debugMenu.add(stepMenuItem);

    stepInMenuItem = new JMenuItem("Step In");
    stepInMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
    stepInMenuItem.addActionListener(this);
    debugMenu.add(stepInMenuItem);

    stepOutMenuItem = new JMenuItem("Step Out");
    stepOutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
    stepOutMenuItem.addActionListener(this);
    debugMenu.add(stepOutMenuItem);

    runMenuItem = new JMenuItem("Run (From Beginning)");
    runMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
    runMenuItem.addActionListener(this);
    debugMenu.add(runMenuItem);

    stopMenuItem = new JMenuItem("Stop");
    stopMenuItem.addActionListener(this);
    debugMenu.add(stopMenuItem);

    debugMenu.add(new JSeparator());

    JMenuItem goToExecutionItem = new JMenuItem("Go To Execution Location");
    goToExecutionItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.CTRL_MASK));
    goToExecutionItem.addActionListener(this);
    debugMenu.add(goToExecutionItem);

    debugMenu.add(new JSeparator());

    JMenuItem setBreakpointItem = new JMenuItem("Set Breakpoint At Selection");
    setBreakpointItem.addActionListener(this);
    debugMenu.add(setBreakpointItem);

    JMenuItem clearBreakpointItem = new JMenuItem("Clear Breakpoint At Selection");
    clearBreakpointItem.addActionListener(this);
    debugMenu.add(clearBreakpointItem);

    JMenuItem clearAllBreakpointsItem = new JMenuItem("Clear All Breakpoints");
    clearAllBreakpointsItem.addActionListener(this);
    clearAllBreakpointsItem.setEnabled(false); // TODO implement this
    debugMenu.add(clearAllBreakpointsItem);

    menuBar.add(debugMenu);

    JMenu windowsMenu = new JMenu("Windows");

    JMenuItem tileHorizontallyItem = new JMenuItem("Tile Horizontally");
    tileHorizontallyItem.addActionListener(this);
    windowsMenu.add(tileHorizontallyItem);

    JMenuItem tileVerticallyItem = new JMenuItem("Tile Vertically");
    tileVerticallyItem.addActionListener(this);
    windowsMenu.add(tileVerticallyItem);

    menuBar.add(windowsMenu);

    JMenu helpMenu = new JMenu("Help");
    JMenuItem aboutMenuItem = new JMenuItem("About the KAI C++ Debugger...");
    aboutMenuItem.addActionListener(this);
    helpMenu.add(aboutMenuItem);
    menuBar.add(helpMenu);

    setJMenuBar(menuBar);

    // The string-first add calls below use the name ("North", "Center", "South") as the
    // BorderLayout region.
    getContentPane().setLayout(new BorderLayout());

    // ButtonBar is handed this frame when it is built.
    buttonBar = new ButtonBar(this);
    getContentPane().add("North", buttonBar);

    desktopPane = new JDesktopPane();
    getContentPane().add("Center", desktopPane);

    statusLabel = new JLabel("Status");
    // Reads KDB.config, so the configuration must exist before this frame is constructed.
    statusLabel.setFont(KDB.config.statusFont);
    statusLabel.setForeground(Color.black);
    getContentPane().add("South", statusLabel);

    // Sizes the frame to the preferred sizes of the menu bar and the three regions.
    pack();
    }

  /**
   * Replaces the whole status text; it does not append to it.
   */
  void setStatus(String text)
    {
    statusLabel.setText(text);
    }

  public void actionPerformed(ActionEvent e)
    {
    // No item sets an action command, so Swing uses the item's text as the command; for example,
    // clicking "Step In" yields "Step In".
    String arg = e.getActionCommand();

    // Quit saves the positions of this frame and four KDB windows before it sends the message; all
    // of those windows must already exist. The method does not close the frame itself.
    if(arg.equals("Quit"))
      {
      KDB.config.windowManager.saveWindowPosition(this);
      KDB.config.windowManager.saveWindowPosition(KDB.stackWindow);
      KDB.config.windowManager.saveWindowPosition(KDB.expressionsWindow);
      KDB.config.windowManager.saveWindowPosition(KDB.sourceCodeWindow);
      KDB.config.windowManager.saveWindowPosition(KDB.sourceFilesWindow);

      LawyerMessage lm = new LawyerMessage("Quit", null);
      lm.send();
      return;
      }

    if(arg.equals("Options..."))
      {
      OptionsWindow.showWindow();
      return;
      }

    // Both the menu label and a plain "Run" command go to the same branch.
    if(arg.equals("Run (From Beginning)") || arg.equals("Run"))
      {
      // Every command that resumes execution marks it as started before sending, so a stop that is
      // answered at once is not overridden; only Stop marks it as stopped.
      KDB.config.executionStarted();

      // The wire code differs from the label: "Run (From Beginning)" is sent as "RunP".
      LawyerMessage lm = new LawyerMessage("RunP", null);
      lm.send();
      return;
      }

    if(arg.equals("Step"))
      {
      KDB.config.executionStarted();

      LawyerMessage lm = new LawyerMessage("Step", null);
      lm.send();
      return;
      }

    if(arg.equals("Step In"))
      {
      KDB.config.executionStarted();

      // Step In and Step Out send four-letter codes ("StIn", "StOt"), not their labels.
      LawyerMessage lm = new LawyerMessage("StIn", null);
      lm.send();
      return;
      }

    if(arg.equals("Step Out"))
      {
      KDB.config.executionStarted();

      LawyerMessage lm = new LawyerMessage("StOt", null);
      lm.send();
      return;
      }

    if(arg.equals("Continue"))
      {
      KDB.config.executionStarted();

      LawyerMessage lm = new LawyerMessage("Cont", null);
      lm.send();
      return;
      }

    if(arg.equals("Stop"))
      {
      // The order is reversed here: the message goes out first and the state is marked stopped
      // afterward.
      LawyerMessage lm = new LawyerMessage("Stop", null);
      lm.send();

      KDB.config.executionStopped();
      return;
      }

    if(arg.equals("Tile Horizontally"))
      {
      KDB.config.windowManager.tileKDBWindowsHorizontally();

      return;
      }

    if(arg.equals("Tile Vertically"))
      {
      KDB.config.windowManager.tileKDBWindowsVertically();

      return;
      }

    if(arg.equals("Go To Execution Location"))
      {
      // The execution file must be the displayed file before the scroll, because the scroll acts
      // on the source window's current content.
      KDB.config.setDisplayedSourceFile(KDB.config.executionLocationSourceFile);
      KDB.sourceCodeWindow.scrollToExecutionLocation();
      return;
      }

    if(arg.equals("Set Breakpoint At Selection"))
      {
      // The breakpoint's position comes from the code panel's current selection, not from this
      // frame.
      KDB.sourceCodeWindow.codePanel.setBreakpoint();
      return;
      }

    if(arg.equals("Clear Breakpoint At Selection"))
      {
      KDB.sourceCodeWindow.codePanel.clearBreakpoint();
      return;
      }

    if(arg.equals("About the KAI C++ Debugger..."))
      {
      AboutWindow.showWindow();
      return;
      }

    // Copy acts on the source code text component; any command without a branch here, such as Cut
    // or Paste, falls through and does nothing.
    if(arg.equals("Copy"))
      {
      KDB.sourceCodeWindow.codePanel.codeText.copy();
      return;
      }
    }

  }
