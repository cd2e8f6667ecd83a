/*
 * Puts the source text and its annotation gutter into one scrolled view and handles breakpoint
 * requests and scrolling for it. setBreakpoint and clearBreakpoint take the line holding the
 * selection start and send a "SetB" or "ClrB" message only when that changes the breakpoint state.
 * scrollToLineNumber brings the source window to the front and centres the requested line unless
 * it is already fully visible. Every programmatic scroll also passes the new position to the
 * ScrollThread started in the constructor. Home, End and key events are only printed.
 */
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class CodePanel extends JPanel implements ActionListener, KeyListener
{
	CodeComponent codeText;
	AnnotationsStrip annotationsStrip;
	JScrollPane scrollPane;
	/**
	 * Holding the text and the gutter in one scrolled view keeps line numbers aligned with the
	 * text while scrolling.
	 */
	ScrollableCodePanel scrollableCodePanel;

	ScrollThread scrollThread;

	CodePanel()
	{
		super();
		setBackground(Color.white);

		setLayout(new BorderLayout());

		codeText = new CodeComponent();
		codeText.setBackground(Color.white);

		scrollableCodePanel = new ScrollableCodePanel(codeText);
		scrollableCodePanel.setLayout(new BorderLayout());
		scrollableCodePanel.add("Center", codeText);

		annotationsStrip = new AnnotationsStrip(this);
		scrollableCodePanel.add("West", annotationsStrip);

		scrollPane = new JScrollPane();
		scrollPane.setViewportView(scrollableCodePanel);
		add("Center", scrollPane);

		// The thread watches this viewport from construction on; scrollToPoint keeps it informed
		// of forced positions.
		scrollThread = new ScrollThread(scrollPane.getViewport());
		scrollThread.start();

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires these bindings while focus is anywhere inside
		// this panel.
		registerKeyboardAction(this, "End", KeyStroke.getKeyStroke(KeyEvent.VK_END, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		registerKeyboardAction(this, "Home", KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// One listener is attached to several components, so key events from any of them reach the
		// same handlers.
		this.addKeyListener(this);
		annotationsStrip.addKeyListener(this);
		scrollableCodePanel.addKeyListener(this);
		scrollPane.addKeyListener(this);
	}

	public void setCode(String code)
	{
		codeText.setText(code);
	}

	public void setCodeFont()
	{
		codeText.setFont(KDB.config.codeFont);
		setCode(codeText.getText());
	}

	void setBreakpoint()
	{
		int lineNum = getSelectedLineNumber();
		if ((lineNum > 0) &&
			    !KDB.config.containsBreakpoint(KDB.config.displayedSourceFile, lineNum))
		{
			new LawyerMessage("SetB", lineNum,
				  KDB.config.displayedSourceFile.getPath(), null).send();
		}
	}
	
	void clearBreakpoint()
	{
		int lineNum = getSelectedLineNumber();
		if ((lineNum > 0) &&
			KDB.config.containsBreakpoint(KDB.config.displayedSourceFile, lineNum))
		{
			new LawyerMessage("ClrB", lineNum,
				  KDB.config.displayedSourceFile.getPath(), null).send();
		}
	}

	int getSelectedLineNumber()
	{
		return codeText.getSelectedLineNumber();
    	}

	int getNumLines()
	{
		return codeText.getNumLines();
	}

	public void repaintAnnotationsStrip()
	{
		annotationsStrip.repaint();
	}

	public int getSourceCodeLineHeight()
	{
		return codeText.getSourceCodeLineHeight();	
	}

	public int getSourceCodeCharWidth()
	{
		return codeText.getSourceCodeCharWidth();	
	}

	public void scrollToLineNumber(int line)
	{
		KDB.sourceCodeWindow.toFront();
		try
		{
			// A failure to select the window is only printed, and scrolling continues.
			KDB.sourceCodeWindow.setSelected(true);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}

		Rectangle viewPortRect = scrollPane.getViewport().getViewRect();

		// y is the bottom edge of the line; the test below requires both its top and bottom to be
		// inside the view.
		int y = line *getSourceCodeLineHeight();
		if(viewPortRect.contains(new Point(10, y-codeText.getSourceCodeLineHeight())) &&
			viewPortRect.contains(new Point(10, y)))
		{
			return;
		}

		// center the line in the view, clamped to the code's extent
		int maxY = (codeText.getNumLines()+1)*codeText.getSourceCodeLineHeight();
		int point = y-viewPortRect.height/2;
		// Rounds the view height down to whole rows: 200 becomes 195. Then 470 + 195 exceeds maxY
		// = 615, so the position is clamped to 420.
		viewPortRect.height = (viewPortRect.height/codeText.getSourceCodeLineHeight())*codeText.getSourceCodeLineHeight();
		if(point+viewPortRect.height > maxY)
		{
			point = maxY-viewPortRect.height;
		}
		// Short files and lines near the top clamp to position 0.
		if(point < 0)
		{
			point = 0;
		}
		scrollToPoint(new Point(0, point));
	}

	void scrollToPoint(Point point)
	{
		scrollPane.getViewport().setViewPosition(point);
		// The scroll thread gets the same point.
		scrollThread.forceScrollReset(point);
	}

	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();

		if(command.equals("Home")) {
			System.out.println("Home");
		}
		if(command.equals("End") ) {
			System.out.println("End");
		}
	}

	public void keyTyped(KeyEvent e)
	{
		System.out.println("keyPressed");
	}
	public void keyPressed(KeyEvent e)
	{
		System.out.println("keyPressed");
	}
	public void keyReleased(KeyEvent e)
	{
		System.out.println("keyPressed");
	}
}
