package work.constraints;

/**
 * A callback for receiving notifications when constraints change.
 */
public interface ConstraintsCallback {
    /**
     * Notifies the callback of constraint updates for the given work items.
     *
     * @param workSpecs the affected work items
     */
    void onConstraintsChanged(Iterable workSpecs);

    /**
     * Called when all tracked constraints have been met.
     */
    void onAllConstraintsMet();
}
