package DbMAP.utils;

/**
 * Visits shapes one by one; returning false stops the enumeration.
 **/
public interface MemShapeEnumerator {

    public boolean enumMemShape(MemShape shape);
}
