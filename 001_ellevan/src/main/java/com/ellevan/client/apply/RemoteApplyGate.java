package com.ellevan.client.apply;

/**
 * Marks JourneyMap cache writes made while applying tiles from the network, so the cache mixin
 * does not upload them back to the server.
 */
public final class RemoteApplyGate {
    /** Per thread, so a write JourneyMap makes on another thread meanwhile is still uploaded. */
    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);

    private RemoteApplyGate() {
    }

    /**
     * Runs the action with the mark set. Nested calls keep the mark, and the previous state is
     * restored even when the action throws.
     */
    public static void runApplyingRemote(Runnable action) {
        boolean outer = APPLYING.get();
        APPLYING.set(true);
        try {
            action.run();
        } finally {
            APPLYING.set(outer);
        }
    }

    public static boolean isApplyingRemote() {
        return APPLYING.get();
    }
}
