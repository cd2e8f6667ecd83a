import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * The ExpressionRenderer class is the TreeCellRenderer that draws
 * stack frames and the name, type, and value of each expression
 */
public class ExpressionRenderer extends Container implements TreeCellRenderer {

    Object userObject;

    static Color stackFrameBackgroundColor = new Color(0.8f, 0.8f, 1.0F);
    static Color stackFrameBackgroundSelectedColor = new Color(0.6f, 0.6f, 1.0F);
    static Color stackFrameProcedureNameColor = new Color(0.0F, 0.0F, 0.0F);
    static Color stackFrameSourceFileColor = new Color(0.0F, 0.0F, 0.3F);

    static Color expressionBackgroundColor = new Color(0.9F, 0.9F, 0.9F);
    static Color expressionBackgroundSelectedColor = new Color(0.6F, 0.6F, 0.6F);
    static Color expressionNameColor = new Color(0.0F, 0.0F, 0.0F);
    static Color expressionTypeColor = new Color(0.5F, 0.5F, 0.5F);
    static Color expressionValueColor = new Color(0.0F, 0.0F, 0.0F);
    static Color expressionChangedValueColor = new Color(1.0F, 0.0F, 0.0F);
    static Color borderLineColor = new Color(0.0F, 0.0F, 0.0F);

    // panel1Left should be smaller than lowest divider location
    static int panel1Left = 20;
    // totalLineWidth should be larger than highest divider location
    static int totalLineWidth = 2000;

    protected boolean selected;
    protected Rectangle rowBounds;

    Checkbox lockCheckbox;

    public ExpressionRenderer() {
        // create the lock checkbox
        lockCheckbox = new Checkbox("Locked");
        add("West", lockCheckbox);
    }

    /**
     * One instance is reused for every row. This only stores the row's object and selection state,
     * and paint draws from them.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean leaf, boolean expanded, int row, boolean hasFocus) {

        this.userObject = ((DefaultMutableTreeNode)value).getUserObject();
        setFont(KDB.config.codeFont);
        this.selected = sel;

        return this;
    }

    /**
     * A fixed 2000 by 20 size keeps every row wider than any divider position, and the height also
     * fixes the baseline.
     */
    public Dimension getSize() {
        return new Dimension(totalLineWidth, 20);
    }

    public Dimension getPreferredSize() {
        return getSize();
    }

    public void paint(Graphics g) {

        // The baseline sits one descent above the cell's bottom, so descenders fit in the 20-pixel
        // row.
        FontMetrics fontMetrics = g.getFontMetrics(KDB.config.codeFont);

        int componentWidth = getSize().width;
        int componentHeight = getSize().height;
        int baseline;       // the baseline of the row of text

        // get the bounds of this node on the tree for this paint
        rowBounds = this.getBounds();

        // calculate the baseline of the row of text
        baseline = componentHeight - fontMetrics.getDescent();

        g.setColor(Color.black);
        g.setFont(KDB.config.codeFont);

        if (userObject instanceof String) {

            g.drawString((String)userObject, 0, baseline);

        } else if (userObject instanceof StackFrame) {

            // draw the background for the stack frame
            if (selected) {
                g.setColor(stackFrameBackgroundSelectedColor);
            } else {
                g.setColor(stackFrameBackgroundColor);
            }
            g.fillRect(0, 0, componentWidth, componentHeight);

            StackFrame stackFrame = (StackFrame)userObject;

            // draw the procedure name and source file
            g.setColor(stackFrameProcedureNameColor);
            StringBuffer string = new StringBuffer(String.valueOf(stackFrame.procedureName));
            string.append("; ");
            string.append(stackFrame.sourceFile.getName());
            string.append(", line ");
            string.append(stackFrame.sourceFileLineNum);
            g.drawString(string.toString(), 0, baseline);

        } else if (userObject instanceof Expression) {

            // draw the background for the expression
            if (selected) {
                g.setColor(expressionBackgroundSelectedColor);
            } else {
                g.setColor(expressionBackgroundColor);
            }
            g.fillRect(0, 0, componentWidth, componentHeight);

            Expression expression = (Expression)userObject;

            // draw the locked / unlocked icon
            if ((expression.flags & Expression.IS_CONTEXT_LOCKED) != 0) {
                // Draws red L when context-locked and green U otherwise, in the 10-pixel area
                // where a click toggles the lock.
                g.setColor(Color.red);
                g.drawString("L", 0, baseline);
            } else {
                g.setColor(Color.green);
                g.drawString("U", 0, baseline);
            }

            // store the clipping bounds
            Shape bounds = g.getClip();

            // draw the expression's name
            g.setColor(expressionNameColor);
            // Divider locations are absolute tree coordinates, so subtracting rowBounds.x keeps
            // columns aligned on indented rows. E.g. divider 120 and row x 40 clip the name to
            // 120-40-20 = 60 pixels.
            g.clipRect(panel1Left, 0, KDB.config.expressionPanelDivider2Location - rowBounds.x - panel1Left, componentHeight);
            g.drawString(expression.name, panel1Left, baseline);
            // Restores the saved clip, because clipRect only narrows it and later columns would
            // otherwise be clipped to the name column.
            g.setClip(bounds);

            // draw the expression's type
            g.setColor(expressionTypeColor);
            // The type column spans divider 2 to divider 3, with text inset 5 pixels.
            g.clipRect(KDB.config.expressionPanelDivider2Location - rowBounds.x, 0, KDB.config.expressionPanelDivider3Location - KDB.config.expressionPanelDivider2Location, componentHeight);
            g.drawString(expression.type, KDB.config.expressionPanelDivider2Location - rowBounds.x + 5, baseline);
            g.setClip(bounds);

            // draw expression's value
            // draw the value in red if it has changed, or in black otherwise
            if (expression.changed) {
                g.setColor(expressionChangedValueColor);
            } else {
                g.setColor(expressionValueColor);
            }

            // The value column is clipped only to the whole cell, so long values run to the row's
            // end.
            g.clipRect(0, 0, componentWidth, componentHeight);
            g.drawString(expression.value, KDB.config.expressionPanelDivider3Location - rowBounds.x + 5, baseline);
            g.setClip(bounds);

            // draw the divider lines between the columns
            g.setColor(borderLineColor);
            // The divider lines are drawn after the text so they sit over any column overflow.
            g.drawLine(KDB.config.expressionPanelDivider2Location - rowBounds.x, 0, KDB.config.expressionPanelDivider2Location - rowBounds.x, componentHeight);
            g.drawLine(KDB.config.expressionPanelDivider3Location - rowBounds.x, 0, KDB.config.expressionPanelDivider3Location - rowBounds.x, componentHeight);

        }

        // make sure all components of the cell renderer are painted
        super.paint(g);
    }
}
