/**
 * Orders two items for HeapSort: negative, zero or positive as o1 is below, equal to or above o2.
 */
public interface Compare {

    public int compare(Object o1, Object o2);
}
