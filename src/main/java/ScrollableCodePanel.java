import javax.swing.JPanel;
import javax.swing.Scrollable;

import java.awt.Dimension;
import java.awt.Rectangle;

/** 	A panel that scrolls the code a whole line at a time.  */  
class ScrollableCodePanel extends JPanel implements Scrollable  {

	CodeComponent codeComponent;
	
    public ScrollableCodePanel(CodeComponent i_codeComponent) {
    	codeComponent = i_codeComponent;
    }

    /**
     * Integer division drops a partial line. A 410-pixel view with 16-pixel lines pages by 25 × 16
     * = 400. A view shorter than one line gives 0.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation,
                                           int direction) {
        // So we can see all of the code on a screen, we want the block
        // increment to be a multiple of the unit increment (i.e., no partial
        // screen lines).

        return visibleRect.height / codeComponent.getSourceCodeLineHeight() * codeComponent.getSourceCodeLineHeight();
    }

    /**
     * With both false the panel keeps its own preferred size, so the viewport scrolls both ways
     * instead of stretching or squeezing the code.
     */
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation,
                                          int direction) {
        // Return the height or width of a whole row/column to get scrolling
        // to make the previous/next whole line visible.

        return codeComponent.getSourceCodeLineHeight();
    }
	/**
	 * A fixed initial viewport of 400 by 400, whatever the code's size.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(400, 400);
	}

}
