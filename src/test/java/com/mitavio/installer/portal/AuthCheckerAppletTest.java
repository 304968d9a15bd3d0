package com.mitavio.installer.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import host.BrowserPlugin;

public class AuthCheckerAppletTest {
	private static final String[] PARAMETERS = {"launchUrl", "btnImg", "btnImgLighter", "btnImgGray", "backgroundColor", "minJavaVersion"};

	@After
	public void clearParameters() {
		for (String name : PARAMETERS) {
			System.clearProperty(name);
		}
	}

	static AuthCheckerApplet initApplet() throws Exception {
		System.setProperty("backgroundColor", "#EFF4F7");
		AuthCheckerApplet applet = new AuthCheckerApplet();
		applet.setStub(new BrowserPlugin());
		applet.init();
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		return applet;
	}

	static LaunchPanel panel(AuthCheckerApplet applet) {
		return (LaunchPanel) applet.getContentPane().getComponent(0);
	}

	@Test
	public void initPaintsTheBundledImagesUnlessAllThreeAreGiven() throws Exception {
		File image = File.createTempFile("button", ".png");
		image.deleteOnExit();
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", image);
		String url = image.toURI().toURL().toString();

		System.setProperty("btnImg", url);
		System.setProperty("btnImgLighter", url);
		LaunchPanel bundled = panel(initApplet());
		assertEquals(120, bundled.getBtnImg().getWidth());
		assertEquals(120, bundled.getBtnImgGray().getWidth());
		assertEquals(0xEFF4F7, bundled.getBackgroundColor().getRGB() & 0xFFFFFF);

		System.setProperty("btnImgGray", url);
		LaunchPanel given = panel(initApplet());
		assertEquals(30, given.getBtnImg().getWidth());
		assertEquals(30, given.getBtnImgLighter().getWidth());
		assertEquals(30, given.getBtnImgGray().getWidth());
	}

	@Test
	public void compareVersionComparesTextThenNumber() {
		AuthCheckerApplet applet = new AuthCheckerApplet();
		assertEquals(0, applet.compareVersion("1.6.0_18", "1.6.0_18"));
		assertTrue(applet.compareVersion("1.6.0_18", "1.7.0_18") < 0);
		assertTrue(applet.compareVersion("1.6.0_18", "1.6.0_9") > 0);
		assertEquals(1, applet.compareVersion("1.6.0_18", "1.6.0"));
		assertEquals(-1, applet.compareVersion("1.6.0", "1.6.0-18"));
	}

	@Test
	public void mainPrintsTheThemeImage() throws Exception {
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/theme/images/launch.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream body = exchange.getResponseBody()) {
				png.writeTo(body);
			}
		});
		server.start();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			AuthCheckerApplet.main(new String[0]);
		} finally {
			System.setOut(out);
			server.stop(0);
		}
		assertTrue(printed.toString(), printed.toString().contains("width = 30 height = 10"));
	}
}
