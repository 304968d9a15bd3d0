package com.mitavio.installer.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.OperatingSystem;

public class LaunchPanelTest {
	private static final String URL = "http://localhost:8080/app/launch.jnlp";
	private final String osName = System.getProperty("os.name");
	/**
	 * new File(null) throws NullPointerException, so every test in this class fails at
	 * construction if LAUNCH_RECORD is not set.
	 */
	private final File record = new File(System.getenv("LAUNCH_RECORD"));

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		record.delete();
		OperatingSystem.set("Windows 10");
	}

	@After
	public void restoreOSName() {
		System.setProperty("os.name", osName);
	}

	private String launched() throws Exception {
		// An empty string means that no launch was recorded.
		return record.exists() ? new String(Files.readAllBytes(record.toPath()), "UTF-8").trim() : "";
	}

	private LaunchPanel panel(String url, boolean writable) {
		// The panel is 400x200 so that the events sent by click at (200, 20) fall inside it.
		LaunchPanel panel = new LaunchPanel(url, null, null, null, "#EFF4F7");
		panel.setUACSystem(true);
		panel.setWritable(writable);
		panel.setSize(400, 200);
		return panel;
	}

	private void click(LaunchPanel panel) {
		for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_CLICKED}) {
			// dispatchEvent delivers each event synchronously on the calling thread, in this
			// order: a move, then a click at the same point with a click count of 1.
			panel.dispatchEvent(new MouseEvent(panel, id, 0, 0, 200, 20, 1, false));
		}
	}

	@Test(timeout = 10000)
	public void aClickStartsJavawsOnceWhenWritableWithoutHoldingTheEventThread() throws Exception {
		final LaunchPanel panel = panel(URL, true);
		// The test expects the launch to wait while this hold file exists. A countDown posted
		// after the click can only run once the click's handler returns, so if the click blocked
		// on the launch, the latch would not open within 3 seconds.
		File hold = new File(record.getPath() + ".hold");
		hold.createNewFile();
		try {
			SwingUtilities.invokeLater(() -> click(panel));
			CountDownLatch free = new CountDownLatch(1);
			SwingUtilities.invokeLater(free::countDown);
			assertTrue("the event thread waits for javaws", free.await(3, TimeUnit.SECONDS));
		} finally {
			hold.delete();
		}
		// Waits until the panel has dropped its mouse listeners and a launch is recorded. The
		// 10-second timeout bounds the loop. The second click must then leave exactly one "javaws"
		// line in the record.
		while (panel.getMouseListeners().length > 0 || launched().isEmpty()) {
			Thread.sleep(10);
		}
		click(panel);
		assertEquals("javaws " + URL, launched());
	}

	@Test
	public void underUACWithoutWriteAccessTheCopiedScriptRunsInWscript() throws Exception {
		panel(URL, false).launch();
		// The expected form is "wscript <path ending in -shell.vbs> <url>"; group 1 is the copied
		// script, which is expected to be gone once launch returns.
		Matcher line = Pattern.compile("wscript (\\S+-shell\\.vbs) (.*)").matcher(launched());
		assertTrue(launched(), line.matches());
		assertEquals(URL, line.group(2));
		assertFalse(new File(line.group(1)).exists());
	}

	@Test
	public void aLaunchUrlStartingWithADashStartsNothing() throws Exception {
		// The first call takes the writable (javaws) path and the second the non-writable
		// (wscript) path; neither is expected to record anything.
		panel("-J-Dx=1", true).launch();
		panel("-J-Dx=1", false).launch();
		assertEquals("", launched());
	}

	private void runMainAsWindows10(String property) throws Exception {
		// The child runs OperatingSystem's main, which sets os.name to Windows 10 and then calls
		// LaunchPanel.main. The extra property goes in as a JVM option, and inheritIO shows the
		// child's output; the test expects exit code 0.
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-DbackgroundColor=#EFF4F7", property,
				"host.OperatingSystem", "Windows 10", LaunchPanel.class.getName()).inheritIO().start();
		assertEquals(0, main.waitFor());
	}

	@Test
	public void mainLaunchesTheInstallerAsOnWindows() throws Exception {
		// With ProgramFilesDir seeded to an existing folder, the child is expected to launch
		// javaws directly rather than through wscript.
		File registry = AuthCheckerAppletTest.seedProgramFilesDir(folder.newFolder("registry"), folder.newFolder("Program Files"));
		runMainAsWindows10("-Dregistry.dir=" + registry);
		assertEquals("javaws " + URL, launched());
	}

	@Test
	public void mainWithoutRegistryAccessLaunchesThroughWscript() throws Exception {
		// Linux's preferences root has none of the registry methods that RegUtils looks up
		runMainAsWindows10("-Djava.util.prefs.PreferencesFactory=java.util.prefs.FileSystemPreferencesFactory");
		assertTrue(launched(), launched().startsWith("wscript "));
	}
}
