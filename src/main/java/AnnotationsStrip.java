/*
 * Paints the gutter to the left of the source text: right-aligned line numbers, a filled blue
 * arrow at the current execution line, outlined arrows for other stack frames in the same file,
 * and red dots for breakpoints. Everything is placed from CodePanel's line height and character
 * width, so markers line up with text rows. getPreferredSize recomputes lineNumbersWidth from the
 * digit count, and paint then uses that value. A click toggles the breakpoint on the clicked row
 * by sending a "ClrB" or "SetB" message.
 */
import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

class AnnotationsStrip extends JComponent implements MouseListener
{
	CodePanel codePanel;
	/**
	 * Starts at 50, but getPreferredSize overwrites it with digit count times character width.
	 */
	int lineNumbersWidth;
	int lineNumbersMargin;
	int breakpointsWidth;
	int executionPointWidth;

	int topOffset;

	AnnotationsStrip(CodePanel cp)
	{
		codePanel = cp;
		lineNumbersWidth = 50;	
		lineNumbersMargin = 5;	
		breakpointsWidth = 10; 	
		executionPointWidth = 12;
		// Shifts every number and marker up 3 pixels relative to the row's bottom edge.
		topOffset = -3;
		addMouseListener(this);
	}

	public void paint(Graphics graphics)
	{
		Rectangle rect = this.getBounds();

		graphics.setColor(Color.lightGray);
		graphics.fillRect(rect.x, rect.y, rect.x+rect.width, rect.y+rect.height);

		int lineHeight = codePanel.getSourceCodeLineHeight();

		graphics.setColor(Color.black);
		graphics.setFont(KDB.config.lineNumberFont);
		for(int i = 1; i <= codePanel.getNumLines(); i++)
		{
			String number = Integer.toString(i);
			int width = codePanel.getSourceCodeCharWidth() * number.length();
			// Right-aligns each number: with width 50 and char width 10, "12" is drawn at x = 50 -
			// 20 = 30, on the baseline of row 12.
			graphics.drawString(number, lineNumbersWidth-width,
				i*lineHeight+topOffset);
		}

		// With no file shown, only the line numbers are drawn.
		if(KDB.config.displayedSourceFile == null) return;

		if (KDB.config.displayedSourceFile.equals(KDB.config.executionLocationSourceFile))
		{
			// The arrow sits right of the numbers, margin and breakpoint column, centred just
			// above the row's baseline.
			int y = lineHeight*KDB.config.executionLocationLineNumber-5+topOffset;
			int x = lineNumbersWidth+breakpointsWidth+lineNumbersMargin;
			// Eight points trace a shaft from x to x+5 and a head whose tip is at x+10.
			int[] xPoints = {x,x+5,x+5,x+10,x+5,x+5,x,x};
			int[] yPoints = {y-2,y-2,y-5,y,y+5,y+3,y+3,y-2};
			graphics.setColor(Color.blue);
			graphics.fillPolygon(xPoints, yPoints, 8);
		}

		// outline arrows for the other stack frames shown in this file
		Enumeration frameNodes = KDB.stackWindow.stackPanel.frames.children();
                while (frameNodes.hasMoreElements())
                {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) frameNodes.nextElement() ;
                    // Tree children whose user object is not a StackFrame are skipped.
                    if (!(node.getUserObject() instanceof StackFrame)) continue;
                    StackFrame stackFrame = (StackFrame)node.getUserObject();
                    if (KDB.config.displayedSourceFile.equals(stackFrame.sourceFile))
                    {
			int y = lineHeight*stackFrame.sourceFileLineNum-5+topOffset;
			int x = lineNumbersWidth+breakpointsWidth+lineNumbersMargin;
			// The outline arrow is a pixel smaller than the filled one, and the filled arrow is
			// drawn earlier.
			int[] xPoints = {x,x+5,x+5,x+9,x+5,x+5,x,x};
			int[] yPoints = {y-2,y-2,y-4,y,y+4,y+2,y+2,y-2};
			graphics.setColor(Color.blue);
			graphics.drawPolygon(xPoints, yPoints, 8);
                    }
                }

		Vector breakpoints = KDB.config.getBreakpoints(KDB.config.displayedSourceFile);
		// No breakpoint list for this file means nothing more to draw.
		if(breakpoints == null) return;

		graphics.setColor(Color.red);
		for(Enumeration e = breakpoints.elements();
			e.hasMoreElements();)
		{
			Integer linenumber = (Integer) e.nextElement();
			// Each breakpoint is a 9-pixel dot in the column between the numbers and the arrow,
			// ending at the row's baseline.
			graphics.fillOval(lineNumbersWidth+lineNumbersMargin,
				linenumber.intValue()*lineHeight-9+topOffset, 9, 9);
		}
	}

	public Dimension getPreferredSize()
	{
		int numLines = codePanel.getNumLines();
		int numLineDigits = 0;
		// An empty file still reserves room for three digits.
		if (numLines == 0) numLineDigits = 3;
			else numLineDigits = Integer.toString(numLines).length();
		// For example, 245 lines gives 3 digits × 10 = 30, so the total width is 30 + 5 + 10 + 12
		// = 57.
		lineNumbersWidth = numLineDigits * codePanel.getSourceCodeCharWidth();
		int width = lineNumbersWidth + lineNumbersMargin +
						  breakpointsWidth +
						  executionPointWidth;
		return new Dimension(width, 100);
	}

	/**
	 * The reported size is always the preferred size, whatever bounds the layout gave.
	 */
	public Dimension getSize()
	{
		return getPreferredSize();
	}

	//all the mouse listener methods
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
	public void mousePressed(MouseEvent e){}
	public void mouseReleased(MouseEvent e){}
	public void mouseClicked(MouseEvent e)
	{
		// With no file shown there is no line to set a breakpoint on.
		if(KDB.config.displayedSourceFile == null) return;
		int y = e.getY();
		int linesize = codePanel.getSourceCodeLineHeight();
		// Integer division maps the click to a 1-based row: with height 15, y = 40 gives 40/15 + 1
		// = 3.
		int lineNumber = y/linesize+1;
		// The breakpoint toggles: an existing one is cleared, otherwise one is set.
		if(KDB.config.containsBreakpoint(KDB.config.displayedSourceFile, lineNumber))
		{
			new LawyerMessage("ClrB", lineNumber,
				  KDB.config.displayedSourceFile.getPath(), null).send();
		}
		else
		{
			new LawyerMessage("SetB", lineNumber,
				  KDB.config.displayedSourceFile.getPath(), null).send();
		}
	}

}
