import java.io.File;

public class StackFrame {
	
	File sourceFile;
	int sourceFileLineNum;
	String procedureName;
	int memoryOffset;

	StackFrame(File i_sourceFile, int i_sourceFileLineNum, String i_procedureName, int i_memoryOffset) {
		sourceFile = i_sourceFile;
		sourceFileLineNum = i_sourceFileLineNum;
		procedureName = i_procedureName;
		memoryOffset = i_memoryOffset;
	}

	/** Return the source file and procedure name of this stack frame. */
	public String toString() {
		return sourceFile.toString() + "; " + procedureName;
	}

}
