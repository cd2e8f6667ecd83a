import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.util.EventObject;
import java.util.Hashtable;

/**
 *  Should all windows be owned by this class and their position/size saved/recalled here?
 */
class WindowManager implements Serializable, WindowListener, InternalFrameListener
{
    /**
     * Last known bounds per window, keyed by the title up to its first colon, so "Source Code:
     * main.cc" and "Source Code" share one entry.
     */
    Hashtable windowDictionary;

    WindowManager()
    {
	windowDictionary = new Hashtable();
    }

    void placeWindow(JInternalFrame win)
    {
	String windowTitle = win.getTitle();

	int colon = windowTitle.indexOf(':');
	if (colon != -1) windowTitle = windowTitle.substring(0, colon);

	Rectangle windowPosition = (Rectangle)windowDictionary.get(windowTitle);
	// With no saved bounds the defaults are used; a null default, as for option panels, leaves the
	// window's size and location untouched.
	if (windowPosition == null) 
	    windowPosition = getDefaultWindowRectangle(windowTitle);

	KDB.logln(new StringBuffer("Placed internal window ").append(windowTitle).append(": ").append(windowPosition).toString());

	// Use the retrieved/created Rectangle to size and locate the window
	if (windowPosition != null) {
	    win.setSize(windowPosition.getSize());
	    win.setLocation(windowPosition.getLocation());
	}
    }

    void placeWindow(Frame win)
    {
	String windowTitle = win.getTitle();

	int colon = windowTitle.indexOf(':');
	if (colon != -1) windowTitle = windowTitle.substring(0, colon);

	Rectangle windowPosition = (Rectangle)windowDictionary.get(windowTitle);
	if (windowPosition == null) 
	    windowPosition = getDefaultWindowRectangle(windowTitle);

	KDB.logln(new StringBuffer("Placed window ").append(windowTitle).append(": ").append(windowPosition).toString());
	// Use the retrieved/created Rectangle to size and locate the window
	if (windowPosition != null) {
	    win.setSize(windowPosition.getSize());
	    win.setLocation(windowPosition.getLocation());
	}
    }

    Rectangle getDefaultWindowRectangle(String windowTitle)
    {
	// Keys are colon-stripped titles, so these must match the windows' title prefixes exactly.
	if (windowTitle.equals("The KAI C++ Debugger")) 
	    return new Rectangle(0, 0, 800, 600);

	if (windowTitle.equals("Source Code")) 
	    return new Rectangle(0, 0, 500, 500);

	if (windowTitle.equals("Stack")) 
	    return new Rectangle(510, 5, 500, 500);

	if (windowTitle.equals("Expressions")) 
	    return new Rectangle(5, 510, 600, 200);

	if (windowTitle.equals("Source Files")) 
	    return new Rectangle(610, 510, 300, 200);

	// Put all current option panels in the same spot; all option panels end in " Options"
	// Perhaps, always put them offfscreen?
	if ( windowTitle.endsWith(" Options") )
	    return null;

	return new Rectangle(0, 0, 300, 300);
    }
    
    public void windowActivated(WindowEvent e)
    {
	saveWindowPosition(e);
    }
    
    public void windowDeactivated(WindowEvent e)
    {
	saveWindowPosition(e);
    }

    public void windowClosed(WindowEvent e)
    {
	saveWindowPosition(e);
    }

    public void windowClosing(WindowEvent e)
    {
	saveWindowPosition(e);
    }

    public void windowOpened(WindowEvent e)
    {
	saveWindowPosition(e);
    }
    
    /**
     * Iconify and deiconify do not save, so an icon's bounds never replace the remembered
     * rectangle.
     */
    public void windowIconified(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }
    
    /**
     *  Internal Frame Listeners
     */
    public void internalFrameActivated(InternalFrameEvent e)
    {
	saveWindowPosition(e);
    }
    
    public void internalFrameDeactivated(InternalFrameEvent e)
    {
	saveWindowPosition(e);
    }

    public void internalFrameClosed(InternalFrameEvent e)
    {
	saveWindowPosition(e);
    }

    public void internalFrameClosing(InternalFrameEvent e)
    {
	saveWindowPosition(e);
    }

    public void internalFrameOpened(InternalFrameEvent e)
    {
	saveWindowPosition(e);
    }
    
    public void internalFrameIconified(InternalFrameEvent e)
    {
    }

    public void internalFrameDeiconified(InternalFrameEvent e)
    {
    }

    /**
     *  All the handlers do the same thing; it is just the event type/messages that changes
     *  (Haven't tried Icons yet)
     */
    void saveWindowPosition(WindowEvent e)
    {
	// Only Frame sources are expected; a WindowEvent from a Dialog would fail this cast.
	saveWindowPosition((Frame)e.getSource());
    }

    void saveWindowPosition(InternalFrameEvent thisFrame)
    {
	// If someone else changes the target of this event, I suspect we have
	// trouble
	saveWindowPosition((JInternalFrame)thisFrame.getSource());
    }

    public void saveWindowPosition(Frame win)
    {
	String windowTitle = win.getTitle();
	int colon = windowTitle.indexOf(':');
	if (colon != -1) 
	    windowTitle = windowTitle.substring(0, colon);

	Dimension size = win.getSize();
	
	// With a menu bar the saved height is 19 more than the current size, e.g. 600 is stored as
	// 619; getSize returns a copy, so the window itself is unchanged.
	if (win.getMenuBar() != null)
	    size.height += 19;

	Rectangle position = new Rectangle();

	position.setLocation(win.getLocation());
	position.setSize(size);
	windowDictionary.put(windowTitle, position);

	KDB.logln(new StringBuffer("Remembering position of window ").append(windowTitle).append(": ").append(position).toString());
    }

    public void saveWindowPosition(JInternalFrame win)
    {
	String windowTitle = win.getTitle();
	int colon = windowTitle.indexOf(':');
	if (colon != -1) windowTitle = windowTitle.substring(0, colon);

	Dimension size = win.getSize();
	
	// Same 19-pixel allowance when a JMenuBar is present.
	if (win.getJMenuBar() != null)
	    size.height += 19;

	Rectangle position = new Rectangle();

	position.setLocation(win.getLocation());
	position.setSize(size);
	windowDictionary.put(windowTitle, position);

	KDB.logln(new StringBuffer("Saved position of window ").append(windowTitle).append(" as ").append(position).toString());
    }

    // Grid style could be determined by an interface
    public void tileKDBWindowsHorizontally()
    {
	// Integer division truncates: a 1000-wide desktop gives three 333-wide columns at 0, 333 and
	// 666, leaving one pixel unused; a 700-high desktop gives Source Code y 233 and height 466.
	Rectangle size = MainWindow.desktopPane.getBounds();

	// Each (int) is a divisor.
	// Hooking this directly to a menu item is awkward; require confirmations or something?
	
	// Source Files 1/3 x 1/3  Expressions 1/3 x 1/3  Stack 1/3 x 1/3
	// Source Code 1 x 2/3
	windowDictionary.put("Source Files", new Rectangle(0, 0, 
		size.width/3, size.height/3));

	windowDictionary.put("Expressions", 
		new Rectangle(size.width/3, 0, size.width/3, size.height/3));

	windowDictionary.put("Stack", 
		new Rectangle(2*size.width/3, 0, size.width/3, size.height/3));

	windowDictionary.put("Source Code", 
		new Rectangle(0, size.height/3, size.width, 2*size.height/3));

	// The tile rectangles are written to the dictionary first and then read back by title, so they
	// also replace each window's remembered position.
	placeWindow(KDB.sourceCodeWindow);
	placeWindow(KDB.sourceFilesWindow);
	placeWindow(KDB.stackWindow);
	placeWindow(KDB.expressionsWindow);
    }

    public void tileKDBWindowsVertically()
    {
	// Three stacked windows fill the left column and Source Code takes the right two-thirds; e.g.
	// width 900 puts Source Code at x 300, 600 wide.
	Rectangle size = MainWindow.desktopPane.getBounds();

	// (int) divisors again, see notes above
	
	// SourceFiles, Expressions and Stack are each 1/3 x 1/3
	// Source Code is 2/3 x 1

	// Window geometry is (X origin, Y origin, X size, Y size)
	
	windowDictionary.put("Source Files", new Rectangle(0, 0, 
		size.width/3, size.height/3));

	windowDictionary.put("Expressions", new Rectangle(0, size.height/3,
		size.width/3, size.height/3));

	windowDictionary.put("Stack", new Rectangle(0, 2*size.height/3,
		size.width/3, size.height/3));


	windowDictionary.put("Source Code",new Rectangle(size.width/3, 0, 
		2*size.width/3, size.height));

	placeWindow(KDB.sourceCodeWindow);
	placeWindow(KDB.sourceFilesWindow);
	placeWindow(KDB.stackWindow);
	placeWindow(KDB.expressionsWindow);
    }

}
