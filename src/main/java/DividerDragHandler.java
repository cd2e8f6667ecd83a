import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/*
 * Handles dragging of the column dividers and toggling of the lock flag in a tree of expressions.
 */
class DividerDragHandler implements MouseListener, MouseMotionListener {

    JTree tree;
    /**
     * Names the divider being dragged: 0 for none, 2 or 3 for the matching Config divider.
     */
    int draggingDivider;

    public DividerDragHandler(JTree tree) {
        this.tree = tree;
        draggingDivider = 0;
    }

    public void mousePressed(MouseEvent e) {
        int pressedRow = tree.getRowForLocation(e.getX(), e.getY());
        // A press outside any row starts no drag and toggles no lock.
        if (pressedRow == -1) {
            return;
        }
        Rectangle pressedRowBounds = tree.getRowBounds(pressedRow);

        // see if we have clicked on a column divider, and remember the
        // divider we clicked so we can drag it
        if (e.getX() > KDB.config.expressionPanelDivider2Location - 3 && e.getX() < KDB.config.expressionPanelDivider2Location + 3) {
            // A press strictly within 3 pixels grabs a divider, e.g. divider at 120 accepts x 118
            // to 122. Divider 2 wins where zones overlap.
            draggingDivider = 2;
        } 
        else if (e.getX() > KDB.config.expressionPanelDivider3Location - 3 && e.getX() < KDB.config.expressionPanelDivider3Location + 3) {
            draggingDivider = 3;
        } else {
            draggingDivider = 0;
        }

        // lock/unlock mouse click
        if (e.getX() < pressedRowBounds.x + 10) {
            // Clicks in the row's first 10 pixels toggle IS_CONTEXT_LOCKED. An expression with
            // IS_PERMANENTLY_LOCKED is never toggled.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)(tree.getPathForRow(pressedRow).getLastPathComponent());
            if (node.getUserObject() instanceof Expression) {
                Expression expression = (Expression)(node.getUserObject());
                if ((expression.flags & Expression.IS_PERMANENTLY_LOCKED) == 0) {
                    if ((expression.flags & Expression.IS_CONTEXT_LOCKED) != 0) {
                        // The bit is tested first, so adding or subtracting it toggles it without
                        // disturbing other bits.
                        expression.flags -= Expression.IS_CONTEXT_LOCKED;
                    } else {
                        expression.flags += Expression.IS_CONTEXT_LOCKED;
                    }
                    ((DefaultTreeModel)(tree.getModel())).nodeChanged(node);
                }
            }
        }

    }

    public void mouseReleased(MouseEvent e) {
        draggingDivider = 0;
    }

    public void mouseDragged(MouseEvent e) {

        int row = tree.getRowForLocation(e.getX(), e.getY());
        // Drags off any row are ignored, since the row width supplies divider 3's right limit.
        if (row == -1) {
            return;
        }
        Rectangle rowBounds = tree.getRowBounds(row);

        // if we are dragging the divider, move it
        if (draggingDivider == 2) {
            KDB.config.expressionPanelDivider2Location = e.getX();
            // Divider 2 is held within 22 to divider 3 minus 2.
            if (KDB.config.expressionPanelDivider2Location < 22) {
                KDB.config.expressionPanelDivider2Location = 22;
            }
            if (KDB.config.expressionPanelDivider2Location > KDB.config.expressionPanelDivider3Location - 2) {
                KDB.config.expressionPanelDivider2Location = KDB.config.expressionPanelDivider3Location - 2;
            }
        }
        if (draggingDivider == 3) {
            KDB.config.expressionPanelDivider3Location = e.getX();
            // Divider 3 is held within divider 2 plus 2 to row width minus 2. The upper limit is
            // applied last, so it wins when they conflict.
            if (KDB.config.expressionPanelDivider3Location < KDB.config.expressionPanelDivider2Location + 2) {
                KDB.config.expressionPanelDivider3Location = KDB.config.expressionPanelDivider2Location + 2;
            }
            if (KDB.config.expressionPanelDivider3Location > rowBounds.width - 2) {
                KDB.config.expressionPanelDivider3Location = rowBounds.width - 2;
            }
        }

        // repaint the expressionsPanel and the stackPanel, since they contain the dividers
        KDB.stackWindow.stackPanel.repaint();
        KDB.expressionsWindow.expressionsPanel.repaint();
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

}
