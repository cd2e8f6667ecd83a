public class IntCompare implements Compare {

    public int compare(Object o1, Object o2) {
        // Result is negative, zero or positive as o1 is below, equal to or above o2.
        return Integer.compare(((Integer)o1).intValue(), ((Integer)o2).intValue());
    }
}
