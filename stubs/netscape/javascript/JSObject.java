/*
 * Stand-in for the browser's LiveConnect window object, which a browser's Java plug-in gave the
 * applet. Only what the applet calls is here: the window of an applet is its browser.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	/**
	 * LiveConnect returns the page's window; this stub casts the applet context.
	 */
	public static JSObject getWindow(Applet applet) {
		return (JSObject) applet.getAppletContext();
	}

	public abstract Object eval(String script);
}
