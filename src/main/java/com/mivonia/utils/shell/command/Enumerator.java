/*
 * Maps each constant to the separator text it prints between shell commands.
 */
package com.mivonia.utils.shell.command;

/**
 * Separators used between shell commands.
 **/
public enum Enumerator {
    SEMICOLON,
    AND,
    END_LINE;

    @Override
    public String toString() {
        switch (this) {
            case SEMICOLON:
                return ";";
            case AND:
                return "&&";
            // END_LINE reaches this branch and prints a newline.
            default:
                return "\n";
        }
    }
}
