/*
 * Adapts a Set into a ShellProcess line listener that adds each output line to it; repeated lines
 * collapse into one entry.
 */
package unnamed;

import com.mivonia.utils.shell.ShellProcess;

import java.util.Set;

public final class SetCollector implements ShellProcess.OutputLineListener {

    private final Set set;

    private SetCollector(Set set) {
        this.set = set;
    }

    public static ShellProcess.OutputLineListener collectInto(Set set) {
        return new SetCollector(set);
    }

    @Override
    public void onLine(String line) {
        set.add(line);
    }
}
