import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.text.JTextComponent;

import java.awt.Color;
import java.awt.Component;

/**
 * Read-only text area that shows source code and counts its lines.
 */
public class CodeComponent extends JTextArea implements Scrollable
{
	int numLines;

	public CodeComponent()
	{
		super();
		setEditable(false);
		setFont(KDB.config.codeFont);
		setBackground(Color.white);
	}

	public int getSourceCodeLineHeight()
	{
		return getRowHeight();
	}

	public void setText(String text)
	{
		super.setText(text);

                // count the newlines in the text
                String delim = "\n";
                int index = 0;
                int lastIndex = text.indexOf(delim);
		numLines = 0;
		while (lastIndex != -1)
		{
			numLines++;
                        index = lastIndex + delim.length();
                        if (index != -1)
			      lastIndex = text.indexOf(delim, index);
		}
		// a last line with no newline after it counts too
		if (index < text.length())
			numLines++;
	}

	/**
	 * Fixed at 10 pixels whatever the font. The gutter width is derived from this.
	 */
	public int getSourceCodeCharWidth()
	{
		return 10;
	}

	public int getSelectedLineNumber()
	{
		int startIndex = getSelectionStart();

		String text = this.getText();

                // Returns the 1-based line holding the selection start, or 0 when the text is
                // empty. The document separates lines with "\n" on every platform.
                String delim = "\n";
                int index = 0;
                int lastIndex = text.indexOf(delim);
		int lineNum = 0;
		while (lastIndex != -1)
		{
			lineNum++;
			if (lastIndex >= startIndex)
				break;
                        index = lastIndex + delim.length();
                        if (index != -1)
			      lastIndex = text.indexOf(delim, index);
		}
		// the selection is on a last line with no newline after it
		if (lastIndex == -1 && index < text.length())
			lineNum++;
		return lineNum;
	}
	public int getNumLines()
	{
		return numLines;
	}
}
