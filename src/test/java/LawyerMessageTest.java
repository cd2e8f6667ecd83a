/*
 * Checks the wire format by writing messages into a byte buffer and reading them back. Each
 * message must come back with its type, its reply link and its fields in the same order, and the
 * stream must then end. A second test has two threads make and send messages at the same time. It
 * checks that no sequence number is given twice and that every message sent reads back whole.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.concurrent.CyclicBarrier;
import org.junit.jupiter.api.Test;

/**
 * The wire format: what send(DataOutputStream) writes, LawyerMessage(DataInputStream) reads back.
 */
class LawyerMessageTest {

    static LawyerMessage read(DataInputStream in, String type) throws Exception {
        LawyerMessage m = new LawyerMessage(in);
        assertEquals(type, Util.intToString4(m.type));
        // Moves the read position back to the first field, as the lawyer's handle does before its
        // gets.
        m.resetForGet();
        return m;
    }

    @Test
    void messagesReadBackWhatWasSent() throws Exception {
        KDB.config = new Config();
        // 'P', 'r', 'o' and 'g' are 0x50, 0x72, 0x6F and 0x67, highest byte first.
        assertEquals(0x50726F67, Util.string4ToInt("Prog"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        LawyerMessage prog = new LawyerMessage("Prog", "/src/prog", null);
        prog.send(out);
        // Passing prog as the message replied to puts prog's sequence number in irtSequenceNumber.
        // A null gives -1, as checked for Prog below.
        new LawyerMessage("SetB", 258, "/src/a.cc", prog).send(out);
        // The fields are in the order the lawyer reads an Eval: text, type, value, frame id, frame
        // index and flags.
        new LawyerMessage("Eval", "x", "int", "3", 7, 0, 6, null).send(out);
        LawyerMessage stak = new LawyerMessage("Stak", 1, null);
        stak.append("/src/a.cc");
        // A negative int must come back unchanged.
        stak.append(-5);
        stak.send(out);
        new LawyerMessage("RunP", null).send(out);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        LawyerMessage m = read(in, "Prog");
        assertEquals(-1, m.irtSequenceNumber);
        assertEquals("/src/prog", m.getString());
        m = read(in, "SetB");
        assertEquals(prog.sequenceNumber, m.irtSequenceNumber);
        assertEquals(258, m.getInt());
        assertEquals("/src/a.cc", m.getString());
        m = read(in, "Eval");
        assertEquals("x", m.getString());
        assertEquals("int", m.getString());
        assertEquals("3", m.getString());
        assertEquals(7, m.getInt());
        assertEquals(0, m.getInt());
        assertEquals(6, m.getInt());
        m = read(in, "Stak");
        assertEquals(1, m.getInt());
        assertEquals("/src/a.cc", m.getString());
        assertEquals(-5, m.getInt());
        // RunP has no fields, so its data is empty.
        assertEquals(0, read(in, "RunP").data.length);
        // Once the buffer is used up, reading another message ends with EOFException.
        assertThrows(EOFException.class, () -> new LawyerMessage(in));
    }

    @Test
    void messagesMadeAndSentFromTwoThreadsAtOnceStayWholeAndNumberedApart() throws Exception {
        KDB.config = new Config();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int first = LawyerMessage.currentSequenceNumber;
        // The barrier holds both threads until each is ready, so their loops overlap.
        CyclicBarrier together = new CyclicBarrier(2);
        Runnable sender = () -> {
            try {
                together.await();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Each thread makes 1,000,000 messages and sends every hundredth, 10,000 each and
            // 20,000 in all.
            for (int i = 0; i < 1000000; i++) {
                LawyerMessage m = new LawyerMessage("Stat", "line", null);
                if (i % 100 == 0)
                    m.send(out);
            }
        };
        Thread other = new Thread(sender);
        other.start();
        sender.run();
        other.join();

        // no number given twice
        assertEquals(first + 2000000, LawyerMessage.currentSequenceNumber);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (int i = 0; i < 20000; i++)
            assertEquals("line", read(in, "Stat").getString());
        // Nothing is left over, so no message was split or mixed with another.
        assertEquals(0, in.available());
    }
}
