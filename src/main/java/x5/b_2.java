package x5;

/**
 * A provider type without members of its own.
 */
public interface b_2 extends javax.inject.Provider
{
}
