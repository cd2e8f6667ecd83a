import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Only the fields written by writeObject persist. Every other field is session state, reset by
 * init() both after construction and after reading.
 */
public class Config implements Serializable {

    /*
     * Configuration state that needs to be saved to the configuration file
     */

    // global UI items
    WindowManager windowManager;
    int expressionPanelDivider2Location;        // the absolute pixel location of the divider between the name and type columns in the tree of expressions
    int expressionPanelDivider3Location;        // the absolute pixel location of the divider between the type and value columns in the tree of expressions
    Hashtable sourceFileScrollLocations;        // the scroll location, in terms of the view rectangle's *upper left* corner, for each file
    Hashtable breakpoints;                      // key is program pathname, data is a Hashtable with the source file as the key and the data is a Vector of line numbers that need breakpoints
    boolean showFullPathnamesInFileList;
    boolean breakOnCatch;                       // whether or not to break on code execution if an exception is caught
    boolean breakOnThrow;                       // whether or not to break on code execution if an exception is thrown

    // fonts
    Font menuFont;
    Font dialogFont;
    Font lineNumberFont;
    Font codeFont;
    Font statusFont;
    Font buttonFont;
    Font sourceFilesFont;

    /*
     * Transient state that should not be serialized; this is initialized in the init() method and/or on an as-needed basis
     */

    String programPathname;                     // pathname of the program we're debugging
    String programArgs;                         // the currently-used program arguments
    boolean useGUI;                             // whether or not we're using the GUI
    Vector allSourceFiles;                      // a list of all source files currently known
    File displayedSourceFile;                   // the currently-displayed source file
    File executionLocationSourceFile;           // the source file at which execution is currently stopped
    StackFrame currentStackFrame;
    int executionLocationLineNumber;            // the line number at which execution is currently stopped
    String tabInSpaces;                         // a string of spaces that equals one tab
    String debuggerVersion;                     // the version String of the debugger
    Hashtable openStackFrames;
    boolean java;                               // whether or not the debuggee language is Java
    boolean createLogFile;                      // whether or not to create a log file

    /**
     * These defaults apply when no configuration file is read. The constructor ends with init() so
     * session state is set the same way as after deserialization.
     */
    public Config() {
        // Divider 2 must stay left of divider 3. Dragging keeps them at least 2 pixels apart, and
        // 120 and 200 satisfy that.
        expressionPanelDivider2Location = 120;
        expressionPanelDivider3Location = 200;

        // build a Hashtable to hold breakpoints
        breakpoints = new Hashtable();

        // create a new WindowManager to manage all the windows
        windowManager = new WindowManager();

        menuFont = new Font("Dialog", Font.BOLD, 12);
        dialogFont = new Font("Dialog", Font.BOLD, 12);
        lineNumberFont = new Font("Monospaced", Font.PLAIN, 12);
        codeFont = new Font("Monospaced", Font.PLAIN, 12);
        statusFont = new Font("Dialog", Font.BOLD, 12);
        buttonFont = new Font("Helvetica", Font.PLAIN, 10);
        sourceFilesFont = new Font("Dialog", Font.PLAIN, 12);

        sourceFileScrollLocations = new Hashtable();

        showFullPathnamesInFileList = false;
        breakOnThrow = true;
        breakOnCatch = false;
        
        init();
    }

    public void init() {
        openStackFrames = new Hashtable();
        programPathname = null;
        programArgs = null;
        useGUI = true;
        tabInSpaces = "    ";
        allSourceFiles = new Vector();
        // The list starts with one placeholder File entry rather than empty.
        allSourceFiles.addElement(new File("<No Source Files>"));
        displayedSourceFile = null;
        executionLocationLineNumber = 0;
        debuggerVersion = "(unknown version)";
        java = false;
        createLogFile = false;
    }

    // return the breakpoints set for one file
    public Vector getBreakpoints(File programSourceFile) {

        // Breakpoints are keyed by the current programPathname. Hashtable rejects a null key with
        // NullPointerException, so programPathname must be set first.
        Hashtable theSavedProgramsBreakpoints = (Hashtable)KDB.config.breakpoints.get(programPathname);

        // Null means nothing is recorded for this program at all, which differs from an empty
        // Vector for one file.
        if (theSavedProgramsBreakpoints == null) {
            return null;
        } else {
            return (Vector)theSavedProgramsBreakpoints.get(programSourceFile);
        }
    }
    
    public boolean containsBreakpoint(File programSourceFile, int lineNumber) {

        Vector fileBreakpoints = getBreakpoints(programSourceFile);

        if (fileBreakpoints == null) {
            return false;
        } else {
            for (Enumeration e = fileBreakpoints.elements(); e.hasMoreElements();) {
                Integer currentBreakpoint = (Integer)e.nextElement();
                if (currentBreakpoint.intValue() == lineNumber) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The per-program table and per-file Vector are created on demand. There is no duplicate
     * check, so setting the same line twice stores it twice.
     */
    public void setBreakpoint(File programSourceFile, int lineNumber) {

        Hashtable theSavedProgramsBreakpoints = (Hashtable)KDB.config.breakpoints.get(programPathname);

        // if the Hashtable of all the breakpoints for the currently-running program doesn't exist, create it
        if (theSavedProgramsBreakpoints == null) {
            theSavedProgramsBreakpoints = new Hashtable();
            breakpoints.put(programPathname, theSavedProgramsBreakpoints);
        }

        // if the Vector of breakpoints for the current source file doesn't exist, create it
        Vector fileBreakpoints = (Vector)theSavedProgramsBreakpoints.get(programSourceFile);
        if (fileBreakpoints == null) {
            fileBreakpoints = new Vector();
            theSavedProgramsBreakpoints.put(programSourceFile, fileBreakpoints);
        }

        // add the breakpoint location to the Vector
        fileBreakpoints.addElement(new Integer(lineNumber));

        // Repaints so the annotation strip shows the new marker.
        KDB.sourceCodeWindow.repaintAnnotationsStrip();
    }

    /*
     * Restores the breakpoints stored for the current program by sending a SetB Lawyer message
     * for each stored breakpoint.
     */
    public void restoreBreakpoints() {

        // if there are no current breakpoints for this program, do nothing
        Hashtable theSavedProgramsBreakpoints = (Hashtable)KDB.config.breakpoints.get(programPathname);
        if (theSavedProgramsBreakpoints == null) {
            return;
        }

        // empty out the stored breakpoints for this program
        KDB.config.breakpoints.put(programPathname, new Hashtable());

        // loop through all the files that have break points, and send a Lawyer message for each breakpoint in the file
        for (Enumeration sourceFilesEnumeration = theSavedProgramsBreakpoints.keys(); sourceFilesEnumeration.hasMoreElements();) {

            // This iterates the table captured before it was replaced above, so replacing it does
            // not affect this loop.
            File sourceFile = (File)sourceFilesEnumeration.nextElement();
            Vector fileBreakpoints = (Vector)theSavedProgramsBreakpoints.get(sourceFile);

            for (Enumeration fileBreakpointsEnumeration = fileBreakpoints.elements(); fileBreakpointsEnumeration.hasMoreElements();) {

                Integer breakpointLine = (Integer)fileBreakpointsEnumeration.nextElement();
                // Sends one SetB message per stored line, carrying the line number and the file's
                // path string.
                LawyerMessage setBMessage = new LawyerMessage("SetB", breakpointLine.intValue(), sourceFile.getPath(), null);
                setBMessage.send();
            }
        }
    }

    // remove a breakpoint from the config
    public void clearBreakpoint(File programSourceFile, int lineNumber) {

        // Precondition: a breakpoint list exists for this file, because getBreakpoints returns
        // null when the program or file has none.
        Vector fileBreakpoints = getBreakpoints(programSourceFile);

        for (Enumeration e = fileBreakpoints.elements(); e.hasMoreElements();) {
            Integer theBreakpoint = (Integer)e.nextElement();
                if (theBreakpoint.intValue() == lineNumber) {
                    // removeElement removes the first Integer equal to this line, so it is
                    // repeated until the line's duplicates are gone too.
                    while (fileBreakpoints.removeElement(theBreakpoint));
                }
        }

        KDB.sourceCodeWindow.repaintAnnotationsStrip();
    }

    public void setExecutionLocation(File programSourceFile, int lineNumber) {

        this.executionLocationSourceFile = programSourceFile;
        this.executionLocationLineNumber = lineNumber;
        KDB.sourceCodeWindow.repaintAnnotationsStrip();
    }

    /**
     * Does nothing when f is already shown. The old file's position is saved before switching,
     * while its content is still in the viewport.
     */
    public void setDisplayedSourceFile(File f) {
        if (displayedSourceFile == null || !displayedSourceFile.equals(f)) {

            // remember the scroll location for this file and save the config
            if (displayedSourceFile != null) {
                Point scrollLocation = KDB.sourceCodeWindow.codePanel.scrollPane.getViewport().getViewPosition();
                sourceFileScrollLocations.put(displayedSourceFile, scrollLocation);
                // The configuration is written on every switch away from a file, so scroll
                // positions outlast the session.
                KDB.saveConfig();
            }

            KDB.sourceCodeWindow.displaySourceFile(f);
            // Assigned after displaySourceFile so the lookup below uses the new file.
            displayedSourceFile = f;

            // restore the new file's scroll location
            if (displayedSourceFile != null) {
                Point scrollLocation = (Point)sourceFileScrollLocations.get(displayedSourceFile);
                if (scrollLocation == null) {
                    // A file with no saved position opens at the top.
                    KDB.sourceCodeWindow.codePanel.scrollToPoint(new Point(0, 0));
                } else {
                    KDB.sourceCodeWindow.codePanel.scrollToPoint(scrollLocation);
                }
            }
        }
    }

    /**
     * Precondition: the frame is non-null. Its file is shown first, so the line scroll overrides
     * the restored position. The title reads e.g. "Expressions: Foo.java:42".
     */
    public void setCurrentContext(StackFrame currentStackFrame) {

        this.currentStackFrame = currentStackFrame;

        setDisplayedSourceFile(currentStackFrame.sourceFile);
        KDB.sourceCodeWindow.codePanel.scrollToLineNumber(currentStackFrame.sourceFileLineNum);

        // update the title of the expressionsWindow with the current locus of execution
        String newTitle = new StringBuffer("Expressions: ").append(currentStackFrame.sourceFile).append(":").append(currentStackFrame.sourceFileLineNum).toString();
        KDB.expressionsWindow.setTitle(newTitle);
    }

    /**
     * Stopped state enables every run and step control and disables Stop, keeping buttons and menu
     * items matched.
     */
    public void executionStopped() {

        KDB.mainWindow.buttonBar.runButton.setEnabled(true);
        KDB.mainWindow.buttonBar.continueButton.setEnabled(true);
        KDB.mainWindow.buttonBar.stepButton.setEnabled(true);
        KDB.mainWindow.buttonBar.stepInButton.setEnabled(true);
        KDB.mainWindow.buttonBar.stepOutButton.setEnabled(true);
        KDB.mainWindow.buttonBar.stopButton.setEnabled(false);

        KDB.mainWindow.runMenuItem.setEnabled(true);
        KDB.mainWindow.continueMenuItem.setEnabled(true);
        KDB.mainWindow.stepMenuItem.setEnabled(true);
        KDB.mainWindow.stepInMenuItem.setEnabled(true);
        KDB.mainWindow.stepOutMenuItem.setEnabled(true);
        KDB.mainWindow.stopMenuItem.setEnabled(false);
    }

    public void executionStarted() {

        KDB.mainWindow.buttonBar.runButton.setEnabled(false);
        KDB.mainWindow.buttonBar.continueButton.setEnabled(false);
        KDB.mainWindow.buttonBar.stepButton.setEnabled(false);
        KDB.mainWindow.buttonBar.stepInButton.setEnabled(false);
        KDB.mainWindow.buttonBar.stepOutButton.setEnabled(false);
        KDB.mainWindow.buttonBar.stopButton.setEnabled(true);

        KDB.mainWindow.runMenuItem.setEnabled(false);
        KDB.mainWindow.continueMenuItem.setEnabled(false);
        KDB.mainWindow.stepMenuItem.setEnabled(false);
        KDB.mainWindow.stepInMenuItem.setEnabled(false);
        KDB.mainWindow.stepOutMenuItem.setEnabled(false);
        KDB.mainWindow.stopMenuItem.setEnabled(true);
    }

    // write the configuration file
    private void writeObject(ObjectOutputStream out) throws IOException {

        // write the version ID
        out.writeInt(1);

        // write the various pieces of state
        out.writeObject(windowManager);
        // After the leading version number, this order must match readObject exactly, since the
        // stream carries no field names for these primitives.
        out.writeInt(expressionPanelDivider2Location);
        out.writeInt(expressionPanelDivider3Location);
        out.writeObject(sourceFileScrollLocations);
        out.writeObject(breakpoints);
        out.writeBoolean(showFullPathnamesInFileList);
        out.writeBoolean(breakOnCatch);
        out.writeBoolean(breakOnThrow);

        // Fonts go in this order, with lineNumberFont last rather than in declaration order, and
        // readObject reads them in the same order.
        out.writeObject(menuFont);
        out.writeObject(dialogFont);
        out.writeObject(codeFont);
        out.writeObject(statusFont);
        out.writeObject(buttonFont);
        out.writeObject(sourceFilesFont);
        out.writeObject(lineNumberFont);
    }

    // read the configuration file
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        // read the version ID, and discard values from other versions
        int versionID = in.readInt();
        // Any other version skips every read. The constructor does not run on deserialization, so
        // these fields keep Java defaults: null tables, fonts and windowManager, and zero divider
        // locations.
        if (versionID == 1) {

            windowManager = (WindowManager)in.readObject();
            expressionPanelDivider2Location = in.readInt();
            expressionPanelDivider3Location = in.readInt();
            sourceFileScrollLocations = (Hashtable)in.readObject();
            breakpoints = (Hashtable)in.readObject();
            showFullPathnamesInFileList = in.readBoolean();
            breakOnCatch = in.readBoolean();
            breakOnThrow = in.readBoolean();

            menuFont = (Font)in.readObject();
            dialogFont = (Font)in.readObject();
            codeFont = (Font)in.readObject();
            statusFont = (Font)in.readObject();
            buttonFont = (Font)in.readObject();
            sourceFilesFont = (Font)in.readObject();
            lineNumberFont = (Font)in.readObject();

        }

        // Runs after every read, matched or not, because the session fields are not in the stream
        // and the constructor is not called.
        init();
   }
}
