import com.sun.java.swing.JTree;
import com.sun.java.swing.tree.TreeNode;

/**
 * JTree built from a given root node. It adds no behaviour of its own.
 */
public
class ExpressionsTree extends JTree {

	public ExpressionsTree(TreeNode root) {
		super(root);
	}
}
