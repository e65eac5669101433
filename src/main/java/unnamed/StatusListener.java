package unnamed;

/**
 * Console output of the init screen. A line printed with replace set takes the place of the last
 * line.
 */
public interface StatusListener
{
    void printInfo(String line);

    void printLine(String line, boolean replace);

    void printError(String line);
}
