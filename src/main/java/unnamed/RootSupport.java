/*
 * Holds static shell flags and a timeout value, and reports root availability by delegating to
 * RootShell.isRootAvailable.
 */
package unnamed;

import com.stericson.RootShell.RootShell;

public final class RootSupport {

    public static boolean shellEnabled = true;
    public static boolean verbose = false;
    public static int timeout = 20000;
    
	private static ShellCallback shellCallback;
	
	public static boolean isRooted()
	{
		return RootShell.isRootAvailable();
	}

}
