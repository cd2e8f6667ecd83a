/*
 * Program entry point and shared state for a debugger front end. main loads the serialized
 * preferences, parses options and builds the windows. It then either starts a JavaLawyer or opens
 * a socket to a lawyer, keeping the socket's output as lawyerOutputStream and reading its input on
 * a LawyerListener thread. After that it sends start-up LawyerMessages and shows the windows.
 * Other classes use the static fields and the error, logging and font helpers.
 */
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import java.awt.Component;
import java.awt.Container;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

class KDB {
  static LawyerListener lawyerListener;
  static DataOutputStream lawyerOutputStream;
  static Config config;
  static MainWindow mainWindow;
  static SourceFilesWindow sourceFilesWindow;
  static SourceCodeWindow sourceCodeWindow;
  static StackWindow stackWindow;
  static ExpressionsWindow expressionsWindow;
  static JavaLawyer javaLawyer;
  /**
   * Collects every component given to useDialogFont.
   */
  static Vector dialogFontComponents = new Vector();
  static PrintWriter logWriter;
  /**
   * Set after the first attempt to open the log even if that attempt failed, so a failed open is
   * not retried and nothing is written.
   */
  static boolean logWriterInitialized;
  
  public static void main(String args[]) {
    int i = 0;
    // Defaults, replaced by -dh and -dp.
    String debuggerHostName = "lawyer-host.example";
    int debuggerPort = 3333;

    // Saving right after loading writes the defaults when no preferences file existed; options
    // parsed below are not saved here.
    loadConfig();
    saveConfig();
    // Options that take a value read args[i+1] and advance i by two; one given without its value
    // gets the usage. Flags advance i by one.
    while (i < args.length) {
      if ((args[i].equalsIgnoreCase("-debuggerhost") ||
          args[i].equalsIgnoreCase("-dh")) && i + 1 < args.length) {
	debuggerHostName = args[i+1];
        i += 2;
      } else if ((args[i].equalsIgnoreCase("-debuggerport") ||
          args[i].equalsIgnoreCase("-dp")) && i + 1 < args.length) {
        // A non-numeric port throws NumberFormatException, which ends main.
        debuggerPort = Integer.parseInt(args[i+1]);
        i += 2;
      } else if ((args[i].equalsIgnoreCase("-prog") ||
	  args[i].equalsIgnoreCase("-p")) && i + 1 < args.length) {
        config.programPathname = args[i+1];
        i += 2;
      } else if ((args[i].equalsIgnoreCase("-args") ||
          args[i].equalsIgnoreCase("-a")) && i + 1 < args.length) {
        config.programArgs = args[i+1];
        i += 2;
      } else if (args[i].equalsIgnoreCase("-nogui") ||
          args[i].equalsIgnoreCase("-ng")) {
        config.useGUI = false;
        i++;
      } else if (args[i].equalsIgnoreCase("-log") ||
          args[i].equalsIgnoreCase("-l")) {
        config.createLogFile = true;
        i++;
      } else if (args[i].equalsIgnoreCase("-java") ||
          args[i].equalsIgnoreCase("-j")) {
        config.java = true;
        i++;
      } else {
	// Prints the usage, then the index and argument (for example "Unknown argument 2: -x"), and
	// returns before any window is built.
	System.err.println("Usage:\n");
        System.err.println("  java KDB (-dh | -debuggerhost) "
          + "{debugger-hostname}");
        System.err.println("           (-dp | -debuggerport) {debugger-port}");
	System.err.println("           (-p  | -prog)");
	System.err.println("           (-a  | -args)");
	System.err.println("           (-l  | -log)");
	System.err.println("           (-j  | -java)");
	System.err.println("");
	System.err.println("Unknown argument " + i + ": " + args[i]);
        return;
      }
    }
    // Written only when logging is turned on by -log or by the saved config.
    logln("Got lawyer hostname:port; " + debuggerHostName + ":" +
          debuggerPort);
    // Each frame gets the window manager as a listener, is packed to its preferred size, is
    // placed, and is added to the desktop.
    mainWindow = new MainWindow();
    config.windowManager.placeWindow(mainWindow);
    mainWindow.addWindowListener(config.windowManager);
    stackWindow = new StackWindow();
    stackWindow.addInternalFrameListener(config.windowManager);
    stackWindow.pack();
    config.windowManager.placeWindow(stackWindow);
    MainWindow.desktopPane.add(stackWindow);
    expressionsWindow = new ExpressionsWindow();
    expressionsWindow.addInternalFrameListener(config.windowManager);
    expressionsWindow.pack();
    config.windowManager.placeWindow(expressionsWindow);
    MainWindow.desktopPane.add(expressionsWindow);
    logln("Starting kdb network interface");
    // -java starts a JavaLawyer instead of connecting a socket.
    if (config.java) 
      startJava();
    else {
      javaLawyer = null;
      Socket s;
      DataInputStream kdbInputStream = null;
      lawyerOutputStream = null;
      InetAddress debuggerAddress;
      // Any failure to resolve the host or connect ends the process with status -1.
      try {
        debuggerAddress = InetAddress.getByName(debuggerHostName);
        s = new Socket(debuggerAddress, debuggerPort);
	logln("Made connection to " + debuggerAddress + " on port " + 
	      debuggerPort);
        lawyerOutputStream = new DataOutputStream(s.getOutputStream());
        kdbInputStream = new DataInputStream(s.getInputStream());
       }
       catch (Exception e) {
         System.err.println("Error: unable to make connection to lawyer at "
           + debuggerHostName + ":" + debuggerPort);
         System.exit(-1);
       }

       // Reads the lawyer's messages from the socket on its own thread.
       lawyerListener = new LawyerListener(kdbInputStream);
       lawyerListener.start();
    }
    // Without the GUI the source windows are still built, so every handler can use them, but
    // they are not added to the desktop, so they never show.
    sourceCodeWindow = new SourceCodeWindow();
    sourceCodeWindow.addInternalFrameListener(config.windowManager);
    sourceCodeWindow.pack();
    config.windowManager.placeWindow(sourceCodeWindow);
    // Needs mainWindow, so it runs after the main window exists.
    setMenuFont();
    if (config.useGUI)
      MainWindow.desktopPane.add(sourceCodeWindow);
    sourceFilesWindow = new SourceFilesWindow();
    sourceFilesWindow.addInternalFrameListener(config.windowManager);
    sourceFilesWindow.pack();
    config.windowManager.placeWindow(sourceFilesWindow);
    if (config.useGUI)
      MainWindow.desktopPane.add(sourceFilesWindow);
    // Program path and arguments are sent only when set; the break-on-catch and break-on-throw
    // flags are always sent, as 1 or 0.
    if (config.programPathname != null)
      new LawyerMessage("Prog", config.programPathname, null).send();
    if (config.programArgs != null)
      new LawyerMessage("Args", config.programArgs, null).send();
    new LawyerMessage("BrkC", config.breakOnCatch ? 1 : 0, null).send();
    new LawyerMessage("BrkT", config.breakOnThrow ? 1 : 0, null).send();
    // Symbols are loaded and saved breakpoints restored only when a program path is set.
    if (config.programPathname != null) {
      new LawyerMessage("LSym", null).send();
      config.restoreBreakpoints();
    }
    mainWindow.setVisible(true);
    // The windows are tiled only when windowDictionary has no "Source Code" entry.
    if (config.windowManager.windowDictionary.get("Source Code") == null)
      config.windowManager.tileKDBWindowsHorizontally();
    sourceFilesWindow.setVisible(true);
    sourceCodeWindow.setVisible(true);
    stackWindow.setVisible(true);
    expressionsWindow.setVisible(true);
    if (config.programPathname == null)
      OptionsWindow.showWindow();
  }

  static void startJava() {
    javaLawyer = new JavaLawyer();
    javaLawyer.start();
  }

  /**
   * Shorthand with no class name and no exception.
   */
  public static void errorExit(String error) {
    errorExit(error, "", null);
  }

  /**
   * Builds "Error: <text> (<exception>); exiting.", prints and logs it, shows it in an
   * ErrorWindow, then sends "Eror" followed by "Quit" to the lawyer.
   */
  public static void errorExit(String error, String className, Exception e) {
    String errorMessage = "Error: " + error;
    if (e != null) {
      errorMessage += " (" + e + ")";
      e.printStackTrace();
    }
    errorMessage += "; exiting.";
    System.err.println(errorMessage);
    logln(errorMessage);
    new ErrorWindow(errorMessage).setVisible(true);
    new LawyerMessage("Eror", errorMessage, null).send();
    new LawyerMessage("Quit", null).send();
  }

  /**
   * Same message without "; exiting."; it is not logged, is sent as "Eror" before the window is
   * shown, and no "Quit" follows.
   */
  public static void error(String error, String className, Exception e) {
    String errorMessage = "Error: " + error;
    if (e != null) {
      errorMessage += " (" + e + ")";
      e.printStackTrace();
    }
    System.err.println(errorMessage);
    new LawyerMessage("Eror", errorMessage, null).send();
    new ErrorWindow(errorMessage).setVisible(true);
  }

  public static void logln(String s) {
    KDB.log(s + "\n");
  }

  /**
   * Does nothing unless createLogFile is set; the first call creates or truncates kdb_gui_log in
   * the working directory, and each write is flushed so the file stays current.
   */
  public static void log(String s) {
    if (!config.createLogFile)
      return;
    if (!logWriterInitialized) {
      try {
        File f = new File("kdb_gui_log");
        logWriter = new PrintWriter(new FileOutputStream(f));
      } catch (Exception e) {
        e.printStackTrace();
      }
      logWriterInitialized = true;
    }
    if (logWriter != null) {
      logWriter.print(s);
      logWriter.flush();
    }
  }

  /**
   * Reads a Config from .KDBPrefs in the home directory by Java serialization and calls init on
   * it; a missing file or any read or cast failure gives a fresh Config, on which init is not
   * called.
   */
  static void loadConfig() {
    File configFile = new File(System.getProperties().getProperty("user.home") +
        File.separator + ".KDBPrefs");
    try (FileInputStream fin = new FileInputStream(configFile)) {
      ObjectInputStream oin = new ObjectInputStream(fin);
      config = (Config)oin.readObject();
      oin.close();
      config.init();
      return;
    } catch (FileNotFoundException e) {
      System.out.println(
        "Couldn't find .KDBPrefs file in your home directory; created it.");
      config = new Config();
    } catch (Exception e) {
      System.out.println(
        "Unable to read or process .KDBPrefs file in your home directory; using defaults.");
      config = new Config();
    }
  }

  /**
   * Overwrites .KDBPrefs with the current config; any failure is ignored.
   */
  static void saveConfig() {
    File configFile = new File(System.getProperties().getProperty("user.home")
         + File.separator + ".KDBPrefs");
    try (FileOutputStream fout = new FileOutputStream(configFile)) {
      ObjectOutputStream oout = new ObjectOutputStream(fout);
      oout.writeObject(config);
    } catch (Exception e) {
      return;
    }
  }
    
  /**
   * Applies menuFont to each menu and its items, then invalidates and repaints the bar; does
   * nothing before the main window exists.
   */
  static void setMenuFont() {
    if (mainWindow != null) {
      JMenuBar mb = mainWindow.getJMenuBar();
      for (int i = 0; i < mb.getMenuCount(); i++) {
        JMenu m = mb.getMenu(i);
        m.setFont(config.menuFont);
        for (int j = 0; j < m.getItemCount(); j++)
          m.getMenuComponent(j).setFont(config.menuFont);
      }
      mb.invalidate();
      mb.repaint();
    }
  }

  /**
   * Sets the dialog font and records the component in dialogFontComponents.
   */
  static void useDialogFont(JComponent c) {
    c.setFont(config.dialogFont);
    dialogFontComponents.addElement(c);
  }
}
