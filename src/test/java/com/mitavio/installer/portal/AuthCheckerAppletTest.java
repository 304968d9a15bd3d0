/*
 * Tests AuthCheckerApplet hosted by BrowserPlugin, whose getParameter reads system properties, so
 * each test passes applet parameters with System.setProperty and the @After method clears them.
 * initOn points "registry.dir" at a folder and sets os.name through OperatingSystem.set before
 * initApplet creates and initializes a fresh applet. panel() then pulls the LaunchPanel out of the
 * applet so the tests can check its images and background. The main test serves a PNG from a local
 * HTTP server and captures what main prints.
 */
package com.mitavio.installer.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import host.BrowserPlugin;
import host.OperatingSystem;

public class AuthCheckerAppletTest {
	/**
	 * System properties are global to the JVM, so every name a test may set is listed here and
	 * cleared after each test to keep values from leaking into the next one.
	 */
	private static final String[] PARAMETERS = {"launchUrl", "btnImg", "btnImgLighter", "btnImgGray", "backgroundColor", "minJavaVersion"};

	private final String osName = System.getProperty("os.name");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearParametersAndOSName() {
		for (String name : PARAMETERS) {
			System.clearProperty(name);
		}
		System.setProperty("os.name", osName);
	}

	/** Sets ProgramFilesDir in the registry stand-in's folder, which is returned. */
	static File seedProgramFilesDir(File registry, File programFiles) throws Exception {
		// The key path is a folder tree with slashes under the registry root, and the value is a
		// file named ProgramFilesDir holding the folder's path as UTF-8 text.
		File key = new File(registry, "HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion");
		key.mkdirs();
		Files.write(new File(key, "ProgramFilesDir").toPath(), programFiles.getPath().getBytes("UTF-8"));
		return registry;
	}

	private AuthCheckerApplet initOn(String osName, File registry) throws Exception {
		System.setProperty("registry.dir", registry.getPath());
		OperatingSystem.set(osName);
		return initApplet();
	}

	static AuthCheckerApplet initApplet() throws Exception {
		AuthCheckerApplet applet = new AuthCheckerApplet();
		applet.setStub(new BrowserPlugin());
		applet.init();
		// An empty task posted with invokeAndWait returns only after the event-thread tasks queued
		// before it have run, so any UI work queued by init() is done before panel() reads the
		// content pane.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		return applet;
	}

	static LaunchPanel panel(AuthCheckerApplet applet) {
		// Expects the LaunchPanel to be the first child of the content pane; anything else there
		// fails with ClassCastException.
		return (LaunchPanel) applet.getContentPane().getComponent(0);
	}

	@Test
	public void initPaintsTheBundledImagesUnlessAllThreeAreGivenAndTheDefaultBackgroundUnlessGiven() throws Exception {
		File image = File.createTempFile("button", ".png");
		image.deleteOnExit();
		// A plain 30x10 PNG makes a given image easy to tell from a bundled one by width alone: 30
		// versus the bundled 120.
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", image);
		String url = image.toURI().toURL().toString();

		System.setProperty("btnImg", url);
		System.setProperty("btnImgLighter", url);
		// Only two of the three image parameters are set here, and the test expects all three
		// images to be the bundled 120-pixel ones. Masking getRGB with 0xFFFFFF drops the alpha
		// byte, leaving the default 0xEFF4F7.
		LaunchPanel bundled = panel(initApplet());
		assertEquals(120, bundled.getBtnImg().getWidth());
		assertEquals(120, bundled.getBtnImgGray().getWidth());
		assertEquals(0xEFF4F7, bundled.getBackgroundColor().getRGB() & 0xFFFFFF);

		// Once all three images and a colour are given, each image is expected to be the 30-pixel
		// test image, and "#336699" is expected to give RGB 0x336699.
		System.setProperty("btnImgGray", url);
		System.setProperty("backgroundColor", "#336699");
		LaunchPanel given = panel(initApplet());
		assertEquals(30, given.getBtnImg().getWidth());
		assertEquals(30, given.getBtnImgLighter().getWidth());
		assertEquals(30, given.getBtnImgGray().getWidth());
		assertEquals(0x336699, given.getBackgroundColor().getRGB() & 0xFFFFFF);
	}

	@Test
	public void windowsTellsUACByVersionAndWriteAccessByProgramFilesDir() throws Exception {
		// The first new folder is the registry root, seeded so that ProgramFilesDir names the
		// second, an existing empty folder. XP gets an empty registry with no ProgramFilesDir and
		// is expected to report neither UAC nor write access.
		AuthCheckerApplet windows10 = initOn("Windows 10", seedProgramFilesDir(folder.newFolder(), folder.newFolder()));
		assertTrue(windows10.isUACSystemEnabled());
		assertTrue(windows10.haveWriteAuth());

		AuthCheckerApplet windowsXP = initOn("Windows XP", folder.newFolder());
		assertFalse(windowsXP.isUACSystemEnabled());
		assertFalse(windowsXP.haveWriteAuth());
	}

	@Test
	public void macOSXHasUACAndSupportsAnyJavaVersion() throws Exception {
		// Version 99.0 is above any running Java, yet Mac OS X is still expected to report the
		// version as supported.
		System.setProperty("minJavaVersion", "99.0");
		AuthCheckerApplet mac = initOn("Mac OS X", folder.newFolder());
		assertTrue(mac.isUACSystemEnabled());
		assertTrue(mac.isVersionSupported());
	}

	@Test
	public void compareVersionComparesTextThenNumber() {
		AuthCheckerApplet applet = new AuthCheckerApplet();
		assertEquals(0, applet.compareVersion("1.6.0_18", "1.6.0_18"));
		assertTrue(applet.compareVersion("1.6.0_18", "1.7.0_18") < 0);
		// Comparing "18" with "9" gives a positive result, so the part after the underscore is
		// expected to be compared as a number; as text, "1" would sort before "9".
		assertTrue(applet.compareVersion("1.6.0_18", "1.6.0_9") > 0);
		// A version with an extra "_18" part is expected to compare as exactly 1 against the same
		// version without it. "1.6.0" against "1.6.0-18" is expected to give exactly -1.
		assertEquals(1, applet.compareVersion("1.6.0_18", "1.6.0"));
		assertEquals(-1, applet.compareVersion("1.6.0", "1.6.0-18"));
	}

	@Test
	public void mainPrintsTheThemeImage() throws Exception {
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 8080 is fixed, so create throws if another process holds it. main is expected to
		// fetch /theme/images/launch.png from this server and print the image's size.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/theme/images/launch.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream body = exchange.getResponseBody()) {
				png.writeTo(body);
			}
		});
		server.start();
		// System.out is swapped for a buffer so main's output can be checked; the finally block
		// restores it and stops the server even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			AuthCheckerApplet.main(new String[0]);
		} finally {
			System.setOut(out);
			server.stop(0);
		}
		// Passing the captured text as the message shows what main printed when the check fails.
		assertTrue(printed.toString(), printed.toString().contains("width = 30 height = 10"));
	}
}
