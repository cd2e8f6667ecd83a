/*
 * Builds, encodes, decodes and transmits the messages exchanged with the Lawyer. An outgoing
 * message takes its type from a four-character string and its sequence number from a shared static
 * counter. It also records the sequence number of the message it answers, or -1 when it answers
 * none. Its payload is packed as null-terminated strings and four-byte big-endian integers. An
 * incoming message is read from a stream as four integers (type, payload length, sequence number,
 * irt sequence number) followed by the payload, which is then consumed in order through
 * resetForGet, getString and getInt. send writes the same header and payload to the Lawyer's
 * stream, or hands the message to an in-process handler.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

class LawyerMessage {
	/**
	 * Four-character type name packed into an int by Util.string4ToInt; Util.intToString4 turns it
	 * back into text for logging and dispatch.
	 */
	int    type;
	/**
	 * Taken from the shared counter when the message is built here, or from the header when it is
	 * read from a stream.
	 */
	int sequenceNumber;
	/**
	 * Holds -1 when the message was built with a null irtMessage.
	 */
	int irtSequenceNumber;
	/**
	 * Payload written right after the header; its length is the header's length field.
	 */
	byte[] data;
	/**
	 * Shared by every message; getNextSequenceNumber increments it before returning it, so the
	 * first number handed out is 1.
	 */
	static int currentSequenceNumber = 0;
	/**
	 * Read cursor into data used by getString and getInt; resetForGet sets it back to 0.
	 */
	int pos;

	/**
	 * The given array becomes the payload as is, with no encoding.
	 */
	public LawyerMessage(String typeString, byte[] data, LawyerMessage irtMessage) {
		this.type = Util.string4ToInt(typeString);
		KDB.log("Sending message " + typeString + ", with custom param block\n");
		this.sequenceNumber = getNextSequenceNumber();
		if (irtMessage != null) {
			this.irtSequenceNumber =irtMessage.sequenceNumber;
		} else {
			this.irtSequenceNumber =-1;
		}
		this.data = data;
	}

	public LawyerMessage(String typeString, LawyerMessage irtMessage) {
		this.type = Util.string4ToInt(typeString);
		KDB.log("Sending message " + typeString + ", with no params\n");
		this.sequenceNumber = getNextSequenceNumber();
		if (irtMessage != null) {
			this.irtSequenceNumber =irtMessage.sequenceNumber;
		} else {
			this.irtSequenceNumber =-1;
		}
		this.data = new byte[0];
	}

	/**
	 * Create a new LawyerMessage to send to the Lawyer.
	 */
	public LawyerMessage(String typeString, String str, LawyerMessage irtMessage) {
		this.type = Util.string4ToInt(typeString);
		KDB.log("Sending message " + typeString + ", with " + "param: " + str + "\n");
		this.sequenceNumber = getNextSequenceNumber();
		if (irtMessage != null) {
			this.irtSequenceNumber =irtMessage.sequenceNumber;
		} else {
			this.irtSequenceNumber =-1;
		}
		// One byte per char plus a terminating 0. Each char is cast to byte, which keeps only its
		// low eight bits, so "ab" becomes 61 62 00.
		this.data = new byte[str.length() + 1];
		int i;
		for (i = 0; i < str.length(); i++) {
			this.data[i] = (byte) str.charAt(i);
		}
		this.data[i] = 0;
	}

	public LawyerMessage(String typeString, int i, String str, LawyerMessage irtMessage) {
		this.type = Util.string4ToInt(typeString);
		KDB.log("Sending message " + typeString + ", with " + "params: " + i + ", " + str + "\n");
		this.sequenceNumber = getNextSequenceNumber();
		if (irtMessage != null) {
			this.irtSequenceNumber =irtMessage.sequenceNumber;
		} else {
			this.irtSequenceNumber =-1;
		}
		// The int comes first in big-endian order, then the null-terminated string; for i = 258
		// and "x" the payload is 00 00 01 02 78 00.
		this.data = new byte[str.length() + 1 + 4];
		this.data[0] = (byte) ((i >> 24) & 0xff);
		this.data[1] = (byte) ((i >> 16) & 0xff);
		this.data[2] = (byte) ((i >> 8) & 0xff);
		this.data[3] = (byte) ((i     ) & 0xff);
		int j;
		for (j = 0; j < str.length(); j++) {
			this.data[j + 4] = (byte) str.charAt(j);
		}
		this.data[j + 4] = 0;
	}

	public LawyerMessage(String typeString, String str, int i, LawyerMessage irtMessage) {
		this.type = Util.string4ToInt(typeString);
		KDB.log("Sending message " + typeString + ", with " + "params: " + str + ", " + i + "\n");
		this.sequenceNumber = getNextSequenceNumber();
		if (irtMessage != null) {
			this.irtSequenceNumber =irtMessage.sequenceNumber;
		} else {
			this.irtSequenceNumber =-1;
		}
		// The field order is the reverse of the previous constructor: the string and its 0 come
		// first, then the four int bytes, so a reader must call getString before getInt.
		this.data = new byte[str.length() + 1 + 4];
		int j = 0;
		for (j = 0; j < str.length(); j++) {
			this.data[j] = (byte) str.charAt(j);
		}
		this.data[j++] = 0;
		this.data[j++] = (byte) ((i >> 24) & 0xff);
		this.data[j++] = (byte) ((i >> 16) & 0xff);
		this.data[j++] = (byte) ((i >> 8) & 0xff);
		this.data[j++] = (byte) ((i     ) & 0xff);
	}

	public LawyerMessage(
			String typeString, String str1, String str2, String str3,
			int i1, int i2, int i3, LawyerMessage irtMessage) {
		this.type = Util.string4ToInt(typeString);
		KDB.log("Sending message " + typeString + ", with " + "params: " +
			str1 + ", " + str2 + ", " + str3 + ", " +
			i1 + ", " + i2 + ", " + i3 + "\n"
		);
		this.sequenceNumber = getNextSequenceNumber();
		if (irtMessage != null) {
			this.irtSequenceNumber =irtMessage.sequenceNumber;
		} else {
			this.irtSequenceNumber =-1;
		}
		// Each string takes its length plus a terminator, and each int takes four bytes. The three
		// strings are written first, then i1, i2 and i3.
		this.data = new byte[
			(str1.length() + 1) +
			(str2.length() + 1) +
			(str3.length() + 1) +
			4 + 4 + 4
		];
		int j = 0;
		for (int i = 0; i < str1.length(); i++) {
			this.data[j++] = (byte) str1.charAt(i);
		}
		this.data[j++] = 0;
		for (int i = 0; i < str2.length(); i++) {
			this.data[j++] = (byte) str2.charAt(i);
		}
		this.data[j++] = 0;
		for (int i = 0; i < str3.length(); i++) {
			this.data[j++] = (byte) str3.charAt(i);
		}
		this.data[j++] = 0;
		this.data[j++] = (byte) ((i1 >> 24) & 0xff);
		this.data[j++] = (byte) ((i1 >> 16) & 0xff);
		this.data[j++] = (byte) ((i1 >> 8) & 0xff);
		this.data[j++] = (byte) ((i1     ) & 0xff);
		this.data[j++] = (byte) ((i2 >> 24) & 0xff);
		this.data[j++] = (byte) ((i2 >> 16) & 0xff);
		this.data[j++] = (byte) ((i2 >> 8) & 0xff);
		this.data[j++] = (byte) ((i2     ) & 0xff);
		this.data[j++] = (byte) ((i3 >> 24) & 0xff);
		this.data[j++] = (byte) ((i3 >> 16) & 0xff);
		this.data[j++] = (byte) ((i3 >> 8) & 0xff);
		this.data[j++] = (byte) ((i3     ) & 0xff);
	}

	/**
	 * Unlike the other encoding constructors, this one writes nothing to the log.
	 */
	public LawyerMessage(String typeString, int i, LawyerMessage irtMessage) {
		this.type = Util.string4ToInt(typeString);
		this.sequenceNumber = getNextSequenceNumber();
		if (irtMessage != null) {
			this.irtSequenceNumber =irtMessage.sequenceNumber;
		} else {
			this.irtSequenceNumber =-1;
		}
		this.data = new byte[4];
		this.data[0] = (byte) ((i >> 24) & 0xff);
		this.data[1] = (byte) ((i >> 16) & 0xff);
		this.data[2] = (byte) ((i >> 8) & 0xff);
		this.data[3] = (byte) ((i     ) & 0xff);
	}


	/**
	 * Create a new LawyerMessage by reading from the given data stream.
	 */
	public LawyerMessage(DataInputStream inputStream) throws EOFException {
		int len;

		try {
			// Header fields are read in the same order that send writes them: type, payload
			// length, sequence number, irt sequence number.
			this.type = inputStream.readInt();
			len = inputStream.readInt();
			this.sequenceNumber = inputStream.readInt();
			this.irtSequenceNumber = inputStream.readInt();
			this.data = readData(inputStream, len);

		} catch (EOFException e) {
			// End of stream goes back to the caller. Any other failure, including the IOException
			// from a negative length, ends the program through KDB.errorExit.
			throw e;
		} catch (Exception e) {
			KDB.errorExit("receiving message from lawyer", "none", e);
		}
	}

	/**
	 * Read len bytes of message data, growing the buffer as the bytes arrive.
	 */
	private static byte[] readData(DataInputStream inputStream, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid message length: " + len);
		}
		if (len == 0) {
			return new byte[0];
		}
		// Reads in chunks of at most 8192 bytes, so a large length field doesn't allocate its full
		// size before the bytes arrive. For len = 20000 the buffer is 8192 bytes and the loop
		// needs at least three reads.
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		while (remaining > 0) {
			int n = inputStream.read(buf, 0, Math.min(remaining, buf.length));
			// read returns -1 when the stream ends before len bytes have arrived.
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}


	void append(String str) {
		// Builds a new array with room for the old payload, the string and a terminator, so
		// appended fields follow the constructor's fields in call order.
		byte[] oldData = this.data;
		this.data = new byte[
			oldData.length +
			str.length() + 1
		];
		for (int i = 0; i < oldData.length; i++) {
			this.data[i] = oldData[i];
		}
		int j = oldData.length;
		int i;
		for (i = 0; i < str.length(); i++) {
			this.data[j + i] = (byte) str.charAt(i);
		}
		this.data[j + i] = 0;
	}

	void append(int ii) {
		byte[] oldData = this.data;
		this.data = new byte[
			oldData.length +
			4
		];
		int i;
		for (i = 0; i < oldData.length; i++) {
			this.data[i] = oldData[i];
		}
		// Here i equals oldData.length, so the four big-endian bytes land at the end of the
		// payload.
		this.data[i++] = (byte) ((ii >> 24) & 0xff);
		this.data[i++] = (byte) ((ii >> 16) & 0xff);
		this.data[i++] = (byte) ((ii >> 8) & 0xff);
		this.data[i++] = (byte) ((ii     ) & 0xff);
	}

	public void resetForGet() {
		this.pos = 0;
	}

	public String getString() {
		int start = pos;
		// Scans to the next 0 byte. The returned string leaves that byte out, and pos ends just
		// past it so the next get starts at the following field. The bytes are decoded with the
		// platform default charset.
		while (data[pos] != 0) {
			pos ++;
		}
		String result = new String(data, start, pos - start);
		pos ++;
		return result;
	}

	public int getInt() {
		// With fewer than four bytes left, it reports through KDB.error, returns 0 and leaves pos
		// where it was.
		if (pos + 4 > data.length) {
			KDB.error(
				"Error getting integer from message; message data not long enough",
				"",
				null
			);
			return 0;
		}
		// Big-endian: the bytes 00 00 01 02 give 258.
		int result =
			(getUnsignedByte(data[pos + 0]) << 24) +
			(getUnsignedByte(data[pos + 1]) << 16) +
			(getUnsignedByte(data[pos + 2]) << 8) +
			(getUnsignedByte(data[pos + 3]));
		pos += 4;
		return result;
	}

	int getUnsignedByte(int b) {
		// Java bytes are signed; adding 0x100 maps -1 (0xFF) to 255, so the shifts in getInt don't
		// carry sign bits into the result.
		if (b < 0) {
			return b + 0x100;
		} else {
			return b;
		}
	}

	/**
	 * Messages are built on several handler threads, and synchronizing the increment and the read
	 * together keeps two calls from returning the same number.
	 */
	public static synchronized int getNextSequenceNumber() {
		currentSequenceNumber++;
		return currentSequenceNumber;
	}


	/**
	 * Send this message to the Lawyer.
	 */
	void send() {
		// When the Lawyer runs in the same JVM, the message goes straight to its handler and
		// nothing is written to a stream.
		if (KDB.config.java) {
			KDB.javaLawyer.handleMessage(this);
			return;
		} else {
			send(KDB.lawyerOutputStream);
		}
	}

	/**
	 * Send this message to the given output stream.
	 */
	void send(DataOutputStream outputStream) {
		try {
			// One message at a time, so handler threads sending at once don't mix their bytes.
			synchronized (outputStream) {
				outputStream.writeInt(this.type);
				outputStream.writeInt(this.data.length);
				outputStream.writeInt(this.sequenceNumber);
				outputStream.writeInt(this.irtSequenceNumber);
				outputStream.write(this.data);
			}
		} catch (Exception e) {
			// Any write failure ends the program with status -1, so the log line below runs only
			// after a complete write.
			System.err.println("Error sending message: " + e);
			System.exit(-1);
		}
		KDB.logln(
			"Sent message: type " + Util.intToString4(this.type) +
			", with " + this.data.length + " bytes of data"
		);
	}
}
