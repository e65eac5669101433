package unnamed;

/**
 * A server command built by CommandFactory; ServerCommandThread runs it.
 */
public interface Command {
    void execute();
}
