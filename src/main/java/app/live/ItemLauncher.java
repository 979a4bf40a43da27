/*
 * Wraps an item as a LiveTask whose execute starts watching it, so the start can run later as a
 * callback.
 */
package app.live;

public class ItemLauncher implements LiveTask {
    public final LiveDoItem item;

    public ItemLauncher(LiveDoItem item2) {
        this.item = item2;
    }

    @Override
    public void execute() {
        this.item.watchNow();
    }
}
