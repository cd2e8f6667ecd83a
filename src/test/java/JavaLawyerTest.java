import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * KDB -java debugging Bug.java, compiled with -g into a temp folder, as the README shows.
 */
class JavaLawyerTest {

    static void click(AbstractButton button) throws Exception {
        // invokeAndWait runs the click on the Swing event thread and returns only after it has
        // run.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static void awaitStatus(String status) {
        // Waits until the status label shows exactly this text.
        TestLawyer.await(status, () -> KDB.mainWindow.statusLabel.getText().equals(status));
    }

    /**
     * Looks only at the node's direct children and gives the first whose name matches, or null
     * when none does.
     */
    static Expression child(DefaultMutableTreeNode node, String name) {
        for (int i = 0; i < node.getChildCount(); i++) {
            Expression e = (Expression) ((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject();
            if (e.name.equals(name))
                return e;
        }
        return null;
    }

    @Test
    void debugsBug(@TempDir Path home) throws Exception {
        // Whatever reads user.home during the run sees the temp folder.
        System.setProperty("user.home", home.toString());
        Path demo = Files.createDirectory(home.resolve("demo"));
        Path source = Files.copy(Path.of("src/main/java/Bug.java"), demo.resolve("Bug.java"));
        // -g writes local variable tables. Without them visibleVariables throws and the lawyer
        // answers an empty list of locals. 0 means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-g", "-d", demo.toString(), source.toString()));
        String path = source.toString();
        // "one two" is passed as one argument. The lawyer adds it to the main class name at
        // launch, so Bug gets two arguments.
        KDB.main(new String[] { "-java", "-p", demo.resolve("Bug.class").toString(), "-a", "one two" });
        ButtonBar buttons = KDB.mainWindow.buttonBar;
        // Fils lists the .java files in the program's folder, each joined to the folder, so this
        // path is among them.
        TestLawyer.await("Fils", () -> KDB.config.allSourceFiles.contains(new File(path)));

        new LawyerMessage("SetB", 16, path, null).send();
        TestLawyer.await("BSet", () -> KDB.config.containsBreakpoint(new File(path), 16));
        click(buttons.runButton);
        // Begn stops the program at main's first line, which in Bug.java is 9.
        TestLawyer.await("Begn", () -> KDB.config.executionLocationLineNumber == 9 &&
            KDB.mainWindow.buttonBar.continueButton.isEnabled());
        click(buttons.continueButton);
        awaitStatus("Breakpoint encountered at " + path + ":16");
        TestLawyer.await("the locals", () -> child(TestLawyer.frame(), "args") != null &&
            child(TestLawyer.frame(), "a") != null && child(TestLawyer.frame(), "b") != null);
        assertEquals("main", ((StackFrame) TestLawyer.frame().getUserObject()).procedureName);
        assertEquals("2", child(TestLawyer.frame(), "a").value);
        assertEquals("3", child(TestLawyer.frame(), "b").value);
        // args is a non-null array, so appendExpression sets IS_EXPANDABLE on it.
        assertTrue((child(TestLawyer.frame(), "args").flags & Expression.IS_EXPANDABLE) != 0);

        KDB.expressionsWindow.expressionField.setText("a");
        KDB.expressionsWindow.addEnteredExpression();
        DefaultMutableTreeNode expressions = KDB.expressionsWindow.expressionsPanel.expressionsNode;
        // a's value is awaited first: a row added while it comes in can hide a's row from the update
        TestLawyer.await("Valu of a", () -> child(expressions, "a").value.equals("2"));
        KDB.expressionsWindow.expressionField.setText("nosuch");
        KDB.expressionsWindow.addEnteredExpression();
        // An unknown name makes evaluate throw, and the Eval answer puts the message where the
        // value goes.
        TestLawyer.await("Valu of nosuch", () -> child(expressions, "nosuch").value.equals("Unknown name nosuch"));

        DefaultMutableTreeNode args = (DefaultMutableTreeNode) TestLawyer.frame().getChildAt(0);
        assertEquals("args", ((Expression) args.getUserObject()).name);
        // Two children, one for each word of "one two".
        assertEquals(2, args.getChildCount());
        assertEquals("\"one\"", child(args, "args[0]").value);

        click(buttons.stepButton);
        awaitStatus("Stopped at " + path + ":17");
        click(buttons.continueButton);
        // Term carries the exit value of the program's process.
        awaitStatus("Program terminated (return code 0).");
    }
}
