/*
 * Acts on one message received from the Lawyer, running on a thread of its own. It decodes the
 * four-character type and reads the payload fields in the exact order that type carries them. It
 * then updates the shared configuration, windows and menus reached through KDB. Some types send
 * follow-up requests that name the received message so their answers can be matched: Stpd and Brak
 * send GStk, and each Stak frame sends GLcl. Expansion results are routed to the waiting node
 * through requestedExpansionNodes. Handlers for different messages can run at once, so the source
 * file list and the frames list are locked while they change.
 */
import java.io.File;
import java.util.Hashtable;

class LawyerMessageHandler extends Thread {
	/**
	 * The message is read from its first payload byte, and each field is consumed once.
	 */
	LawyerMessage msg;
	/**
	 * Maps a request's sequence number, as an Integer, to the ExpressionTreeNode waiting for its
	 * expansion; XpEx looks the node up by the reply's irtSequenceNumber.
	 */
	static Hashtable requestedExpansionNodes = new Hashtable();

	LawyerMessageHandler(LawyerMessage msg) {
		this.msg = msg;
	}

	public void run() {
		String typeString = Util.intToString4(msg.type);

		KDB.logln("Got message: " + typeString  + " with " + msg.data.length + " bytes of data");
		// Puts the read cursor back at the first payload byte before any field is taken.
		msg.resetForGet();

		if (typeString.equals("Prog")) {
			// Program Path
			KDB.config.programPathname = msg.getString();
			KDB.logln("Got Prog with pathname: " + KDB.config.programPathname);

		} else if (typeString.equals("Args")) {
			// Program Arguments
			KDB.config.programArgs = msg.getString();
			KDB.logln("Got Args with args: " + KDB.config.programArgs);

		} else if (typeString.equals("Begn")) {
			// Beginning of Program
			int line = msg.getInt();
			// The line number is read first and the path second; Here, Stpd, Brak, BSet and BClr
			// use the same order.
			String path = msg.getString();
			KDB.logln("Got Begn with file:line= " + path + ":" + line);
			KDB.config.setExecutionLocation(new File(path), line);
			KDB.config.setDisplayedSourceFile(new File(path));
			KDB.sourceCodeWindow.scrollToExecutionLocation();
			// At the start of the program, run, continue, step and step-in are enabled, while
			// step-out and stop stay disabled, in both the button bar and the menu.
			KDB.mainWindow.buttonBar.runButton.setEnabled(true);
			KDB.mainWindow.buttonBar.continueButton.setEnabled(true);
			KDB.mainWindow.buttonBar.stepButton.setEnabled(true);
			KDB.mainWindow.buttonBar.stepInButton.setEnabled(true);
			KDB.mainWindow.buttonBar.stepOutButton.setEnabled(false);
			KDB.mainWindow.buttonBar.stopButton.setEnabled(false);
			KDB.mainWindow.runMenuItem.setEnabled(true);
			KDB.mainWindow.continueMenuItem.setEnabled(true);
			KDB.mainWindow.stepMenuItem.setEnabled(true);
			KDB.mainWindow.stepInMenuItem.setEnabled(true);
			KDB.mainWindow.stepOutMenuItem.setEnabled(false);
			KDB.mainWindow.stopMenuItem.setEnabled(false);

		} else if (typeString.equals("Here")) {
			// Execution location; stops without requesting a new stack
			int line = msg.getInt();
			String path = msg.getString();
			KDB.logln("Got Here with file:line= " + path + ":" + line);
			KDB.config.setExecutionLocation(new File(path), line);
			KDB.config.setDisplayedSourceFile(new File(path));
			KDB.sourceCodeWindow.scrollToExecutionLocation();
			KDB.config.executionStopped();

		} else if (typeString.equals("Stpd")) {
			// Stopped
			int line = msg.getInt();
			String path = msg.getString();
			KDB.logln("Got Stpd with file:line= " + path + ":" + line);
			KDB.config.setExecutionLocation(new File(path), line);
			KDB.config.setDisplayedSourceFile(new File(path));
			KDB.sourceCodeWindow.scrollToExecutionLocation();

			KDB.config.executionStopped();
			KDB.mainWindow.setStatus("Stopped at " + path + ":" + line);

			// Asks for the stack in reply to this message, which Here does not do.
			new LawyerMessage("GStk", msg).send();

		} else if (typeString.equals("Brak")) {
			// Breakpoint
			int line = msg.getInt();
			String path = msg.getString();
			KDB.logln("Got Brak with file:line= " + path + ":" + line);
			KDB.config.setExecutionLocation(new File(path), line);
			KDB.config.setDisplayedSourceFile(new File(path));
			KDB.sourceCodeWindow.scrollToExecutionLocation();

			KDB.config.executionStopped();
			KDB.mainWindow.setStatus("Breakpoint encountered at " + path + ":" + line);

			new LawyerMessage("GStk", msg).send();

		} else if (typeString.equals("Term")) {
			// Terminated
			int returnValue = msg.getInt();
			KDB.logln("Got Term with return value: " + returnValue);

			KDB.mainWindow.setStatus("Program terminated (return code " + returnValue + ").");
			// Clears the execution location and empties the stack view, then leaves only run
			// enabled in the button bar and the menu.
			KDB.config.setExecutionLocation(null, -1);
			KDB.stackWindow.setNumFrames(0);


			KDB.mainWindow.buttonBar.runButton.setEnabled(true);
			KDB.mainWindow.buttonBar.continueButton.setEnabled(false);
			KDB.mainWindow.buttonBar.stepButton.setEnabled(false);
			KDB.mainWindow.buttonBar.stepInButton.setEnabled(false);
			KDB.mainWindow.buttonBar.stepOutButton.setEnabled(false);
			KDB.mainWindow.buttonBar.stopButton.setEnabled(false);
			KDB.mainWindow.runMenuItem.setEnabled(true);
			KDB.mainWindow.continueMenuItem.setEnabled(false);
			KDB.mainWindow.stepMenuItem.setEnabled(false);
			KDB.mainWindow.stepInMenuItem.setEnabled(false);
			KDB.mainWindow.stepOutMenuItem.setEnabled(false);
			KDB.mainWindow.stopMenuItem.setEnabled(false);

		} else if (typeString.equals("Quit")) {
			// Quit
			KDB.logln("Got Quit message");

		} else if (typeString.equals("Quak")) {
			// Save configuration and exit
			KDB.logln("Got Quak message");
			// The configuration is saved before the program exits with status 0; Quit, by
			// contrast, only logs.
			KDB.saveConfig();
			KDB.logln("Exiting");
			System.exit(0);

		} else if (typeString.equals("Eror")) {
			// Error
			KDB.error(msg.getString(), "", null);

		} else if (typeString.equals("Stat")) {
			// Status update
			String statusText = msg.getString();
			KDB.mainWindow.setStatus(statusText);

		} else if (typeString.equals("Fils")) {
			// Files
			int i;
			int total = msg.getInt();
			KDB.logln("Got Fils message; " + total + " source files");
			// Fils replaces the whole list, while AFil below only appends to it. Each holds the
			// list while it changes it, so the two don't mix.
			synchronized (KDB.config.allSourceFiles) {
				// Emptied first, so once the loop ends the list holds the names from this message
				// in their order.
				KDB.config.allSourceFiles.removeAllElements ();
				for (i = 0; i < total; i++) {
					// Each of the total entries is one null-terminated path. A file that doesn't
					// exist locally is still added, and only flagged in the log.
					String name = msg.getString ();
					File file = new File (name);
					KDB.config.allSourceFiles.addElement (file);
					KDB.logln("  " + file + (file.exists() ? "" : " (does not exist on GUI side)"));
				}
			}
			// The window is rebuilt after the lock on the list has been released.
			KDB.sourceFilesWindow.rebuildSourceFilesList();
			KDB.sourceFilesWindow.scrollPane.revalidate();
			KDB.sourceFilesWindow.scrollPane.repaint();

		} else if (typeString.equals("AFil")) {
			// Add Files
			int i;
			int total = msg.getInt();
			KDB.logln("Got Fils message; " + total + " source files");
			synchronized (KDB.config.allSourceFiles) {
				// Appends without clearing, so a name that is already present is added a second
				// time.
				for (i = 0; i < total; i++) {
					String name = msg.getString ();
					File file = new File (name);
					KDB.config.allSourceFiles.addElement (file);
					KDB.logln("  " + file + (file.exists() ? "" : " (does not exist on GUI side)"));
				}
			}
			KDB.sourceFilesWindow.rebuildSourceFilesList();
			KDB.sourceFilesWindow.scrollPane.revalidate();
			KDB.sourceFilesWindow.scrollPane.repaint();

		} else if (typeString.equals("Sorc")) {
			// Source file contents
			String pathname = msg.getString ();
			String contents = msg.getString ();
			KDB.sourceCodeWindow.displaySourceFile(new File(pathname), contents);
			KDB.logln("Got Sorc message; got contents of " + pathname + " (" + contents.length() + " characters)");

		} else if (typeString.equals("BSet")) {
			// Breakpoint set
			int line = msg.getInt();
			String pathname = msg.getString ();
			KDB.logln("Got BSet message; path:line = " + pathname + ":" + line);
			KDB.config.setBreakpoint(new File(pathname), line);
			KDB.mainWindow.setStatus("Set breakpoint at " + pathname + ":" + line);

		} else if (typeString.equals("BClr")) {
			// Breakpoint cleared
			int line = msg.getInt();
			String pathname = msg.getString ();
			KDB.logln("Got BClr message; path:line = " + pathname + ":" + line);
			KDB.config.clearBreakpoint(new File(pathname), line);
			KDB.mainWindow.setStatus("Cleared breakpoint at " + pathname + ":" + line);

		} else if (typeString.equals("Stak")) {
			// Stack frames
			KDB.logln("Got Stak message:");
			int i;
			// Each frame entry that follows has four fields in this order: path, line, function
			// name, memory offset.
			int total = msg.getInt ();
			// The frame count is set before any frame is filled in. Frame 0 becomes the current
			// context, and the expressions are re-evaluated in it.
			KDB.stackWindow.setNumFrames(total);
			for (i = 0; i < total; i++) {
				String pathname = msg.getString ();
				int lineNumber = msg.getInt ();
				String functionName = msg.getString ();
				int memoryOffset = msg.getInt ();
				KDB.logln(
					"  Stack frame: " + pathname + ":" + lineNumber +
					" (" + functionName + ", " + memoryOffset + ")"
				);
				StackFrame frame = new StackFrame(
					new File(pathname),
					lineNumber, functionName, memoryOffset
				);
				if (i == 0) {
					KDB.config.setCurrentContext(frame);
					KDB.expressionsWindow.updateAllExpressions();
				}
				KDB.stackWindow.setFrame (i, frame);
				KDB.logln(
					"Adding stack frame for " + functionName +
					 " (frame number " + i + ")"
				);
				// Asks for the locals of frame i, in reply to this Stak; each answer comes back as
				// a Locl that names its frame number, which is how it finds its frame.
				new LawyerMessage("GLcl", i, msg).send();
			}

		} else if (typeString.equals("Locl")) {
			// Local variables for a given frame
			synchronized (KDB.stackWindow.stackPanel.frames) {
				KDB.logln("Got Locl message:");
				int i;
				int frameNumber = msg.getInt ();
				int numLocals = msg.getInt ();
				KDB.stackWindow.setNumLocalVariables(frameNumber, numLocals);
				for (i = 0; i < numLocals; i++) {
					String name = msg.getString ();
					String type = msg.getString ();
					String value = msg.getString ();
					// Every entry has six fields in this order: name, type, value, stack frame
					// memory offset, stack frame index, flags.
					int stackFrameMemoryOffset = msg.getInt ();
					int stackFrameIndex = msg.getInt ();
					int flags = msg.getInt ();
					Expression e = new Expression(
						name, type, value, stackFrameMemoryOffset,
						stackFrameIndex, flags
					);
					KDB.logln("  Local variable: " + e);
					KDB.stackWindow.setLocalVariable (frameNumber, i, e);
				}
				// Runs once all numLocals entries are in place, while the frames lock is still
				// held.
				KDB.stackWindow.stackPanel.expandIfNecessary(frameNumber);
			}

		} else if (typeString.equals("XpEx")) {
			// Expanded Expression
			KDB.logln("Got XpEx message:");
			// This field must be consumed so that the count and the entries after it are read from
			// the right offsets.
			msg.getString (); // text of the expanded expression, not used
			int i, max = msg.getInt ();
			System.out.println ("message.irtSequenceNumber: " + msg.irtSequenceNumber);
			// The node is found by the sequence number this message answers, and the
			// subexpressions are inserted under it at positions 0 to max-1.
			ExpressionTreeNode expandedNode = (ExpressionTreeNode) requestedExpansionNodes.get(new Integer(msg.irtSequenceNumber));
			for (i = 0; i < max; i++) {
				String name = msg.getString ();
				String type = msg.getString ();
				String value = msg.getString ();
				int stackFrameMemoryOffset = msg.getInt ();
				int stackFrameIndex = msg.getInt ();
				int flags = msg.getInt ();
				Expression e = new Expression(
					name, type, value, stackFrameMemoryOffset,
					stackFrameIndex, flags
				);
				KDB.logln("  Subexpression: " + e);
				expandedNode.insert(new ExpressionTreeNode(e), i);
				KDB.logln("Adding " + e + " as subexpressions of " + expandedNode);
			}
			KDB.logln("Releasing expandingLock: " + expandedNode.expandingLock);
			// Wakes every thread waiting on the node's lock, and only after all children have been
			// inserted.
			synchronized (expandedNode.expandingLock) {
				expandedNode.expandingLock.notifyAll();
			}
			KDB.logln("Expanded node: " + expandedNode);

		} else if (typeString.equals("EHan")) {
			// Evaluated expression message
			String text = msg.getString ();
			String type = msg.getString ();
			String value = msg.getString ();
			int stackFrameMemoryOffset = msg.getInt ();
			int stackFrameIndex = msg.getInt ();
			int flags = msg.getInt ();
			Expression e = new Expression(
				text, type, value, stackFrameMemoryOffset,
				stackFrameIndex, flags
			);
			KDB.logln("Got EHnd message; expression = " + e);
			// IS_CONTEXT_LOCKED is set on every expression arriving in EHan. Valu updates do not
			// set it.
			e.flags = e.flags | Expression.IS_CONTEXT_LOCKED;
			KDB.expressionsWindow.addExpression(e);

		} else if (typeString.equals("Valu")) {
			// Value only update
			String text = msg.getString ();
			String type = msg.getString ();
			String value = msg.getString ();
			int stackFrameMemoryOffset = msg.getInt ();
			int stackFrameIndex = msg.getInt ();
			int flags = msg.getInt ();
			Expression e = new Expression(
				text, type, value, stackFrameMemoryOffset,
				stackFrameIndex, flags
			);
			KDB.logln("Got Valu message; expression=" + e);
			// Updates an expression that is already shown, keeping the flags exactly as they
			// arrived.
			KDB.expressionsWindow.updateExpression(e);

		} else if (typeString.equals("Vers")) {
			// Debugger version
			KDB.config.debuggerVersion = msg.getString ();

		} else {
			// Any type not matched above is reported as an error and otherwise ignored.
			KDB.error("Got unknown message \"" + typeString + "\"", "none", null);

		}
	}
}
