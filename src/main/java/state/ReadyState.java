/*
 * Two-state flag for whether something is ready or not yet ready.
 */
package state;

public enum ReadyState {
    NOT_READY,
    READY
}
