/*
 * Stand-in for Windows or Mac OS X: runs a class's main as on the OS named by the first argument,
 * e.g. host.OperatingSystem "Windows 10" com.mitavio.installer.portal.LaunchPanel. The Windows
 * registry is the WindowsRegistry stand-in, unless -Djava.util.prefs.PreferencesFactory names another.
 */
package host;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

public class OperatingSystem {
	public static void set(String osName) throws ClassNotFoundException {
		// AWT's fonts and the process launcher pick their libraries by os.name: start them as on this machine first
		GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		Class.forName("java.lang.ProcessImpl");
		if (System.getProperty("java.util.prefs.PreferencesFactory") == null) {
			System.setProperty("java.util.prefs.PreferencesFactory", WindowsRegistry.class.getName());
		}
		System.setProperty("os.name", osName);
	}

	public static void main(String[] args) throws Exception {
		set(args[0]);
		Class.forName(args[1]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
	}
}
