/*
 * Panel that draws a launch button image above a short system check summary and, when the button
 * is clicked, starts the installer at launchUrl. Hovering swaps in the lighter image; a click runs
 * launch on a worker thread, which picks between running javaws directly and running a bundled
 * VBScript through wscript, depending on the canWrite and isUACSystem flags set by
 * AuthCheckerApplet.init. Once a process starts, launched disables mouse handling, switches to the
 * gray image and a second later shows a refresh prompt. The flags read by paintComponent are
 * written both on the event thread and on the threads started here.
 */
package com.mitavio.installer.portal;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

public class LaunchPanel extends JPanel {
	/**
	 * Replaced by the constructor with the page's launchUrl, which may be null.
	 */
	private String launchUrl = "127.0.0.1";
	private Color wordColor = Color.decode("#848484");
	private Color detectColor = Color.decode("#b1b1b1");
	private Color greenColor = Color.decode("#4f8e5c");
	private Color backgroundColor = Color.decode("#EFF4F7");
	private boolean canWrite = false;
	private boolean isUACSystem = false;
    /**
     * Normal button image; its size fixes the button rectangle, and while it is null only the
     * background is painted.
     */
    private BufferedImage btnImg = null;

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public BufferedImage getBtnImg() {
        return btnImg;
    }

    public void setBtnImg(BufferedImage btnImg) {
        this.btnImg = btnImg;
    }

    public BufferedImage getBtnImgGray() {
        return btnImgGray;
    }

    public void setBtnImgGray(BufferedImage btnImgGray) {
        this.btnImgGray = btnImgGray;
    }

    public BufferedImage getBtnImgLighter() {
        return btnImgLighter;
    }

    public void setBtnImgLighter(BufferedImage btnImgLighter) {
        this.btnImgLighter = btnImgLighter;
    }

    private BufferedImage btnImgLighter = null;
	private BufferedImage btnImgGray = null;
	/**
	 * True while the pointer is over the button; a click launches only in this state.
	 */
	private boolean mouseEntered = false;
	/**
	 * Set once a process has started; from then on the gray image is drawn.
	 */
	private boolean launched = false;
	private boolean showPrompt = false;

	/**
	 * Pixel offsets: button top, prompt baseline below the button, and the gap below the button
	 * where the result text starts.
	 */
	private static final int BTN_TOP = 5;
	private static final int BTN_BTM = 15;
	private static final int DETECT_TOP = 22;
	
	/**
	 * Loads the three bundled button images from the classpath; a failure is printed and leaves
	 * the images loaded before it.
	 */
	public LaunchPanel() {
		try {
			btnImg = ImageIO.read(getClass().getResource("/com/mitavio/installer/portal/res/launch.png"));
			btnImgLighter = ImageIO.read(getClass().getResource("/com/mitavio/installer/portal/res/launch_lighter.png"));
			btnImgGray = ImageIO.read(getClass().getResource("/com/mitavio/installer/portal/res/launch_gray.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// mouseHandler is declared further down, but field initialisers run before this
		// constructor body, so it is already set here.
		addMouseMotionListener(mouseHandler);

		addMouseListener(mouseHandler);

		setFont(new Font("宋体", Font.PLAIN, 12));
	}

    public LaunchPanel(String launchUrl, String btnImg, String btnImgLighter, String btnImgGray, String backgroundColor) {
        this();
        // Page images replace the bundled ones only when all three URLs are given; a failure part
        // way leaves a mix of page and bundled images.
        if (!(btnImg == null || btnImgLighter == null || btnImgGray == null)) {
            try {
                this.btnImg = ImageIO.read(new URL(btnImg));
                this.btnImgLighter = ImageIO.read(new URL(btnImgLighter));
                this.btnImgGray = ImageIO.read(new URL(btnImgGray));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.launchUrl = launchUrl;
        if (backgroundColor != null) {
            // Color.decode accepts forms like #EFF4F7; a malformed value throws
            // NumberFormatException out of this constructor, which init catches.
            this.backgroundColor = Color.decode(backgroundColor);
        }

        setFont(new Font("宋体", Font.PLAIN, 12));
    }

    void setLaunchUrl(String url) {
		launchUrl = url;
	}

	void setUACSystem(boolean bln) {
		isUACSystem = bln;
	}
	
	void setWritable(boolean bln) {
		canWrite = bln;
	}

	boolean haveWriteAuth() {
		return canWrite;
	}
	
	boolean isUACSystemEnabled() {
		return isUACSystem;
	}

	/**
	 * On Windows a writable system runs javaws directly, a non-writable one without UAC starts
	 * nothing, and a non-writable one with UAC runs the script; elsewhere only a writable system
	 * launches. Each started process is waited for, so the calling thread blocks.
	 */
	void launch() {
		String systemName = System.getProperty("os.name").toLowerCase();

		if (systemName.indexOf("windows") >= 0) {
			if (canWrite || !isUACSystem) {
				if (canWrite) {
					try {
						System.out.println("going to launch " + launchUrl);
						Process result = Runtime.getRuntime().exec(new String[] {"javaws", launchArgument()});
						launched();
						int exit = result.waitFor();
						System.out.println("process exited with " + exit);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// no write access under UAC: launch through the bundled elevation script
				File shellFile = new File(System.getProperty("java.io.tmpdir") + File.separator + UUID.randomUUID() + "-shell.vbs");

				System.out.println("temp file is " + shellFile);

				try {
					String argument = launchArgument();
					InputStream in = getClass().getResourceAsStream("/com/mitavio/installer/portal/res/shell.vbs");

					FileOutputStream fos = new FileOutputStream(shellFile);

					int length = 0;
					byte[] buffer = new byte[1024];
					// Copies the script resource in 1 KB chunks; read returns -1 at the end, which
					// ends the loop.
					while ((length = in.read(buffer)) > 0) {
						fos.write(buffer, 0, length);
					}

					fos.close();
					in.close();

					System.out.println("going to launch " + launchUrl);

					// The script path and the launch URL are passed to wscript as its two
					// arguments.
					Process result = Runtime.getRuntime().exec(new String[] {"wscript", shellFile.getPath(), argument});

					launched();

					int exit = result.waitFor();

					System.out.println("process exited with " + exit);
					// Removed only after waitFor returns; if the delete fails, the JVM retries at
					// exit.
					if (!shellFile.delete()) {
						shellFile.deleteOnExit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (canWrite) {
				try {
					System.out.println("going to launch " + launchUrl);
					Process result = Runtime.getRuntime().exec(new String[] {"javaws", launchArgument()});
					launched();
					int exit = result.waitFor();
					System.out.println("process exited with " + exit);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void paintComponent(Graphics g) {
		g.setColor(backgroundColor);
		// Fills the whole panel first, so everything outside the button and text shows the
		// configured background.
		g.fillRect(0, 0, getWidth(), getHeight());
		
		Rectangle btnRect = getBtnRect();
		BufferedImage btn = null;
		if (btnRect != null) {
			if (launched) {
				btn = btnImgGray;
			} else {
				btn = mouseEntered ? btnImgLighter : btnImg;
			}
	
			g.drawImage(btn, btnRect.x, btnRect.y, null);

			String j1 = "系统检测结果：";
			String j2 = "符合要求";
			String o1 = "操作系统：";
			String o2 = System.getProperty("os.name");
			String jv1 = "Java运行环境：";
			String jv2 = System.getProperty("java.version");
			
			// Metrics come from the panel's plain font, not the bold one set later, so all widths
			// assume the plain style.
			FontMetrics metrics = getFontMetrics(getFont());
			int wj1 = metrics.stringWidth(j1);
			int wo1 = metrics.stringWidth(o1);
			int wo2 = metrics.stringWidth(o2);
			int wjv1 = metrics.stringWidth(jv1);
			int wjv2 = metrics.stringWidth(jv2);

			// Labels are right-aligned at startx plus the wider label width, values follow, and
			// the block is centered; e.g. panel 300 wide, labels 60 and 84, values 70 and 50:
			// block 84 + 70 = 154, startx = 73, and the OS label starts at 73 + 84 - 60 = 97.
			int length1 = (wo1 > wjv1 ? wo1 : wjv1);

			int startx = (getWidth() - (length1 + (wo2 > wjv2 ? wo2 : wjv2))) / 2;
	
			int base = btnRect.y + btnRect.height + DETECT_TOP;

			g.setColor(wordColor);
			
			// The heading is right-aligned to the same column as the two labels.
			int start = startx + wo1 - wj1;

			if (wjv1 > wo1) {
				start = startx + wjv1 - wj1;
			}

			g.drawString(j1, start, base + metrics.getAscent());

			g.setColor(greenColor);
			// Only the status text is bold; the font is reset to plain for the rows below.
			g.setFont(g.getFont().deriveFont(Font.BOLD));
			g.drawString(j2, start + wj1, base + metrics.getAscent());

			// Rows are spaced 1.35 and then 1.25 times the font height.
			base = (int) (base + 1.35*metrics.getHeight());
			g.setColor(wordColor);
			g.setFont(g.getFont().deriveFont(Font.PLAIN));

			if (wo1 > wjv1) {
				g.drawString(o1 + o2, startx, base + metrics.getAscent());
			} else {
				g.drawString(o1 + o2, startx + wjv1 - wo1, base + metrics.getAscent());
			}

			base = (int) (base + 1.25*metrics.getHeight());
			if (wo1 > wjv1) {
				g.drawString(jv1 + jv2, startx + wo1 - wjv1, base + metrics.getAscent());
			} else {
				g.drawString(jv1 + jv2, startx, base + metrics.getAscent());
			}

			if (showPrompt) {
				// The prompt baseline sits BTN_BTM below the button, inside the DETECT_TOP gap
				// above the result text.
				int y = btnRect.y + btnRect.height + BTN_BTM;
				String prompt = "如果安装程序长时间未启动，请刷新本网页";

				g.setColor(detectColor);
				g.drawString(prompt, (getWidth()-metrics.stringWidth(prompt))/2, y);
			}
		}
	}

	private String launchArgument() {
		// A leading dash is rejected so the URL cannot be read as a command-line option; the
		// exception lands in launch's catch and nothing is started.
		if (launchUrl != null && launchUrl.startsWith("-")) {
			throw new IllegalArgumentException("invalid launch url: " + launchUrl);
		}
		return launchUrl;
	}

	/**
	 * Called right after exec succeeds and before waiting, so the button grays out while the
	 * installer runs.
	 */
	private void launched() {
		launched = true;
		// Removing the handler stops further hovering and clicks, so the mouse can start launch at
		// most once per panel.
		removeMouseListener(mouseHandler);
		removeMouseMotionListener(mouseHandler);
		setCursor(Cursor.getDefaultCursor());
		repaint();

		// Separate thread so the one-second delay before the prompt does not block the caller.
		Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				showPrompt = true;

				repaint();
			}
		};
		t.start();
	}

	private Rectangle getBtnRect() {
		if (btnImg != null) {
			int width = getWidth();
			// Centered horizontally at BTN_TOP from the top and sized by the normal image; the
			// lighter and gray images are drawn at the same spot.
			return new Rectangle((width-btnImg.getWidth())/2, BTN_TOP, btnImg.getWidth(), btnImg.getHeight());
		} else {
			return null;
		}
	}

	private MouseInputAdapter mouseHandler = new MouseInputAdapter() {
		public void mouseMoved(MouseEvent e) {
			Rectangle btnRect = getBtnRect();
			if (btnRect != null) {
				boolean entered = mouseEntered;

				if (btnRect.contains(e.getPoint())) {
					mouseEntered = true;
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					mouseEntered = false;
					setCursor(Cursor.getDefaultCursor());
				}

				// Repaints only when the hover state flips, not on every move.
				if (entered != mouseEntered) {
					repaint();
				}
			}
		}

		public void mouseClicked(MouseEvent e) {
			if (mouseEntered) {
				System.out.println("aaaaa");
				// Cleared so another click does nothing until the pointer moves over the button
				// again.
				mouseEntered = false;

				// launch() waits for the started process: off the event thread, so the panel repaints meanwhile
				new Thread() {
					public void run() {
						launch();
					}
				}.start();
				
				repaint();
			}
		}
	};

	/**
	 * Runs the applet outside a browser: parameters come from system properties, the launch URL is
	 * fixed, and the JVM exits once the launched process has finished.
	 */
	public static void main(String[] args) {
		AuthCheckerApplet applet = new AuthCheckerApplet();
		// the applet's parameters come from system properties, e.g. -DbackgroundColor=#EFF4F7
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return System.getProperty(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// init only queues the panel into the content pane; no window is shown.
		applet.init();
		applet.setLaunchUrl("http://localhost:8080/app/launch.jnlp");
		applet.launchIt();
		System.exit(0);
	}
}
