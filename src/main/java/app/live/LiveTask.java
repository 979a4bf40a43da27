/*
 * Declares one no-argument action, execute, for callers to run.
 */
package app.live;

public interface LiveTask {
    public void execute();
}
