/*
 * A JTree whose only addition is a constructor taking a root node.
 */
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public class StackTree extends JTree 
{
     public StackTree(TreeNode rootTreeNode)
     {
	  super(rootTreeNode);
     }
}
