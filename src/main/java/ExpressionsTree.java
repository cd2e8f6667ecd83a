/*
 * A JTree subclass that adds nothing but a root-node constructor.
 */
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public
class ExpressionsTree extends JTree {

	public ExpressionsTree(TreeNode root) {
		super(root);
	}
}
