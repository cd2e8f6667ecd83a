/*
 * Round-trips preferences through saveConfig and loadConfig in a temporary home, using three
 * breakpoints in two files and the bounds of a Stack window. After reloading, placeWindow has to
 * give back the saved bounds. restoreBreakpoints has to write one SetB for each breakpoint into
 * lawyerOutputStream, which the test captures in a byte buffer instead of a socket and decodes
 * again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ~/.KDBPrefs: what saveConfig writes, loadConfig gives back.
 */
class PrefsTest {

    @Test
    void breakpointsAndWindowPlacesSurviveAndAreRestored(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        KDB.loadConfig();
        KDB.config.programPathname = "/src/prog";
        KDB.sourceCodeWindow = new SourceCodeWindow();
        KDB.config.setBreakpoint(new File("/src/a.cc"), 3);
        KDB.config.setBreakpoint(new File("/src/a.cc"), 7);
        KDB.config.setBreakpoint(new File("/src/b.cc"), 5);
        StackWindow stackWindow = new StackWindow();
        stackWindow.setBounds(10, 20, 300, 400);
        KDB.config.windowManager.saveWindowPosition(stackWindow);
        KDB.saveConfig();

        KDB.loadConfig();
        KDB.config.programPathname = "/src/prog";
        stackWindow = new StackWindow();
        KDB.config.windowManager.placeWindow(stackWindow);
        assertEquals(new Rectangle(10, 20, 300, 400), stackWindow.getBounds());

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        KDB.lawyerOutputStream = new DataOutputStream(sent);
        KDB.config.restoreBreakpoints();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        // A set, because only which SetB messages are sent is checked, not their order.
        Set setBs = new HashSet();
        // available() on a byte array stream is the count of bytes left, so the loop reads until
        // the whole capture is consumed.
        while (in.available() > 0) {
            LawyerMessage m = LawyerMessageTest.read(in, "SetB");
            // A SetB carries the line before the path, which gives entries like "3 /src/a.cc".
            setBs.add(m.getInt() + " " + m.getString());
        }
        assertEquals(Set.of("3 /src/a.cc", "7 /src/a.cc", "5 /src/b.cc"), setBs);
    }
}
