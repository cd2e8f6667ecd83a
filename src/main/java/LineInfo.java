/**
 * Source code information for a single line.
 */
class LineInfo {
	String lineText;
	/**
	 * The breakpoint and execution point flags are independent, so one line can have both.
	 */
	boolean hasBreakpoint;
	boolean hasExecutionPoint;
}
