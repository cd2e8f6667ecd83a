/**
 * An Expression represents an expression being watched in the
 * Expressions window.  It's mostly a data structure, but it has some
 * things like the value String that need to be settable from the outside.
 */
public class Expression {

    String name;
    String type;
    String value;
    int stackFrameMemoryOffset;
    int stackFrameIndex;
    boolean changed;
    boolean isLocalVariable;
    /**
     * A bit set of IS_EXPANDABLE, IS_CONTEXT_LOCKED and IS_PERMANENTLY_LOCKED, e.g. 3 means
     * expandable and context-locked.
     */
    int flags;

    // bits of the flags field
    public static final int IS_EXPANDABLE = 1;
    public static final int IS_CONTEXT_LOCKED = 2;
    public static final int IS_PERMANENTLY_LOCKED = 4;

    public Expression(String name, String type, String value, int stackFrameMemoryOffset, int stackFrameIndex, int flags) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.stackFrameMemoryOffset = stackFrameMemoryOffset;
        this.stackFrameIndex = stackFrameIndex;
        this.flags = flags;
        this.changed = false;
        this.isLocalVariable = false;
    }

    public String toString() {
        // String.valueOf prints a null name as "null" instead of throwing.
        StringBuffer returnString = new StringBuffer(String.valueOf(name));
        returnString.append(" (").append(type).append(") = ").append(value);
        returnString.append("(").append(stackFrameMemoryOffset).append(";").append(stackFrameIndex).append(";").append(flags).append(")");
        return returnString.toString();
    }

    /**
     * Hashes on name only, which stays consistent with equals because equals requires equal names.
     */
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Equal when name, stack frame offset and local-variable flag match, ignoring type, value,
     * index and flags. The argument must be an Expression.
     */
    public boolean equals(Object anotherObject) {
        Expression anotherExpression = (Expression)anotherObject;
        if (name.equals(anotherExpression.name) && stackFrameMemoryOffset == anotherExpression.stackFrameMemoryOffset && isLocalVariable == anotherExpression.isLocalVariable) {
            return true;
        } else {
            return false;
        }
    }
}
