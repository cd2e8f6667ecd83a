/*
 * Acts as the lawyer in tests as a daemon thread that accepts one connection on a free loopback
 * port. It reads every message KDB sends into a Vector guarded by its own lock. Tests call take to
 * claim messages by type in arrival order, each message only once, and call send to answer once
 * KDB has connected. stopAt scripts a stop and the GStk and GLcl exchange that follows it. await
 * polls a condition every 20 ms for up to 30 seconds.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Plays the lawyer for a test: listens on 127.0.0.1, keeps every message KDB sends and writes
 * the test's answers, all with KDB's own LawyerMessage.
 */
class TestLawyer extends Thread {
    ServerSocket server;
    DataOutputStream out;
    Vector received = new Vector();

    TestLawyer() throws Exception {
        // Port 0 lets the system pick a free port, which port() reports. The backlog is 1 because
        // only one KDB connects.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A daemon thread, so a reader blocked on the socket never keeps the test JVM alive.
        setDaemon(true);
    }

    int port() {
        return server.getLocalPort();
    }

    public void run() {
        try {
            Socket s = server.accept();
            // out is set only after KDB connects, and send waits for it.
            out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                LawyerMessage m = new LawyerMessage(in);
                m.resetForGet();
                // Locked because take scans and removes from the test thread while this thread
                // appends.
                synchronized (received) {
                    received.addElement(m);
                }
            }
        } catch (EOFException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Takes the first message of that type not taken before. */
    LawyerMessage take(String type) {
        // A one-element array, because the lambda cannot assign a local variable.
        LawyerMessage[] found = new LawyerMessage[1];
        await("a " + type + " message", () -> {
            synchronized (received) {
                for (int i = 0; i < received.size(); i++) {
                    LawyerMessage m = (LawyerMessage) received.elementAt(i);
                    // m.type is held as an int and compared by its four-letter name.
                    if (Util.intToString4(m.type).equals(type)) {
                        found[0] = m;
                        // Removed from the list, so a second take of the same type waits for a
                        // newer message.
                        received.removeElementAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    void send(LawyerMessage m) {
        await("KDB to connect", () -> out != null);
        m.send(out);
    }

    /**
     * Stops the program at path:line and answers the GStk and GLcl that follow: one frame, main,
     * with the given id and argc = 1.
     */
    void stopAt(String path, int line, int frameId) {
        send(new LawyerMessage("Stpd", line, path, null));
        LawyerMessage gstk = take("GStk");
        // A reply to the GStk holding one frame, written as path, line, "main" and the frame id.
        LawyerMessage stak = new LawyerMessage("Stak", 1, gstk);
        stak.append(path);
        stak.append(line);
        stak.append("main");
        stak.append(frameId);
        send(stak);
        LawyerMessage glcl = take("GLcl");
        // Echoes the int the GLcl opens with, then one local, argc, an int with the value "1".
        LawyerMessage locl = new LawyerMessage("Locl", glcl.getInt(), glcl);
        locl.append(1);
        locl.append("argc");
        locl.append("int");
        locl.append("1");
        locl.append(frameId);
        locl.append(0);
        locl.append(0);
        send(locl);
        // Returns only once the Stack window shows argc under the top frame, so the caller's
        // asserts see the new locals.
        await("the locals", () -> frame().getChildCount() == 1 &&
            ((Expression) ((DefaultMutableTreeNode) frame().getChildAt(0)).getUserObject()).name.equals("argc"));
    }

    /** The top frame in the Stack window. */
    static DefaultMutableTreeNode frame() {
        DefaultMutableTreeNode frames = KDB.stackWindow.stackPanel.frames;
        // With no frames this returns the root itself, whose child count of 0 keeps the wait in
        // stopAt going.
        return frames.getChildCount() == 0 ? frames : (DefaultMutableTreeNode) frames.getChildAt(0);
    }

    static void await(String what, BooleanSupplier condition) {
        // The deadline is 30 s, and a condition that never holds fails with the label passed in.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
