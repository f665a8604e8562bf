/*
 * Stand-in for a web browser with a Java plug-in, which none of these machines runs. It does the
 * browser's part for the applet and no more: it hands the applet the page's parameters and its
 * code and document base, shows it in a window, and prints each status line, page and script
 * that the applet sends it, keeping them in order in lines.
 *
 * java Browser <folder> name=value ...: the folder is the code base and the document base; the
 * other arguments are the page's parameters, the applet tag's width and height among them.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

public final class Browser extends JSObject implements AppletStub, AppletContext {

	public final itbafree applet = new itbafree();
	public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> params = new HashMap<String, String>();
	private final URL base;

	private Browser(URL base) {
		this.base = base;
	}

	public static void main(String[] args) throws Exception {
		open(args);
	}

	public static Browser open(String... args) throws Exception {
		Browser browser = new Browser(new File(args[0]).toURI().toURL());
		for (int i = 1; i < args.length; ++i) {
			int eq = args[i].indexOf('=');
			browser.params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
		}

		Frame frame = new Frame("itbafree");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		browser.applet.setStub(browser);
		browser.applet.setPreferredSize(new Dimension(Integer.parseInt(browser.getParameter("width")),
				Integer.parseInt(browser.getParameter("height"))));
		frame.add(browser.applet);
		frame.pack();
		browser.applet.init();
		// The applet paints through getGraphics(), which is null until it is shown.
		frame.setVisible(true);
		browser.applet.start();
		return browser;
	}

	private void print(String line) {
		lines.add(line);
		System.out.println(line);
	}

	public void showStatus(String status) {
		print("status " + status);
	}

	public void showDocument(URL url) {
		print("showDocument " + url);
	}

	public void showDocument(URL url, String target) {
		print("showDocument " + url + " " + target);
	}

	/**
	 * Always null here, unlike a browser's window, which returns the script's result.
	 */
	public Object eval(String script) {
		print("eval " + script);
		return null;
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * Always true here, even before start, unlike a browser, which reports active only between
	 * start and stop.
	 */
	public boolean isActive() {
		return true;
	}

	public void appletResize(int width, int height) {}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return null;
	}

	public void setStream(String key, InputStream stream) {}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
