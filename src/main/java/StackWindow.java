/*
 * Wraps a StackPanel in an internal frame that can be resized, closed, maximized and iconified,
 * and passes each frame and local-variable update to that panel unchanged.
 */
import javax.swing.JInternalFrame;

public class StackWindow extends JInternalFrame 
{
    StackPanel stackPanel;

    StackWindow()
    {
	// WindowManager uses the title "Stack" as the key for saving and restoring this window's
	// bounds.
	super("Stack", true, true, true, true);

	stackPanel = new StackPanel();
	getContentPane().add("Center", stackPanel);
    }
    
    public void setNumFrames(int numFrames) 
    { 
	stackPanel.setNumFrames(numFrames);
    }

    public void setFrame(int frameIdx, StackFrame sf)
    {
	stackPanel.setFrame(frameIdx, sf);
    }

    public void setNumLocalVariables(int frameIdx, int numVars)
    {
	stackPanel.setNumLocalVariables(frameIdx, numVars);
    }
    
    public void setLocalVariable(int frameIdx, int varNum, Expression var) 
    {
	    stackPanel.setLocalVariable(frameIdx, varNum, var);
    }
}
