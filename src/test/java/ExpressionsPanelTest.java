/*
 * Checks that removeSelectedExpressions drops each selected top-level expression exactly once and
 * keeps the rest in their order, whether the rows were picked out of order or an expanded
 * expression was picked together with its child row. Each test builds a new panel on a new Config
 * and reads what is left from expressionsNode.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExpressionsPanelTest {

    @Test
    void removesExactlyTheSelectedExpressions() {
        // A new Config for each test keeps settings from other tests out of this panel.
        KDB.config = new Config();
        ExpressionsPanel panel = new ExpressionsPanel();
        String[] names = { "a", "b", "c", "d", "e" };
        for (int i = 0; i < names.length; i++)
            panel.addExpression(new Expression(names[i], "int", "0", 0, 0, 0));
        // rows 4, 1 and 2 are d, a and b; selected out of order, so HeapSort has to sort them
        panel.tree.setSelectionRows(new int[] { 4, 1, 2 });
        panel.removeSelectedExpressions();
        // Five expressions minus d, a and b leaves two, c then e.
        assertEquals(2, panel.expressionsNode.getChildCount());
        assertEquals("c", ((Expression) ((ExpressionTreeNode) panel.expressionsNode.getChildAt(0)).getUserObject()).name);
        assertEquals("e", ((Expression) ((ExpressionTreeNode) panel.expressionsNode.getChildAt(1)).getUserObject()).name);
    }

    @Test
    void anExpressionSelectedWithOneOfItsRowsIsRemovedOnce() {
        KDB.config = new Config();
        ExpressionsPanel panel = new ExpressionsPanel();
        panel.addExpression(new Expression("a", "int", "0", 0, 0, 0));
        panel.addExpression(new Expression("args", "String[]", "", 1, 0, Expression.IS_EXPANDABLE));
        panel.addExpression(new Expression("c", "int", "0", 0, 0, 0));
        // args' row as the XpEx answer leaves it
        ExpressionTreeNode args = (ExpressionTreeNode) panel.expressionsNode.getChildAt(1);
        args.insert(new ExpressionTreeNode(new Expression("args[0]", "String", "one", 0, 0, 0)), 0);
        args.expanded = true;
        // Expanding row 2 shows args[0] as row 3 and pushes c down to row 4, so rows 2 and 3 are
        // args and its own child.
        panel.tree.expandRow(2);
        panel.tree.setSelectionRows(new int[] { 2, 3 });
        panel.removeSelectedExpressions();
        // Only args goes: a stays at index 0 and c moves to index 1, so the child row did not cost
        // a second expression.
        assertEquals(2, panel.expressionsNode.getChildCount());
        assertEquals("c", ((Expression) ((ExpressionTreeNode) panel.expressionsNode.getChildAt(1)).getUserObject()).name);
    }
}
