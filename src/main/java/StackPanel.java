import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;

/**
 * Shows the stack as a tree: each root child is a frame, and each frame's children are its local
 * variables. Setters pad missing slots with placeholder nodes.
 */
class StackPanel extends JPanel implements TreeSelectionListener, TreeExpansionListener
{
    DefaultMutableTreeNode frames = new DefaultMutableTreeNode("Stack Frames");
    JTree tree;

    public StackPanel()
    {
	tree = new JTree(frames);
	tree.setCellRenderer(new ExpressionRenderer());
	// Expanding a frame leaves the scroll position where it is.
	tree.setScrollsOnExpand(false);

	DividerDragHandler dragHandler = new DividerDragHandler(tree);
	tree.addMouseListener(dragHandler);
	tree.addMouseMotionListener(dragHandler);
	tree.addTreeSelectionListener(this);
	tree.addTreeExpansionListener(this);
	
	JScrollPane scrollPane;

	scrollPane = new JScrollPane(tree);
	setLayout(new GridLayout(1,0));
	add(scrollPane);
    }

    // One way to do the stack is to have a valueChanged() here 
    // that posts the context change to the config and window
    // that want to know about it.
    public void setNumFrames(int numFrames)
    {
	// Grows to one past numFrames and the next loop trims back, so exactly numFrames remain; e.g.
	// 2 children and numFrames 4 gives 5, then 4. A negative count throws on the first remove.
	while ( frames.getChildCount() <= numFrames) {
	    frames.add(new DefaultMutableTreeNode("dummy stack frame"));
	    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(frames);
	}
	while ( frames.getChildCount() > numFrames) {
	    frames.remove(numFrames);
	    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(frames);
	}
    }

    public void setFrame(int frameIdx, StackFrame sf)
    {
	// Grows to cover frameIdx but never shrinks; frameIdx must not be negative.
	while ( frames.getChildCount() <= frameIdx) {
	    frames.add(new DefaultMutableTreeNode("dummy stack frame"));
	    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(frames);
	}
	DefaultMutableTreeNode frame;

	frame = (DefaultMutableTreeNode) frames.getChildAt(frameIdx);
	frame.setUserObject(sf);
    }

    public void setNumLocalVariables(int frameIdx, int numVars)
    {
	DefaultMutableTreeNode frame;

	while ( frames.getChildCount() <= frameIdx) {
	    frames.add(new DefaultMutableTreeNode("dummy stack frame"));
	    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(frames);
	}
	frame = (DefaultMutableTreeNode) frames.getChildAt(frameIdx);

	// Same overshoot-then-trim as setNumFrames, leaving exactly numVars locals.
	while (frame.getChildCount() <= numVars) { 
	    frame.add(new ExpressionTreeNode(new Expression("dummyexp", "dummytype", "dummyval", -1, -1, 0)));
	    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(frames);
	}
	while (frame.getChildCount() > numVars) 
	    frame.remove(numVars);

    }

    public void setLocalVariable(int frameIdx, int varNum, Expression var)
    {
	ExpressionTreeNode vnode;
	DefaultMutableTreeNode frame;

	while ( frames.getChildCount() <= frameIdx) {
	    frames.add(new DefaultMutableTreeNode("dummy stack frame"));
	    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(frames);
	}

	frame = (DefaultMutableTreeNode) frames.getChildAt(frameIdx);
	
	// Can we go in and out of scope?
	while (frame.getChildCount() <= varNum) {
	    frame.add(new ExpressionTreeNode(new Expression("dummyexp", "dummytype", "dummyval", -1, -1, 0)));
	    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(frames);
	}
	// Every local slot is created as an ExpressionTreeNode, so this cast holds.
	vnode = (ExpressionTreeNode) frame.getChildAt(varNum);
	vnode.setUserObject(var);
	((DefaultTreeModel) tree.getModel()).nodeStructureChanged(vnode);
    }

    public void expandIfNecessary(int frameIdx)
    {
	DefaultMutableTreeNode frame = 
	    (DefaultMutableTreeNode) frames.getChildAt(frameIdx);
	    
	// frame.toString() is the string form of the frame's user object, so the config keys on that.
	// Unlike the setters, this does not pad, so frameIdx must already exist.
	if (KDB.config.openStackFrames.containsKey(frame.toString())) {
	    tree.expandPath(new TreePath(frame.getPath()));
	}
    }

    // A frame the user opens is remembered under its toString(), so expandIfNecessary
    // reopens it after the next Locl; one the user closes is forgotten.
    public void treeExpanded(TreeExpansionEvent e)
    {
	if (e.getPath().getPathCount() == 2)
	    KDB.config.openStackFrames.put(e.getPath().getLastPathComponent().toString(), e.getPath());
    }

    public void treeCollapsed(TreeExpansionEvent e)
    {
	if (e.getPath().getPathCount() == 2)
	    KDB.config.openStackFrames.remove(e.getPath().getLastPathComponent().toString());
    }

    public void valueChanged(TreeSelectionEvent e)
    {
	// Nothing to do without a selection, or when only the root is selected
	if (tree.getSelectionCount() == 0 || tree.getSelectionPath().getPathCount() < 2) {
	    return;
	}
	    
	// Get the StackFrame for this selection and use it for building the context
	DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getSelectionPath().getPathComponent(1);
	// Component 1 is the frame even when a local under it is selected. A frame that setFrame has
	// not filled yet still holds its placeholder string, and has no context to set.
	if (!(selectedNode.getUserObject() instanceof StackFrame)) {
	    return;
	}
	StackFrame sf = (StackFrame) selectedNode.getUserObject();

	KDB.logln(new StringBuffer("User selected stack frame: ").append(sf).toString());

	// Set the context to this stack frame in the RunConfiguration
	KDB.config.setCurrentContext(sf);
 
	// Have all interested-expression in the app re-eval themselves? Or, 
	//       have Expressions window get its NodeModifier (or whatever) to do this?
	KDB.expressionsWindow.updateAllExpressions();
    }
}
