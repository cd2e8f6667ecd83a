public class IntCompare implements Compare {

    public int compare(Object o1, Object o2) {
        // Result is negative, zero or positive as o1 is below, equal to or above o2. This holds
        // while the difference of the two values fits in an int.
        return ((Integer)o1).intValue() - ((Integer)o2).intValue();
    }
}
