package unnamed;

/**
 * Results of the start checks (storage, server) for the init screen.
 */
public interface InitListener
{
    void onStorageCheckResult(boolean startCheckTasks);

    void onServerAccessible(String address);

    void onServerInaccessible();
}
