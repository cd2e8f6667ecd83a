/*
 * StubLawyer: a plain stand-in for the C++ lawyer, the debugger engine KDB drives over TCP, which
 * can't be had here. It runs no program. It serves one KDB on 127.0.0.1 with the lawyer's wire
 * format and answers from its input: the C and C++ sources in the program's folder, their text,
 * and an "execution" that walks the lines of the source holding main( from line to line and
 * from breakpoint to breakpoint.
 *
 *   java stubs/StubLawyer.java [port]        (port 3333 by default)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class StubLawyer {
	static final String[] SOURCE_ENDINGS = { ".c", ".cc", ".cpp", ".cxx", ".h", ".hh", ".hpp" };

	/**
	 * A message: four big-endian ints (type, data length, sequence number, in-reply-to sequence
	 * number), then the data, where a string is one byte a char ending in a NUL.
	 */
	static class Message {
		String type;
		int sequenceNumber;
		int irtSequenceNumber = -1;
		byte[] data;
		int pos;
		ByteArrayOutputStream written = new ByteArrayOutputStream();

		String getString() {
			int start = pos;
			while (data[pos] != 0) {
				pos++;
			}
			return new String(data, start, pos++ - start, StandardCharsets.ISO_8859_1);
		}

		int getInt() {
			int i = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) |
				((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			pos += 4;
			return i;
		}

		Message append(String s) {
			written.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
			written.write(0);
			return this;
		}

		Message append(int i) {
			written.write(i >>> 24);
			written.write(i >>> 16);
			written.write(i >>> 8);
			written.write(i);
			return this;
		}
	}

	DataInputStream in;
	DataOutputStream out;
	int currentSequenceNumber;
	String programPathname;
	String programArgs = "";
	List<String> sources = new ArrayList<>();
	Map<String, TreeSet<Integer>> breakpoints = new HashMap<>();
	/** The source being "executed", its lines, and the line it stands at; 0 when not running. */
	String runPath;
	List<String> runLines;
	int line;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3333;
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		System.out.println("Stub lawyer listening on 127.0.0.1:" + port);
		Socket socket = server.accept();
		StubLawyer lawyer = new StubLawyer();
		lawyer.in = new DataInputStream(socket.getInputStream());
		lawyer.out = new DataOutputStream(socket.getOutputStream());
		lawyer.serve();
		socket.close();
		server.close();
	}

	Message read() throws IOException {
		Message m = new Message();
		byte[] type = new byte[4];
		in.readFully(type);
		m.type = new String(type, StandardCharsets.ISO_8859_1);
		m.data = new byte[in.readInt()];
		m.sequenceNumber = in.readInt();
		m.irtSequenceNumber = in.readInt();
		in.readFully(m.data);
		return m;
	}

	static Message message(String type, Message request) {
		Message m = new Message();
		m.type = type;
		if (request != null) {
			m.irtSequenceNumber = request.sequenceNumber;
		}
		return m;
	}

	void send(Message m) throws IOException {
		out.writeBytes(m.type);
		out.writeInt(m.written.size());
		out.writeInt(++currentSequenceNumber);
		out.writeInt(m.irtSequenceNumber);
		m.written.writeTo(out);
		out.flush();
		System.out.println("Sent " + m.type);
	}

	void serve() throws IOException {
		send(message("Vers", null).append("Stub lawyer (runs no program)"));
		while (true) {
			Message m;
			try {
				m = read();
			} catch (EOFException e) {
				return;
			}
			System.out.println("Got " + m.type);
			try {
				if (handle(m)) {
					return;
				}
			} catch (IOException | RuntimeException e) {
				send(message("Eror", m).append(e.getMessage() != null ? e.getMessage() : e.toString()));
			}
		}
	}

	/** Answers one message; true after Quit. */
	boolean handle(Message m) throws IOException {
		switch (m.type) {
		case "Prog":
			programPathname = m.getString();
			break;
		case "Args":
			programArgs = m.getString();
			break;
		case "LSym":
			if (programPathname == null) {
				throw new IOException("No program is set");
			}
			File folder = new File(programPathname).getAbsoluteFile().getParentFile();
			String[] names = folder.list();
			if (names == null) {
				throw new IOException("Can't list " + folder);
			}
			Arrays.sort(names);
			sources.clear();
			for (String name : names) {
				for (String ending : SOURCE_ENDINGS) {
					if (name.endsWith(ending)) {
						sources.add(new File(folder, name).getPath());
					}
				}
			}
			if (sources.isEmpty()) {
				throw new IOException("No C or C++ sources in " + folder);
			}
			Message fils = message("Fils", m).append(sources.size());
			for (String source : sources) {
				fils.append(source);
			}
			send(fils);
			break;
		case "GtSr":
			String path = m.getString();
			String text;
			try {
				text = new String(Files.readAllBytes(Path.of(path)), StandardCharsets.ISO_8859_1);
			} catch (IOException e) {
				throw new IOException("Can't read " + path + " (" + e + ")");
			}
			send(message("Sorc", m).append(path).append(text));
			break;
		case "SetB":
		case "ClrB":
			int breakpointLine = m.getInt();
			String breakpointPath = m.getString();
			breakpoints.putIfAbsent(breakpointPath, new TreeSet<>());
			if (m.type.equals("SetB")) {
				breakpoints.get(breakpointPath).add(breakpointLine);
			} else {
				breakpoints.get(breakpointPath).remove(breakpointLine);
			}
			send(message(m.type.equals("SetB") ? "BSet" : "BClr", m).append(breakpointLine)
				.append(breakpointPath));
			break;
		case "RunP":
			line = 0;
			for (String source : sources) {
				List<String> lines = Files.readAllLines(Path.of(source), StandardCharsets.ISO_8859_1);
				for (int i = 0; i < lines.size() && line == 0; i++) {
					if (lines.get(i).contains("main(")) {
						runPath = source;
						runLines = lines;
						line = i + 1;
					}
				}
				if (line != 0) {
					break;
				}
			}
			if (line == 0) {
				throw new IOException("No main( in the program's sources");
			}
			send(message("Begn", m).append(line).append(runPath));
			break;
		case "Step":
		// All three step kinds move the same way in this stub, to the next non-blank line of the
		// one source. A debugger engine instead steps over, into or out of calls in the running
		// program.
		case "StIn":
		case "StOt":
			checkRunning();
			int next = line + 1;
			while (next <= runLines.size() && runLines.get(next - 1).trim().isEmpty()) {
				next++;
			}
			stopAt(next, "Stpd");
			break;
		case "Cont":
			checkRunning();
			Integer breakpoint = breakpoints.getOrDefault(runPath, new TreeSet<>()).higher(line);
			stopAt(breakpoint != null ? breakpoint : runLines.size() + 1, "Brak");
			break;
		case "Stop":
			checkRunning();
			send(message("Stpd", m).append(line).append(runPath));
			break;
		case "GStk":
			// This stub reports at most one frame, always main with id 1, and no program is
			// running behind it.
			Message stak = message("Stak", m).append(line == 0 ? 0 : 1);
			if (line != 0) {
				stak.append(runPath).append(line).append("main").append(1);
			}
			send(stak);
			break;
		case "GLcl":
			// This stub answers every frame with no locals.
			send(message("Locl", m).append(m.getInt()).append(0));
			break;
		case "Eval":
			String expression = m.getString();
			m.getString();
			m.getString();
			int frameId = m.getInt();
			int frameIndex = m.getInt();
			// This stub returns "?" for the type and value of every expression, because there is
			// no running program to evaluate it in.
			send(message("Valu", m).append(expression).append("?").append("?").append(frameId)
				.append(frameIndex).append(m.getInt()));
			break;
		case "Xpnd":
			send(message("XpEx", m).append(m.getString()).append(0));
			break;
		case "BrkC":
		case "BrkT":
			System.out.println(m.type + " " + m.getInt());
			break;
		case "Eror":
			System.out.println("KDB reports: " + m.getString());
			break;
		case "Quit":
			send(message("Quak", m));
			return true;
		default:
			System.out.println("Ignored " + m.type);
		}
		return false;
	}

	void checkRunning() throws IOException {
		if (line == 0) {
			throw new IOException("The program is not running");
		}
	}

	/** Stops at the given line, or ends the run with Term 0 when it lies past the last line. */
	void stopAt(int next, String type) throws IOException {
		if (next > runLines.size()) {
			line = 0;
			send(message("Term", null).append(0));
		} else {
			line = next;
			send(message(type, null).append(line).append(runPath));
		}
	}
}
