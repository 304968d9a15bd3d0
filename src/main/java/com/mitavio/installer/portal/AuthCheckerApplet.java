/*
 * Applet that, on init, reads its page parameters, decides whether the running Java version meets
 * a minimum, builds a LaunchPanel and probes whether the platform's program folder is writable,
 * storing the result in the panel. On Windows the folder comes from the registry and any name
 * without xp is flagged as UAC; on Mac OS X it is /Applications, UAC is flagged and the version
 * check is forced to true. The panel is added to the content pane later on the Swing event thread.
 * The forwarding methods need init to have created the panel first; the others only report JVM
 * system properties.
 */
package com.mitavio.installer.portal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class AuthCheckerApplet extends JApplet {
    /**
     * Created in init from the page parameters or, if that throws before it exists, with bundled
     * images only; every forwarding method dereferences it.
     */
    private LaunchPanel launchPane = null;
    private boolean versionSupported = false;

    /**
     * Minimum used when the page gives no minJavaVersion; it splits into the text part 1.6.0 and
     * the update number 18.
     */
    private final String defaultJavaVersion = "1.6.0_18";

	@Override
	public void init() {
		// Read before the try, so the OS branches below still run when parameter handling fails.
		String osName = getOSName().toLowerCase();
		try {
			System.out.println("init---------------");
			String url = getParameter("launchUrl");
			String btnImg = getParameter("btnImg");
			String btnImgLighter = getParameter("btnImgLighter");
			String btnImgGray = getParameter("btnImgGray");
			String bgColor = getParameter("backgroundColor");
			String minJavaVersion = getParameter("minJavaVersion");
			
			System.out.println("url: " + url);
			System.out.println("btnImg: " + btnImg);
			System.out.println("btnImgLighter: " + btnImgLighter);
			System.out.println("btnImgGray: " + btnImgGray);
			System.out.println("backgroundColor: " + bgColor);
			System.out.println("minJavaVersion: " + minJavaVersion);

			if (minJavaVersion == null) {
				minJavaVersion = defaultJavaVersion;
			}

			// Compares the running java.version against the minimum, so 0 or more means the JVM is
			// at least that version; e.g. running 1.6.0_20 against 1.6.0_18 gives 20 - 18 = 2.
			versionSupported = compareVersion(minJavaVersion) >= 0;

			launchPane = new LaunchPanel(url, btnImg, btnImgLighter, btnImgGray, bgColor);

			// The constructor already stored url; this sets it again through the panel's setter,
			// only for a non-empty value.
			if (url != null && url.length() > 0) {
				setLaunchUrl(url);
				System.out.println("url parameter is " + url);
			}
		} catch (Throwable e) { 
			e.printStackTrace();
			System.out.println("can't get url parameter");
			// If the parameterised constructor itself threw (for example on a malformed colour),
			// fall back to a panel with bundled images and the default background.
			if (launchPane == null) {
				launchPane = new LaunchPanel();
			}
		}
		if (osName.indexOf("windows") >= 0) {
			// Every Windows name that does not contain xp is treated as having UAC.
			if (osName.indexOf("xp") < 0) {
				launchPane.setUACSystem(true);
			}
			try {
				RegUtils util = new RegUtils(2);
				String pFPath = util.queryValue("SOFTWARE\\Microsoft\\Windows\\CurrentVersion", "ProgramFilesDir");

				// Probe: create and delete a uniquely named file in Program Files; reaching
				// setWritable means creation did not throw. An IOException or a registry failure
				// leaves the panel marked not writable.
				if (pFPath != null) {
					//try to write temp dir
					String tempPath = pFPath + File.separator + UUID.randomUUID();
					File t = new File(tempPath);
					System.out.println("ready to write temp dir : " + tempPath);
					t.createNewFile();
					System.out.println("write succeed");
					if (!t.delete()) {
						System.out.println("delete failed, will delete on exit");
						t.deleteOnExit();
					} else {
						System.out.println("delete succeed");
					}
					launchPane.setWritable(true);
				}
			} catch (java.io.IOException e) {
				e.printStackTrace();
				System.out.println("write failed");
			} catch (RegOPException e) {
				e.printStackTrace();
				System.out.println("read registry failed");
			}
		} else if (osName.indexOf("mac os x") >= 0) {
			// On Mac OS X the minimum Java check is ignored and UAC is always flagged; writability
			// is probed in /Applications the same way as on Windows.
			versionSupported = true;
			launchPane.setUACSystem(true);
			try {
				String pFPath = "/Applications";

				if (pFPath != null) {
					//try to write temp dir
					String tempPath = pFPath + File.separator + UUID.randomUUID();
					File t = new File(tempPath);
					System.out.println("ready to write temp dir : " + tempPath);
					t.createNewFile();
					System.out.println("write succeed");
					if (!t.delete()) {
						System.out.println("delete failed, will delete on exit");
						t.deleteOnExit();
					} else {
						System.out.println("delete succeed");
					}
					launchPane.setWritable(true);
				}
			} catch (java.io.IOException e) {
				e.printStackTrace();
				System.out.println("write failed");
			}
		}
		// Content pane changes are queued on the event thread; the panel paints its own background
		// over the white pane.
		SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getContentPane().setBackground(Color.white);
                getContentPane().setLayout(new BorderLayout());
                getContentPane().add(launchPane, BorderLayout.CENTER);
            }
        });
    }
	
	public boolean haveWriteAuth() {
		return launchPane.haveWriteAuth();
	}

	public boolean isUACSystemEnabled() {
		return launchPane.isUACSystemEnabled();
	}

	public String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public String getJavaSpecficVersion() {
		return System.getProperty("java.specification.version");
	}

	public String getOSArch() {
		return System.getProperty("os.arch");
	}

	public String getOSName() {
		return System.getProperty("os.name");
	}

	/**
	 * Only these two 64-bit x86 names count; any other architecture string yields false.
	 */
	public boolean is64Bit() {
		String arch = System.getProperty("os.arch");
		return arch.equals("x86_64") || arch.equals("amd64");
	}

	public boolean isMacOSX() {
		String os = getOSName().toLowerCase();
		return os.indexOf("mac os x") >= 0;
	}	

	public boolean isWindows() {
		String os = getOSName().toLowerCase();
		return os.indexOf("windows") >= 0;
	}	
	
	public void setLaunchUrl(String url) {
		launchPane.setLaunchUrl(url);
	}

	public boolean isLinux() {
		String os = getOSName().toLowerCase();
		return os.indexOf("linux") >= 0;
	}	

	public boolean isSunOS() {
		String os = getOSName().toLowerCase();
		return os.indexOf("sunos") >= 0;
	}

	public boolean isVersionSupported() {
		return versionSupported;
	}

	// Splits on '_' or '-': the first part is compared as text, the second as a number
	public int compareVersion(String base, String current) {
		String[] bases = base.split("[_-]");
		String[] currents = current.split("[_-]");

		// Stays -1 only when splitting base yields no parts; otherwise the first parts decide and
		// the update number breaks ties.
		int compare = -1;

		if (bases != null && bases.length > 0) {
			// Plain text order: 1.7.0_05 against 1.6.0_18 gives '7' - '6' = 1, so the update
			// numbers are never consulted.
			compare = bases[0].compareTo(currents[0]);

			if (compare == 0) {
				if (bases.length > 1 && currents.length > 1) {
                    if (bases[1] != null) {
                        try {
                            // Numeric difference of the update parts, so 1.6.0_9 against 1.6.0_18
                            // gives 9 - 18 = -9; if either part is not a number, text order is
                            // used instead.
                            compare = Integer.parseInt(bases[1]) - Integer.parseInt(currents[1]);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            compare = bases[1].compareTo(currents[1]);
                        }
                    } else {
                        compare = -1;
                    }
				} else if (bases.length > 1 && currents.length == 1) {
					compare = 1;
				} else if (currents.length > 1 && bases.length == 1) {
					compare = -1;
				}
			}
		}

		return compare;
	}	

	/**
	 * Passes the running version as the first argument, so a positive result means the JVM is
	 * newer than base.
	 */
	public int compareVersion(String base) {
		return compareVersion(System.getProperty("java.version"), base);
	}

	/**
	 * Fetches and decodes one image from a local server and prints it, or null when no image
	 * reader recognises the data.
	 */
	public static void main(String[] args) {
        try {
            System.out.println(ImageIO.read(new URL("http://localhost:8080/theme/images/launch.png")));
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Used by LaunchPanel.main; runs launch on the calling thread, which blocks until any started
	 * process exits.
	 */
	void launchIt() {
		launchPane.launch();
	}

	private static final long serialVersionUID = -4189684776113296290L;
}
