import javax.swing.tree.DefaultMutableTreeNode;

/*
 * A tree node for an Expression whose children are requested from the debugger
 * the first time they are needed.
 */
public class ExpressionTreeNode extends DefaultMutableTreeNode {

    /*
     * This flag is set to true once we've asked for and been provided with the child expressions of this
     * expression.
     */
    boolean expanded = false;
    Object expandingLock = new Object();

    public ExpressionTreeNode(Expression theExpression) {
        setUserObject(theExpression);
    }

    public void setUserObject(Object userObject) {
        super.setUserObject(userObject);


    }

    /**
     * The first call blocks the calling thread until expansion is delivered, and later calls just
     * count stored children. The user object must be an Expression.
     */
    public int getChildCount() {

        Expression expression = (Expression)(getUserObject());

        if (expanded) {
            return super.getChildCount();
        }

        // send out a Xpnd message to the debugger to get information about this expression's children
        LawyerMessage xpndMessage = new LawyerMessage("Xpnd", expression.name, expression.type, expression.value, expression.stackFrameMemoryOffset, expression.stackFrameIndex, expression.flags, null);
        // The node is registered under the sequence number before sending, so a reply arriving at
        // once still finds it.
        LawyerMessageHandler.requestedExpansionNodes.put(new Integer(xpndMessage.sequenceNumber), this);

        System.out.println("xpndMessage.currentSequenceNumber: " + LawyerMessage.currentSequenceNumber);

        // wait until the expansion has been delivered
        KDB.logln("Waiting on node: " + this);

        try {
            synchronized (expandingLock) {
                // Sent while holding the lock, so a reply arriving at once can't notify before
                // the wait starts.
                xpndMessage.send();
                KDB.logln("Sent Xpnd message; waiting for expansion");
                KDB.logln("Waiting on expandingLock: " + expandingLock);
                // Blocks until expandingLock is notified, and expanded is set only after waking.
                expandingLock.wait();
                KDB.logln("Done waiting on expandingLock: " + expandingLock);
                expanded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        KDB.logln("Expansion complete");

        return super.getChildCount();
    }

    /**
     * Leaf status comes from IS_EXPANDABLE alone, so asking never sends an Xpnd request.
     */
    public boolean isLeaf() {
        Expression expression = (Expression)(getUserObject());
        if ((expression.flags & Expression.IS_EXPANDABLE) != 0) {
            return false;
        } else {
            return true;
        }
    }
}
