package unnamed;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.mivonia.utils.shell.command.Enumerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this class if you want to pass in constructor if multiple expressions are being
 * executed with semicolon or AND operator.
 */
public class ShellCommand {

    // ===========================
    //  ATTRIBUTES
    // ===========================

    /**
     * Linux command.
     */
    @NonNull
    private String command;

    /**
     * List of operators and commands.
     */
    private List<Pair<Enumerator, String>> operations;

    // ===========================
    //  INITIALIZATIONS
    // ===========================

    /**
     * Constructor.
     *
     * @param command command without operators.
     */
    public ShellCommand(@NonNull String command) {
        // With no operators added, toString() returns this command unchanged.
        this.command = command;
        operations = new ArrayList<>();
    }

    // ===========================
    //  PUBLIC METHODS
    // ===========================

    /**
     * Add new linux command with semicolon operator.
     *
     * @param command linux command.
     * @return ShellCommand instance
     */
    public ShellCommand thenCommand(String command) {
        // Operations are kept and rendered in the order they were added, with no grouping.
        operations.add(new Pair<>(Enumerator.SEMICOLON, command));
        return this;
    }

    /**
     * Add new linux command with AND operator.
     *
     * @param operand linux command.
     * @return ShellCommand instance
     */
    public ShellCommand andCommand(String operand) {
        operations.add(new Pair<>(Enumerator.AND, operand));
        return this;
    }

    @Override
    public String toString() {
        // The result is the command, then for each pair a space, the operator text from
        // Enumerator.toString(), a space and the next command. Nothing is quoted or escaped.
        StringBuilder builder = new StringBuilder(command);

        for (Pair<Enumerator, String> pair : operations) {
            builder.append(" ");
            builder.append(pair.first.toString());
            builder.append(" ");
            builder.append(pair.second);
        }
        return builder.toString();
    }
}
