package com.vallenex.android.utils.async;

/**
 * Something that can be asked to (re)start its work.
 */
public interface Pokeable {
    /**
     * Starts the work if it is not running and has no result yet, forgetting a failed result.
     *
     * @param recommendedPriority the priority the work should run with
     */
    void poke(Pipeline.Priority recommendedPriority);

    /**
     * {@link #poke(Pipeline.Priority)} with the priority the work last ran with.
     */
    void poke();
}
