/*
 * Shows watched expressions as a JTree whose root has one ExpressionTreeNode child per expression,
 * holding the Expression as its user object. Each change edits those nodes and then notifies the
 * tree's DefaultTreeModel so the view redraws. updateExpression matches rows by expression name,
 * and updateAllExpressions sends an "Eval" LawyerMessage for each visible row.
 */
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.util.Vector;

class ExpressionsPanel extends JPanel {
  /**
   * Each expression is a direct child of this root, so its child index is its position in the
   * list.
   */
  DefaultMutableTreeNode expressionsNode = 
          new DefaultMutableTreeNode("Expressions");
  JTree tree = new JTree(expressionsNode);
    

  public ExpressionsPanel() {
    tree.setCellRenderer(new ExpressionRenderer());
    tree.setScrollsOnExpand(false);
    DividerDragHandler eventHandler = new DividerDragHandler(tree);
    tree.addMouseListener(eventHandler);
    tree.addMouseMotionListener(eventHandler);
    JScrollPane scroller = new JScrollPane(tree);
    setLayout(new GridLayout(1,0));
    add(scroller);
  }

  public void addExpression(Expression e) {
    ExpressionTreeNode node = new ExpressionTreeNode(e);
    // Adding to the node does not notify the model, so the structure is reloaded next.
    expressionsNode.add(node);
    ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(expressionsNode);    
  }

  public void removeSelectedExpressions() {
    TreePath[] paths = tree.getSelectionPaths();
    
    if (paths == null)
      return;

    Vector expressionsToRemove = new Vector();

    for (int i = 0; i < paths.length; i++) {
      // Component 1 is the top-level expression under the root, so a selected inner row maps to
      // its expression.
      ExpressionTreeNode treeNode = (ExpressionTreeNode)
	paths[i].getPathComponent(1);
      int indexToRemove = expressionsNode.getIndex(treeNode);
      // An expression selected together with one of its rows is removed once.
      if (!expressionsToRemove.contains(new Integer(indexToRemove)))
        expressionsToRemove.addElement(new Integer(indexToRemove));
    }

    // Indices are sorted ascending and removed highest first, so no removal shifts an index still
    // pending; with {1, 3}, removing 1 first would move the old 3 to 2.
    Integer[] indicesToRemove = new Integer[expressionsToRemove.size()];
    expressionsToRemove.copyInto(indicesToRemove);
    HeapSort.sort(indicesToRemove, new IntCompare());
    for (int i = indicesToRemove.length-1; i >= 0; --i) {
      expressionsNode.remove(indicesToRemove[i].intValue());
    }
    ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(expressionsNode);    
  }

  public void updateExpression(Expression e) {
    // Row 0 is the root; only visible rows are checked, and every row whose name matches is
    // updated.
    for (int i = 1; i < tree.getRowCount(); i++) {
      TreePath path = tree.getPathForRow(i);
      ExpressionTreeNode node = (ExpressionTreeNode)
          path.getLastPathComponent();
      Expression expr = (Expression)node.getUserObject();
      if (expr.name.equals(e.name)) {
        boolean isExpanded = tree.isExpanded(path);
        // A change is flagged only if the value differs and the old value was not "<computing>":
        // old "3" and new "4" give true, while old "<computing>" and new "4" give false.
        e.changed = !expr.value.equals(e.value) && 
          !expr.value.equals("<computing>");
        node.setUserObject(e);
        ((DefaultTreeModel)tree.getModel()).nodeChanged(node);
        if (isExpanded) {
          tree.expandPath(path);
        }
      }
    }
  }

  /**
   * Sends one "Eval" message for each visible row. IS_CONTEXT_LOCKED pins an expression to its own
   * frame; all others use the current frame.
   */
  public void updateAllExpressions() {
    for (int i = 1; i < tree.getRowCount(); i++) {
      TreePath path = tree.getPathForRow(i);
      ExpressionTreeNode node = 
        (ExpressionTreeNode)path.getLastPathComponent();
      Expression expr = (Expression)(node.getUserObject());
      // context-locked: evaluate in the expression's own stack frame
      int stackFrameMemoryOffset = 
        ((expr.flags & Expression.IS_CONTEXT_LOCKED) != 0) ?
          (expr.stackFrameMemoryOffset) : 
          (KDB.config.currentStackFrame.memoryOffset);
      new LawyerMessage("Eval", expr.name, expr.type, expr.value,
            stackFrameMemoryOffset, 0, expr.flags, null).send();
    }
  }

  public void treeChanged() {
    ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(expressionsNode);
  }
}
