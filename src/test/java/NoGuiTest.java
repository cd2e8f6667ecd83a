import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import javax.swing.tree.DefaultMutableTreeNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * -nogui: the main, Stack and Expressions windows only, still following the program.
 */
class NoGuiTest {

    @Test
    void stackWindowFollowsTheProgram(@TempDir Path home) throws Exception {
        // Pointing user.home at an empty temporary folder makes KDB start from a fresh preferences
        // home.
        System.setProperty("user.home", home.toString());
        TestLawyer lawyer = new TestLawyer();
        lawyer.start();
        KDB.main(new String[] { "-nogui", "-dh", "127.0.0.1", "-dp", "" + lawyer.port(), "-p", "/src/prog" });
        // LSym is taken only to know that KDB has connected and sent its startup requests before
        // the stop is played.
        lawyer.take("LSym");
        lawyer.stopAt("/src/prog.cc", 4, 7);
        assertTrue(KDB.stackWindow.isShowing() && KDB.expressionsWindow.isShowing());
        assertFalse(KDB.sourceCodeWindow.isShowing() || KDB.sourceFilesWindow.isShowing());
        assertEquals("Stopped at /src/prog.cc:4", KDB.mainWindow.statusLabel.getText());
        assertEquals("main", ((StackFrame) TestLawyer.frame().getUserObject()).procedureName);
        Expression argc = (Expression) ((DefaultMutableTreeNode) TestLawyer.frame().getChildAt(0)).getUserObject();
        assertEquals("1", argc.value);
    }
}
