/*
 * Stand-in for the RootShell library (not served): only the member the client calls.
 * isRootAvailable() answers whether root is available, that is whether an executable `su` is on the PATH.
 */
package com.stericson.RootShell;

import java.io.File;

public final class RootShell {

    private RootShell() {}

    /** True when an executable su is found on the PATH. */
    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path == null) return false;
        for (String dir : path.split(File.pathSeparator)) {
            File su = new File(dir, "su");
            if (su.isFile() && su.canExecute()) return true;
        }
        return false;
    }
}
