/*
 * Stand-in for the Windows registry, for RegUtils off Windows. RegUtils calls private methods of the
 * preferences roots' class; the roots of this factory (HKEY_CURRENT_USER for userRoot,
 * HKEY_LOCAL_MACHINE for systemRoot) declare those methods with the same types. Each key is a
 * folder and each value a file holding its text, under the folder named by the system property
 * "registry.dir": -Djava.util.prefs.PreferencesFactory=host.WindowsRegistry -Dregistry.dir=DIR.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public class WindowsRegistry implements PreferencesFactory {
	private static final Preferences USER = new Root(0x80000001);
	private static final Preferences SYSTEM = new Root(0x80000002);

	public Preferences userRoot() { return USER; }
	public Preferences systemRoot() { return SYSTEM; }

	static class Root extends AbstractPreferences {
		private static final int ERROR_SUCCESS = 0, ERROR_FILE_NOT_FOUND = 2, ERROR_ACCESS_DENIED = 5;
		private static final Charset GBK = Charset.forName("GBK");
		/** Opened keys by handle; root handles are not in it. */
		private static final Map<Integer, File> opened = new HashMap<Integer, File>();
		private static int lastHandle = 0;
		private final int rootHandle;

		Root(int rootHandle) {
			super(null, "");
			this.rootHandle = rootHandle;
		}

		private static File key(int handle) {
			if (handle == 0x80000001 || handle == 0x80000002) {
				return new File(System.getProperty("registry.dir", "registry"),
						handle == 0x80000001 ? "HKEY_CURRENT_USER" : "HKEY_LOCAL_MACHINE");
			}
			return opened.get(handle);
		}

		private static File key(int handle, byte[] path) {
			return new File(key(handle), name(path).replace('\\', File.separatorChar));
		}

		/** GBK bytes ending in 0, as RegUtils.toByteArray gives them. */
		private static String name(byte[] bytes) {
			return new String(bytes, 0, bytes.length - 1, GBK);
		}

		private static byte[] terminated(byte[] bytes) {
			return Arrays.copyOf(bytes, bytes.length + 1);
		}

		private static File[] children(File key, final boolean folders) {
			File[] children = key.listFiles(f -> f.isDirectory() == folders);
			Arrays.sort(children);
			return children;
		}

		private static byte[] childName(File key, boolean folders, int index) {
			File[] children = children(key, folders);
			return index < children.length ? terminated(children[index].getName().getBytes(GBK)) : null;
		}

		private static int maxNameLength(File[] children) {
			int max = 0;
			for (File child : children) {
				max = Math.max(max, child.getName().getBytes(GBK).length);
			}
			return max;
		}

		private static synchronized int open(File key) {
			if (!key.isDirectory()) {
				return 0;
			}
			opened.put(++lastHandle, key);
			return lastHandle;
		}

		/**
		 * Both security masks are ignored in this stub, so any existing key folder opens, unlike
		 * Windows, where opening a key fails with access denied when the requested rights are not
		 * granted.
		 */
		private int openKey(byte[] path, int securityMask, int altSecurityMask) {
			return open(key(rootHandle, path));
		}

		private static synchronized void closeKey(int handle) {
			opened.remove(handle);
		}

		/**
		 * securityMask is also ignored here: any existing folder opens with ERROR_SUCCESS, while
		 * Windows checks the requested rights.
		 */
		private static int[] WindowsRegOpenKey(int handle, byte[] path, int securityMask) {
			int key = open(key(handle, path));
			return new int[] {key, key == 0 ? ERROR_FILE_NOT_FOUND : ERROR_SUCCESS};
		}

		private static int WindowsRegDeleteKey(int handle, byte[] path) {
			File key = key(handle, path);
			if (!key.isDirectory()) {
				return ERROR_FILE_NOT_FOUND;
			}
			if (children(key, true).length > 0) {
				return ERROR_ACCESS_DENIED;
			}
			for (File value : children(key, false)) {
				value.delete();
			}
			return key.delete() ? ERROR_SUCCESS : ERROR_ACCESS_DENIED;
		}

		private static byte[] WindowsRegEnumKeyEx1(int handle, int index, int maxKeyLength) {
			return childName(key(handle), true, index);
		}

		private static byte[] WindowsRegEnumValue1(int handle, int index, int maxValueNameLength) {
			return childName(key(handle), false, index);
		}

		/** Number of subkeys, error code, number of values, longest subkey name, longest value name. */
		private static int[] WindowsRegQueryInfoKey1(int handle) {
			File[] keys = children(key(handle), true);
			File[] values = children(key(handle), false);
			return new int[] {keys.length, ERROR_SUCCESS, values.length, maxNameLength(keys), maxNameLength(values)};
		}

		private static byte[] WindowsRegQueryValueEx(int handle, byte[] valueName) {
			try {
				return terminated(Files.readAllBytes(new File(key(handle), name(valueName)).toPath()));
			} catch (IOException e) {
				return null;
			}
		}

		private static int WindowsRegSetValueEx1(int handle, byte[] valueName, byte[] value) {
			try {
				Files.write(new File(key(handle), name(valueName)).toPath(), Arrays.copyOf(value, value.length - 1));
				return ERROR_SUCCESS;
			} catch (IOException e) {
				return ERROR_ACCESS_DENIED;
			}
		}

		// the Preferences API itself is not served: RegUtils calls the registry methods above only
		protected void putSpi(String key, String value) { throw new UnsupportedOperationException(); }
		protected String getSpi(String key) { throw new UnsupportedOperationException(); }
		protected void removeSpi(String key) { throw new UnsupportedOperationException(); }
		protected void removeNodeSpi() { throw new UnsupportedOperationException(); }
		protected String[] keysSpi() { throw new UnsupportedOperationException(); }
		protected String[] childrenNamesSpi() { throw new UnsupportedOperationException(); }
		protected AbstractPreferences childSpi(String name) { throw new UnsupportedOperationException(); }
		protected void syncSpi() { throw new UnsupportedOperationException(); }
		protected void flushSpi() { throw new UnsupportedOperationException(); }
	}
}
