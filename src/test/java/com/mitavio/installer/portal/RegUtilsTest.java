/*
 * Tests RegUtils against a registry kept as folders: before each test, "registry.dir" is pointed
 * at a fresh temporary folder. key() makes a key folder under the HKEY_CURRENT_USER or
 * HKEY_LOCAL_MACHINE folder using slashes, while RegUtils is given the same paths with
 * backslashes.
 */
package com.mitavio.installer.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegUtilsTest {
	@Rule
	public TemporaryFolder registry = new TemporaryFolder();

	@Before
	public void pointTheStandInAtTheFolder() {
		System.setProperty("registry.dir", registry.getRoot().getPath());
	}

	private File key(String root, String path) {
		File key = new File(registry.getRoot(), root + "/" + path);
		key.mkdirs();
		return key;
	}

	@Test
	public void setValueThenQueryValue() throws Exception {
		key("HKEY_CURRENT_USER", "Software/Portal");
		RegUtils util = new RegUtils(RegUtils._HKEY_CURRENT_USER);
		// A non-ASCII value is expected to round-trip unchanged, and a value name that was never
		// set is expected to give null.
		util.setValue("Software\\Portal", "Dir", "安装目录");
		assertEquals("安装目录", util.queryValue("Software\\Portal", "Dir"));
		assertNull(util.queryValue("Software\\Portal", "Missing"));
	}

	@Test
	public void listSubKeysAndIsSubKeyExist() throws Exception {
		key("HKEY_LOCAL_MACHINE", "SOFTWARE/Portal/b");
		key("HKEY_LOCAL_MACHINE", "SOFTWARE/Portal/a");
		RegUtils util = new RegUtils(RegUtils._HKEY_LOCAL_MACHINE);
		// b is created before a, yet the list is expected in sorted order. A key with no subkeys
		// is expected to give null, not an empty list.
		assertEquals(Arrays.asList("a", "b"), util.listSubKeys("SOFTWARE\\Portal"));
		assertNull(util.listSubKeys("SOFTWARE\\Portal\\a"));
		assertTrue(util.isSubKeyExist("SOFTWARE\\Portal\\a"));
		assertFalse(util.isSubKeyExist("SOFTWARE\\Portal\\c"));
	}

	@Test
	public void delSubKeyRefusesMissingKeysAndKeysWithSubkeysWhichDelAllRemoves() throws Exception {
		key("HKEY_CURRENT_USER", "Software/Portal/a/b");
		key("HKEY_CURRENT_USER", "Software/Portal/c");
		RegUtils util = new RegUtils(RegUtils._HKEY_CURRENT_USER);
		util.setValue("Software\\Portal\\a", "Name", "value");
		// delSubKey is expected to throw RegOPException both for a key that does not exist and for
		// a key that still has subkeys.
		for (String path : new String[] {"Software\\Missing", "Software\\Portal"}) {
			try {
				util.delSubKey(path);
				fail(path);
			} catch (RegOPException expected) {
			}
		}
		// The recursive delete is expected to remove a, a/b (with a's value) and c, then Portal
		// itself, while leaving the parent Software in place.
		util.delAllSubKeyRecursively("Software\\Portal");
		assertFalse(util.isSubKeyExist("Software\\Portal"));
		assertTrue(util.isSubKeyExist("Software"));
	}

	@Test
	public void eachInstanceKeepsItsOwnRoot() throws Exception {
		key("HKEY_CURRENT_USER", "Software/UserOnly");
		RegUtils user = new RegUtils(RegUtils._HKEY_CURRENT_USER);
		RegUtils machine = new RegUtils(RegUtils._HKEY_LOCAL_MACHINE);
		assertTrue(user.isSubKeyExist("Software\\UserOnly"));
		// The key exists only under the user root, so the machine-root instance must not see it.
		assertFalse(machine.isSubKeyExist("Software\\UserOnly"));
		user.delSubKey("Software\\UserOnly");
		assertFalse(user.isSubKeyExist("Software\\UserOnly"));
	}

	@Test(expected = RegOPException.class)
	public void unknownRootThrows() throws Exception {
		// 3 is not one of the RegUtils root constants, so the constructor is expected to throw.
		new RegUtils(3);
	}

	@Test
	public void toByteArrayEndsInZero() throws Exception {
		// The ASCII bytes of "ab" are expected to be followed by a single terminating 0.
		assertArrayEquals(new byte[] {0x61, 0x62, 0x00}, new RegUtils(RegUtils._HKEY_CURRENT_USER).toByteArray("ab"));
	}
}
