import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * KDB started as its users start it, against a lawyer over TCP played by the test.
 */
class SessionTest {
    static final String PATH = "/src/prog.cc";
    static final String SOURCE = "int main(int argc) {\n  int x = 1;\n  x++;\n  x++;\n  return x;\n}\n";
    static TestLawyer lawyer;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        lawyer = new TestLawyer();
        lawyer.start();
        // The port passed with -dp is the ephemeral one the TestLawyer bound.
        KDB.main(new String[] { "-dh", "127.0.0.1", "-dp", "" + lawyer.port(), "-p", "/src/prog" });
        assertEquals("/src/prog", lawyer.take("Prog").getString());
        // a fresh home keeps Config's defaults: no stop on catch, stop on throw
        assertEquals(0, lawyer.take("BrkC").getInt());
        assertEquals(1, lawyer.take("BrkT").getInt());
        lawyer.take("LSym");
        // A Fils with a count of 1 and then the path, sent with no request to reply to.
        LawyerMessage fils = new LawyerMessage("Fils", 1, null);
        fils.append(PATH);
        lawyer.send(fils);
        lawyer.send(new LawyerMessage("BSet", 3, PATH, null));
        lawyer.stopAt(PATH, 5, 7);
        // The stop makes KDB ask for the stopped file's source. The Sorc is built as a reply to
        // that GtSr and carries the path and then the text.
        LawyerMessage gtsr = lawyer.take("GtSr");
        assertEquals(PATH, gtsr.getString());
        LawyerMessage sorc = new LawyerMessage("Sorc", PATH, gtsr);
        sorc.append(SOURCE);
        lawyer.send(sorc);
        // KDB fills the code panel asynchronously, so the test waits instead of reading it once.
        TestLawyer.await("the source", () -> SOURCE.equals(KDB.sourceCodeWindow.codePanel.codeText.getText()));
    }

    @Test
    void showsWhatTheLawyerSends() {
        assertTrue(KDB.mainWindow.isShowing());
        assertTrue(KDB.sourceFilesWindow.isShowing() && KDB.sourceCodeWindow.isShowing());
        assertTrue(KDB.stackWindow.isShowing() && KDB.expressionsWindow.isShowing());
        // The list shows the base name "prog.cc" even though Fils sent the full path.
        TestLawyer.await("Fils", () -> "prog.cc".equals(KDB.sourceFilesWindow.sourceFilesList.getModel().getElementAt(0)));
        assertEquals(6, KDB.sourceCodeWindow.codePanel.getNumLines());
        TestLawyer.await("BSet", () -> KDB.config.containsBreakpoint(new File(PATH), 3));
        assertEquals(new File(PATH), KDB.config.executionLocationSourceFile);
        assertEquals(5, KDB.config.executionLocationLineNumber);
        assertEquals("Stopped at " + PATH + ":5", KDB.mainWindow.statusLabel.getText());
        StackFrame stackFrame = (StackFrame) TestLawyer.frame().getUserObject();
        assertEquals("main", stackFrame.procedureName);
        // The frame id 7 given to stopAt comes back as the frame's memoryOffset.
        assertEquals(7, stackFrame.memoryOffset);
        Expression argc = (Expression) ((DefaultMutableTreeNode) TestLawyer.frame().getChildAt(0)).getUserObject();
        assertEquals("1", argc.value);
    }

    @Test
    void anOpenedFrameStaysOpenAcrossAStop() throws Exception {
        TreePath path = new TreePath(TestLawyer.frame().getPath());
        // Expanded on the Swing thread, then the same stop is played again. The tree is rebuilt
        // for it, so the wait checks that KDB reopens the same path.
        javax.swing.SwingUtilities.invokeAndWait(() -> KDB.stackWindow.stackPanel.tree.expandPath(path));
        lawyer.stopAt(PATH, 5, 7);
        TestLawyer.await("the frame to reopen", () -> KDB.stackWindow.stackPanel.tree.isExpanded(path));
    }

    @Test
    void setBreakpointAtSelectionTakesTheCaretsLine() throws Exception {
        String text = KDB.sourceCodeWindow.codePanel.codeText.getText();
        // the caret at the end of line 2, on a platform whose lines end in "\r\n"
        KDB.sourceCodeWindow.codePanel.codeText.setCaretPosition(text.indexOf('\n', text.indexOf('\n') + 1));
        String separator = System.getProperty("line.separator");
        // A "\r\n" separator must not shift the computed line, which is still expected to be 2.
        // The old value is put back in finally so the other tests keep it.
        System.setProperty("line.separator", "\r\n");
        try {
            KDB.mainWindow.actionPerformed(new ActionEvent(KDB.mainWindow, 0, "Set Breakpoint At Selection"));
        } finally {
            System.setProperty("line.separator", separator);
        }
        LawyerMessage setb = lawyer.take("SetB");
        assertEquals(2, setb.getInt());
        assertEquals(PATH, setb.getString());
    }

    @Test
    void continueDisablesStepOutWithTheOtherStepControls() throws Exception {
        JavaLawyerTest.click(KDB.mainWindow.buttonBar.continueButton);
        lawyer.take("Cont");
        // The button and the menu item must both be disabled, for Step and for Step Out alike.
        assertFalse(KDB.mainWindow.buttonBar.stepButton.isEnabled() || KDB.mainWindow.stepMenuItem.isEnabled());
        assertFalse(KDB.mainWindow.buttonBar.stepOutButton.isEnabled() || KDB.mainWindow.stepOutMenuItem.isEnabled());
    }

    @Test
    void aStopHandledWhileContinueIsSentLeavesTheControlsEnabled() throws Exception {
        // Stopped first so that the controls are enabled before Continue is clicked.
        lawyer.stopAt(PATH, 5, 7);
        DataOutputStream socket = KDB.lawyerOutputStream;
        // the lawyer's stop is handled as soon as the first byte of Cont goes out
        KDB.lawyerOutputStream = new DataOutputStream(new FilterOutputStream(socket) {
            boolean stopped;
            public void write(int b) throws IOException {
                super.write(b);
                if (!stopped) {
                    stopped = true;
                    new LawyerMessageHandler(new LawyerMessage("Here", 5, PATH, null)).run();
                }
            }
        });
        try {
            JavaLawyerTest.click(KDB.mainWindow.buttonBar.continueButton);
        } finally {
            // The real socket is restored even if the click fails, because later tests send
            // through it.
            KDB.lawyerOutputStream = socket;
        }
        // The whole Cont still reached the lawyer, since every byte was passed on to the socket.
        lawyer.take("Cont");
        // The stop handled during the send must win, leaving the controls enabled after the click
        // returns.
        assertTrue(KDB.mainWindow.buttonBar.continueButton.isEnabled() && KDB.mainWindow.stepMenuItem.isEnabled());
    }

    @Test
    void aFontSizeOutOfTheListIsKept() throws Exception {
        // Size 11, which the test treats as one not offered by the options window's list.
        KDB.config.codeFont = new Font("Monospaced", Font.PLAIN, 11);
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            OptionsWindow.showWindow();
            // Apply is followed by Cancel on the Swing thread. The size must survive both steps
            // unchanged.
            OptionsWindow.optionsWindow.actionPerformed(new ActionEvent(OptionsWindow.optionsWindow, 0, "Apply"));
            OptionsWindow.optionsWindow.actionPerformed(new ActionEvent(OptionsWindow.optionsWindow, 0, "Cancel"));
        });
        assertEquals(11, KDB.config.codeFont.getSize());
    }

    @Test
    void watchedExpressionsAreEvaluatedInTheNewTopFrame() throws Exception {
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            KDB.expressionsWindow.expressionField.setText("x");
            KDB.expressionsWindow.addEnteredExpression();
        });
        // Adding a watched expression sends an Eval for the current top frame, which is 7.
        assertEquals(7, evalFrameId(lawyer.take("Eval")));
        // A new stop with frame 9 must make KDB evaluate the watch again, now against frame 9.
        lawyer.stopAt(PATH, 4, 9);
        assertEquals(9, evalFrameId(lawyer.take("Eval")));
    }

    /**
     * Skips the three strings an Eval opens with and returns the int after them, the frame id.
     * StubLawyer reads Eval the same way.
     */
    static int evalFrameId(LawyerMessage eval) {
        eval.getString();
        eval.getString();
        eval.getString();
        return eval.getInt();
    }
}
