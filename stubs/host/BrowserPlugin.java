/*
 * Stand-in for the browser's Java plug-in that hosts the applet on the portal's page. It takes the
 * page's applet parameters as system properties (-DlaunchUrl=..., -DbackgroundColor=#EFF4F7, ...),
 * runs init() and start(), shows the applet in a window and prints what the page's script asks it.
 */
package host;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.mitavio.installer.portal.AuthCheckerApplet;

public class BrowserPlugin implements AppletStub {
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return null; }
	public URL getCodeBase() { return null; }
	public String getParameter(String name) { return System.getProperty(name); }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) { }

	public static void main(String[] args) throws Exception {
		final AuthCheckerApplet applet = new AuthCheckerApplet();
		applet.setStub(new BrowserPlugin());
		applet.init();
		applet.start();
		// queued after init()'s own invokeLater, so the window is laid out with the panel in it
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("AuthCheckerApplet");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(applet);
				frame.setSize(400, 200);
				frame.setVisible(true);
			}
		});
		for (String query : new String[] {"haveWriteAuth", "isUACSystemEnabled", "isVersionSupported", "getJavaVersion",
				"getJavaSpecficVersion", "getOSArch", "getOSName", "is64Bit", "isMacOSX", "isWindows", "isLinux", "isSunOS"}) {
			System.out.println(query + ": " + AuthCheckerApplet.class.getMethod(query).invoke(applet));
		}
		String base = System.getProperty("minJavaVersion", "1.6.0_18");
		System.out.println("compareVersion(" + base + "): " + applet.compareVersion(base));
		System.out.println("compareVersion(" + base + ", " + applet.getJavaVersion() + "): "
				+ applet.compareVersion(base, applet.getJavaVersion()));
	}
}
