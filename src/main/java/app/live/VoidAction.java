package app.live;

public interface VoidAction {
    public void execute();
}
