import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.StepRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The in-process lawyer for Java programs (-java). LawyerMessage.send hands it every message;
 * handleMessage only queues it and run() answers the queue in order, so the GUI thread never
 * waits on the debuggee. Answers go to a LawyerMessageHandler, as LawyerListener does with a
 * message read from the socket. The program is a class of the default package compiled with
 * javac -g: its folder is the class path and the .java files in it are its source files.
 */
class JavaLawyer extends Thread {
	/** Classes whose code is never stepped into and whose loading is not watched. */
	static final String[] JDK_CLASSES = { "java.*", "javax.*", "jdk.*", "sun.*", "com.sun.*" };

	Vector queue = new Vector();
	String programPathname;
	String programArgs = "";
	/** The program's folder; every path reported is this folder joined with a file's name. */
	File folder;
	/** Key is a source file's path, data is a Vector of the Integer lines that need breakpoints. */
	Hashtable breakpoints = new Hashtable();
	boolean breakOnThrow;
	boolean breakOnCatch;

	VirtualMachine vm;
	/** The program's classes loaded so far. */
	Vector programTypes = new Vector();
	/** Stops the program at the first line of main. */
	BreakpointRequest mainRequest;
	/** The thread that stopped, or null while the program runs. */
	ThreadReference thread;

	void handleMessage(LawyerMessage msg) {
		synchronized (queue) {
			queue.addElement(msg);
			queue.notify();
		}
	}

	public void run() {
		answer(new LawyerMessage("Vers", "Java lawyer (JDI " +
			Bootstrap.virtualMachineManager().majorInterfaceVersion() + "." +
			Bootstrap.virtualMachineManager().minorInterfaceVersion() + ")", null));
		while (true) {
			LawyerMessage msg;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				msg = (LawyerMessage) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			handle(msg);
		}
	}

	synchronized void handle(LawyerMessage msg) {
		String typeString = Util.intToString4(msg.type);

		KDB.logln("Java lawyer got message: " + typeString);
		msg.resetForGet();
		try {
			if (typeString.equals("Prog")) {
				// Program path: the main class file
				programPathname = msg.getString();
				folder = new File(programPathname).getAbsoluteFile().getParentFile();

			} else if (typeString.equals("Args")) {
				// Program arguments, split on blanks at launch
				programArgs = msg.getString();

			} else if (typeString.equals("LSym")) {
				// Source files: the .java files beside the program
				checkProgram();
				String[] names = folder.list();
				Arrays.sort(names);
				Vector paths = new Vector();
				for (int i = 0; i < names.length; i++) {
					if (names[i].endsWith(".java")) {
						paths.addElement(new File(folder, names[i]).getPath());
					}
				}
				LawyerMessage fils = new LawyerMessage("Fils", paths.size(), msg);
				for (int i = 0; i < paths.size(); i++) {
					fils.append((String) paths.elementAt(i));
				}
				answer(fils);

			} else if (typeString.equals("GtSr")) {
				// Source file contents, one byte a char as the wire carries them
				String path = msg.getString();
				byte[] contents;
				try {
					FileInputStream in = new FileInputStream(path);
					contents = in.readAllBytes();
					in.close();
				} catch (IOException e) {
					throw new IOException("Can't read " + path + " (" + e + ")");
				}
				LawyerMessage sorc = new LawyerMessage("Sorc", path, msg);
				sorc.append(new String(contents, "ISO-8859-1"));
				answer(sorc);

			} else if (typeString.equals("SetB")) {
				// Set a breakpoint now if the program runs, else when its class loads
				int line = msg.getInt();
				String path = msg.getString();
				Vector lines = (Vector) breakpoints.get(path);
				if (lines == null) {
					lines = new Vector();
					breakpoints.put(path, lines);
				}
				lines.addElement(new Integer(line));
				for (int i = 0; vm != null && i < programTypes.size(); i++) {
					ReferenceType type = (ReferenceType) programTypes.elementAt(i);
					if (path.equals(pathOf(type))) {
						setBreakpoint(type, line);
					}
				}
				answer(new LawyerMessage("BSet", line, path, msg));

			} else if (typeString.equals("ClrB")) {
				// Clear a breakpoint
				int line = msg.getInt();
				String path = msg.getString();
				Vector lines = (Vector) breakpoints.get(path);
				if (lines != null) {
					lines.removeElement(new Integer(line));
				}
				if (vm != null) {
					EventRequestManager requests = vm.eventRequestManager();
					List breakpointRequests = requests.breakpointRequests();
					for (int i = 0; i < breakpointRequests.size(); i++) {
						BreakpointRequest request = (BreakpointRequest) breakpointRequests.get(i);
						if (request != mainRequest &&
								request.location().lineNumber() == line &&
								path.equals(pathOf(request.location()))) {
							requests.deleteEventRequest(request);
						}
					}
				}
				answer(new LawyerMessage("BClr", line, path, msg));

			} else if (typeString.equals("RunP")) {
				// Run from the beginning; the program stops at main's first line with Begn
				checkProgram();
				endProgram();
				launch();

			} else if (typeString.equals("Cont")) {
				// Continue
				checkStopped();
				resumeProgram();

			} else if (typeString.equals("Step")) {
				// Step over
				step(StepRequest.STEP_OVER);

			} else if (typeString.equals("StIn")) {
				// Step in
				step(StepRequest.STEP_INTO);

			} else if (typeString.equals("StOt")) {
				// Step out
				step(StepRequest.STEP_OUT);

			} else if (typeString.equals("Stop")) {
				// Stop where the program is
				if (vm == null) {
					throw new IllegalStateException("The program is not running");
				}
				if (thread == null) {
					vm.suspend();
					thread = mainThread();
				}
				Vector frames = programFrames();
				if (frames.isEmpty()) {
					throw new IllegalStateException("The program stopped outside its own code");
				}
				Location location = ((StackFrame) frames.elementAt(0)).location();
				answer(new LawyerMessage("Stpd", location.lineNumber(), pathOf(location), msg));

			} else if (typeString.equals("GStk")) {
				// Stack frames in the program's code, top first
				Vector frames = programFrames();
				LawyerMessage stak = new LawyerMessage("Stak", frames.size(), msg);
				for (int i = 0; i < frames.size(); i++) {
					StackFrame frame = (StackFrame) frames.elementAt(i);
					stak.append(pathOf(frame.location()));
					stak.append(frame.location().lineNumber());
					stak.append(frame.location().method().name());
					stak.append(frameId(frame));
				}
				answer(stak);

			} else if (typeString.equals("GLcl")) {
				// Local variables of one frame of the last Stak
				int frameIndex = msg.getInt();
				Vector frames = programFrames();
				List variables = new Vector();
				StackFrame frame = null;
				int frameId = 0;
				if (frameIndex < frames.size()) {
					frame = (StackFrame) frames.elementAt(frameIndex);
					frameId = frameId(frame);
					try {
						variables = frame.visibleVariables();
					} catch (AbsentInformationException e) {
						// compiled without -g
					}
				}
				LawyerMessage locl = new LawyerMessage("Locl", frameIndex, msg);
				locl.append(variables.size());
				for (int i = 0; i < variables.size(); i++) {
					LocalVariable variable = (LocalVariable) variables.get(i);
					appendExpression(locl, variable.name(), frame.getValue(variable),
						frameId, frameIndex, 0);
				}
				answer(locl);

			} else if (typeString.equals("Eval") || typeString.equals("Xpnd")) {
				// An expression in the frame with the given id: Eval answers its value, Xpnd the
				// children of the object or array; the GUI waits for the XpEx, so one always goes
				String text = msg.getString();
				msg.getString(); // type
				msg.getString(); // value
				int frameId = msg.getInt();
				int frameIndex = msg.getInt();
				int flags = msg.getInt() &
					(Expression.IS_CONTEXT_LOCKED | Expression.IS_PERMANENTLY_LOCKED);
				if (typeString.equals("Eval")) {
					LawyerMessage valu = new LawyerMessage("Valu", msg);
					try {
						appendExpression(valu, text, evaluate(text, frameWithId(frameId)),
							frameId, frameIndex, flags);
					} catch (Exception e) {
						valu.append(text);
						valu.append("");
						valu.append(reason(e));
						valu.append(frameId);
						valu.append(frameIndex);
						valu.append(flags);
					}
					answer(valu);
				} else {
					Vector names = new Vector();
					List values = new Vector();
					try {
						Value value = evaluate(text, frameWithId(frameId));
						if (value instanceof ArrayReference) {
							values = ((ArrayReference) value).getValues();
							for (int i = 0; i < values.size(); i++) {
								names.addElement(text + "[" + i + "]");
							}
						} else if (value instanceof ObjectReference) {
							ObjectReference object = (ObjectReference) value;
							List fields = object.referenceType().visibleFields();
							for (int i = 0; i < fields.size(); i++) {
								Field field = (Field) fields.get(i);
								if (!field.isStatic()) {
									names.addElement(text + "." + field.name());
									values.add(object.getValue(field));
								}
							}
						}
					} catch (Exception e) {
						KDB.logln("Java lawyer can't expand " + text + ": " + reason(e));
						names.removeAllElements();
					}
					LawyerMessage xpex = new LawyerMessage("XpEx", text, msg);
					xpex.append(names.size());
					for (int i = 0; i < names.size(); i++) {
						appendExpression(xpex, (String) names.elementAt(i), (Value) values.get(i),
							frameId, frameIndex, flags);
					}
					answer(xpex);
				}

			} else if (typeString.equals("BrkT")) {
				// Stop where an exception is thrown
				breakOnThrow = msg.getInt() != 0;
				setExceptionRequest();

			} else if (typeString.equals("BrkC")) {
				// Stop where an exception is thrown that will be caught
				breakOnCatch = msg.getInt() != 0;
				setExceptionRequest();

			} else if (typeString.equals("Quit")) {
				// End the program; Quak makes the GUI save its prefs and exit
				endProgram();
				answer(new LawyerMessage("Quak", msg));

			} else if (typeString.equals("Eror")) {
				// An error the GUI reported
				KDB.logln("GUI error: " + msg.getString());

			} else {
				KDB.logln("Java lawyer ignores message " + typeString);
			}
		} catch (Exception e) {
			answer(new LawyerMessage("Eror", reason(e), msg));
		}
	}

	void answer(LawyerMessage answer) {
		new LawyerMessageHandler(answer).start();
	}

	static String reason(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	void checkProgram() {
		if (programPathname == null || !new File(programPathname).isFile()) {
			throw new IllegalStateException("Can't find the program " + programPathname);
		}
	}

	void checkStopped() {
		if (thread == null) {
			throw new IllegalStateException("The program is not stopped");
		}
	}

	/** The program's main class: its class file's name without .class. */
	String mainClassName() {
		String name = new File(programPathname).getName();
		return name.substring(0, name.lastIndexOf('.'));
	}

	String pathOf(Location location) throws AbsentInformationException {
		return new File(folder, location.sourceName()).getPath();
	}

	String pathOf(ReferenceType type) throws AbsentInformationException {
		return new File(folder, type.sourceName()).getPath();
	}

	/**
	 * Launches the program in a new JVM, suspended until its classes are watched: resuming the set
	 * of its start event starts it. Its output goes to KDB's own.
	 */
	void launch() throws Exception {
		LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
		Map arguments = connector.defaultArguments();
		((Connector.Argument) arguments.get("options")).setValue("-cp \"" + folder + "\"");
		((Connector.Argument) arguments.get("main")).setValue(mainClassName() + " " + programArgs);
		vm = connector.launch(arguments);
		programTypes = new Vector();
		mainRequest = null;
		ClassPrepareRequest prepareRequest = vm.eventRequestManager().createClassPrepareRequest();
		for (int i = 0; i < JDK_CLASSES.length; i++) {
			prepareRequest.addClassExclusionFilter(JDK_CLASSES[i]);
		}
		prepareRequest.enable();
		setExceptionRequest();
		final VirtualMachine launchedVM = vm;
		final Thread out = copy(vm.process().getInputStream(), System.out);
		final Thread err = copy(vm.process().getErrorStream(), System.err);
		new Thread() {
			public void run() {
				try {
					while (true) {
						EventSet events = launchedVM.eventQueue().remove();
						handleEvents(launchedVM, events);
					}
				} catch (InterruptedException e) {
				} catch (VMDisconnectedException e) {
				}
				try {
					launchedVM.process().waitFor();
					out.join();
					err.join();
				} catch (InterruptedException e) {
				}
				programEnded(launchedVM);
			}
		}.start();
	}

	static Thread copy(final InputStream in, final OutputStream out) {
		Thread copier = new Thread() {
			public void run() {
				try {
					in.transferTo(out);
				} catch (IOException e) {
				}
			}
		};
		copier.start();
		return copier;
	}

	synchronized void handleEvents(VirtualMachine eventVM, EventSet events) {
		// Events of a program that has been ended are not answered.
		if (eventVM != vm) {
			return;
		}
		String stop = null;
		LocatableEvent stopEvent = null;
		for (EventIterator i = events.eventIterator(); i.hasNext();) {
			Event event = i.nextEvent();
			if (event instanceof ClassPrepareEvent) {
				ReferenceType type = ((ClassPrepareEvent) event).referenceType();
				programTypes.addElement(type);
				if (type.name().equals(mainClassName())) {
					List mains = type.methodsByName("main", "([Ljava/lang/String;)V");
					if (!mains.isEmpty()) {
						mainRequest = vm.eventRequestManager().createBreakpointRequest(
							((Method) mains.get(0)).location());
						mainRequest.enable();
					}
				}
				try {
					Vector lines = (Vector) breakpoints.get(pathOf(type));
					for (int j = 0; lines != null && j < lines.size(); j++) {
						setBreakpoint(type, ((Integer) lines.elementAt(j)).intValue());
					}
				} catch (AbsentInformationException e) {
					// no source file name
				}
			} else if (event instanceof BreakpointEvent && event.request() == mainRequest) {
				stop = "Begn";
				stopEvent = (LocatableEvent) event;
			} else if (event instanceof BreakpointEvent && !"Begn".equals(stop)) {
				stop = "Brak";
				stopEvent = (LocatableEvent) event;
			} else if ((event instanceof StepEvent || event instanceof ExceptionEvent) &&
					stop == null) {
				stop = "Stpd";
				stopEvent = (LocatableEvent) event;
			} else if (event instanceof VMDisconnectEvent) {
				return;
			}
		}
		if (stop == null) {
			events.resume();
			return;
		}
		EventRequestManager requests = vm.eventRequestManager();
		requests.deleteEventRequests(requests.stepRequests());
		if (stop.equals("Begn")) {
			requests.deleteEventRequest(mainRequest);
			mainRequest = null;
		}
		thread = stopEvent.thread();
		try {
			answer(new LawyerMessage(stop, stopEvent.location().lineNumber(),
				pathOf(stopEvent.location()), null));
		} catch (AbsentInformationException e) {
			answer(new LawyerMessage("Eror", "No source for " + stopEvent.location(), null));
		}
	}

	synchronized void programEnded(VirtualMachine endedVM) {
		if (endedVM != vm) {
			return;
		}
		vm = null;
		thread = null;
		answer(new LawyerMessage("Term", endedVM.process().exitValue(), null));
	}

	/** Ends a running program without a Term. */
	void endProgram() {
		if (vm != null) {
			VirtualMachine endedVM = vm;
			vm = null;
			thread = null;
			try {
				endedVM.exit(1);
			} catch (VMDisconnectedException e) {
			}
		}
	}

	void resumeProgram() {
		thread = null;
		vm.resume();
	}

	void step(int depth) throws IncompatibleThreadStateException {
		checkStopped();
		// A Stop can leave the thread in a JDK method, where a step over never ends: step out of it.
		if (!programTypes.contains(thread.frame(0).location().declaringType())) {
			depth = StepRequest.STEP_OUT;
		}
		StepRequest request = vm.eventRequestManager().createStepRequest(
			thread, StepRequest.STEP_LINE, depth);
		for (int i = 0; i < JDK_CLASSES.length; i++) {
			request.addClassExclusionFilter(JDK_CLASSES[i]);
		}
		request.addCountFilter(1);
		request.enable();
		resumeProgram();
	}

	void setBreakpoint(ReferenceType type, int line) {
		try {
			List locations = type.locationsOfLine(line);
			for (int i = 0; i < locations.size(); i++) {
				vm.eventRequestManager().createBreakpointRequest(
					(Location) locations.get(i)).enable();
			}
		} catch (AbsentInformationException e) {
			// compiled without line numbers
		}
	}

	/** One request serves both settings: caught exceptions for either, uncaught ones for BrkT. */
	void setExceptionRequest() {
		if (vm == null) {
			return;
		}
		EventRequestManager requests = vm.eventRequestManager();
		requests.deleteEventRequests(requests.exceptionRequests());
		if (breakOnThrow || breakOnCatch) {
			ExceptionRequest request = requests.createExceptionRequest(null, true, breakOnThrow);
			for (int i = 0; i < JDK_CLASSES.length; i++) {
				request.addClassExclusionFilter(JDK_CLASSES[i]);
			}
			request.enable();
		}
	}

	ThreadReference mainThread() {
		List threads = vm.allThreads();
		for (int i = 0; i < threads.size(); i++) {
			ThreadReference candidate = (ThreadReference) threads.get(i);
			if (candidate.name().equals("main")) {
				return candidate;
			}
		}
		return (ThreadReference) threads.get(0);
	}

	/** The stopped thread's frames in the program's classes, top first; none while it runs. */
	Vector programFrames() throws IncompatibleThreadStateException {
		Vector frames = new Vector();
		if (thread != null) {
			List all = thread.frames();
			for (int i = 0; i < all.size(); i++) {
				StackFrame frame = (StackFrame) all.get(i);
				if (programTypes.contains(frame.location().declaringType())) {
					frames.addElement(frame);
				}
			}
		}
		return frames;
	}

	/** A frame's id is its depth from the bottom of the stack, so it lasts as long as the frame. */
	int frameId(StackFrame frame) throws IncompatibleThreadStateException {
		return thread.frameCount() - 1 - thread.frames().indexOf(frame);
	}

	StackFrame frameWithId(int frameId) throws IncompatibleThreadStateException {
		checkStopped();
		int index = thread.frameCount() - 1 - frameId;
		if (index < 0 || index >= thread.frameCount()) {
			throw new IllegalArgumentException("No stack frame " + frameId);
		}
		return thread.frame(index);
	}

	/**
	 * Evaluates a local variable, this or a field of this, followed by any .field and [index].
	 */
	Value evaluate(String text, StackFrame frame) throws AbsentInformationException {
		text = text.trim();
		int end = nameEnd(text, 0);
		String name = text.substring(0, end);
		Value value;
		LocalVariable variable = frame.visibleVariableByName(name);
		ReferenceType type = frame.location().declaringType();
		Field field = type.fieldByName(name);
		if (name.equals("this") && frame.thisObject() != null) {
			value = frame.thisObject();
		} else if (variable != null) {
			value = frame.getValue(variable);
		} else if (field != null && field.isStatic()) {
			value = type.getValue(field);
		} else if (field != null && frame.thisObject() != null) {
			value = frame.thisObject().getValue(field);
		} else {
			throw new IllegalArgumentException("Unknown name " + name);
		}
		while (end < text.length()) {
			if (text.charAt(end) == '.' && value instanceof ObjectReference) {
				int start = end + 1;
				end = nameEnd(text, start);
				ObjectReference object = (ObjectReference) value;
				field = object.referenceType().fieldByName(text.substring(start, end));
				if (field == null) {
					throw new IllegalArgumentException("No field " + text.substring(start, end) +
						" in " + text.substring(0, start - 1));
				}
				value = object.getValue(field);
			} else if (text.charAt(end) == '[' && value instanceof ArrayReference &&
					text.indexOf(']', end) != -1) {
				int close = text.indexOf(']', end);
				value = ((ArrayReference) value).getValue(
					Integer.parseInt(text.substring(end + 1, close).trim()));
				end = close + 1;
			} else {
				throw new IllegalArgumentException("Can't evaluate " + text.substring(end) +
					" after " + text.substring(0, end));
			}
		}
		return value;
	}

	static int nameEnd(String text, int start) {
		int end = start;
		while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
			end++;
		}
		return end;
	}

	/**
	 * An expression entry: name, type, value, frame id, frame index and flags, with bit 1 set when
	 * the value is a non-null object or array.
	 */
	void appendExpression(LawyerMessage m, String name, Value value, int frameId, int frameIndex,
			int flags) {
		m.append(name);
		m.append(value == null ? "null" : value.type().name());
		m.append(String.valueOf(value));
		m.append(frameId);
		m.append(frameIndex);
		m.append(value instanceof ObjectReference ? flags | Expression.IS_EXPANDABLE : flags);
	}
}
