/*
 * Draws a single row of clickable tabs at the top of a web page and reads the tab definitions from
 * a text file beside the applet code. start() launches a thread whose run() calls startup().
 * startup() checks the built-in info strings and the applet width, loads the menu through
 * loadMenu(), and renders the bar into an offscreen image through setup(), layoutTabs() and
 * drawBar(). paint() copies that image to the screen, or shows loading or "Error: code / index"
 * text while state is not 0. handleEvent() maps the mouse to a tab through tabAt() and
 * tabIndexMap, redraws the selection and, on release, shows or hides page layers through
 * JavaScript.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.InetAddress;
import java.net.URL;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

public final class itbafree extends Applet implements Runnable {

	private String menuFile;
	/**
	 * Starts at 50 as the line limit for reading the menu, and loadMenu() then resets it to the
	 * number of row-0 entries plus one.
	 */
	private int rowCapacity;			//maximum number of menu rows
	private Thread thread;
	private int errorCode;
	/**
	 * Menu line or entry being processed, shown after the error code.
	 */
	private int errorIndex;
	private int[] rowCounts;
	private int currentTab;
	/**
	 * Reset to 0 on every event, and openLinks() reads linkData at this row.
	 */
	private int currentRow;
	private boolean ready;
	/**
	 * Maps a tab's position on screen to its menu entry; startup() fills row 0 with the identity
	 * mapping.
	 */
	private int[][] tabIndexMap;
	private int rowsFound;				//number of menu rows found
	private int rowTotal;				//number of rows saved in menu
	private Image offscreen;
	private int width;					//width of applet
	private Color[] colors;				//colour scheme
	private URL documentBase;
	private String[] tabLabels;
	private Rectangle[] tabRects;		//tab rectangles
	private boolean drawn;				//true if the bar needs redrawing
	private String[][] tabNames;		//menu bar labels
	private String copyright;			//copyright info
	private int barWidth;				//width of tab bar
	private String[] infoStrings;		//copyright info
	private String[][] tabStatus;		//tab status bar strings
	private Font font;					//font used
	private int defaultHeight;			//height of applet area
	private boolean loaded;				//true once the tab bar is ready to draw
	private int tabCount;				//number of tabs in bar
	private int state;					//0=ready, 1=fatal error, 2=loading
	/**
	 * Per row and tab, a ';'-separated list whose "link" entries openLinks() follows.
	 */
	private String[][] linkData;
	private int barHeight;				//height of tab bar
	private int selectedIndex;			//index of selected tab
	private int colourScheme;			//colour scheme used (-1=system colours, 7=random)
	private int lastHoverTab = -1;		//tab rolled over at last mouse move event
	private int lastHoverRow;			//row of tab rolled over at last move event
	private boolean finished;			//true once the escape handling has run
	private String[] paramNames;		//applet parameter names
	private boolean noJavascriptUrls;	//true if javascript: URLs are not supported
	private URL escapeUrl;
	private URL codeBase;

	/**
	 * Splits the entry's link data on ';' and, for each piece starting with "link" in any case,
	 * skips five characters (the key and one separator) up to the first comma. For example,
	 * "link=a.htm,x" gives "a.htm". Without a comma, the address runs to the end of the piece.
	 */
	private void openLinks(int tabIndex) {
		int comma;

		StringTokenizer linkTokens = new StringTokenizer(linkData[currentRow][tabIndex], ";");
		while (linkTokens.hasMoreTokens()) {
			String entry = linkTokens.nextToken();
			entry = entry.trim();
			int length = entry.length();

			if (entry.toLowerCase().startsWith("link")) {
				comma = entry.indexOf(",");
				if (comma == -1 || length - comma < 2) comma = length;

				String addr = entry.substring(5, comma).trim();

				// When javascript: URLs cannot be built, the address opens in the frame named
				// "frame" plus the index. Otherwise a script sets document.tabN.src, with a
				// javascript: URL as the fallback if JSObject fails.
				if (noJavascriptUrls) {
					String target = "frame" + tabIndex;
					try {
						URL url = new URL(this.documentBase, addr);
						this.getAppletContext().showDocument(url, target);
					} catch (Exception ignore) {}
				} else {
					String script = "document.tab" + tabIndex + ".src='" + addr + "';";
					try {
						JSObject.getWindow(this).eval(script);
					} catch (Throwable ex) {
						try {
							URL jsLink = new URL(this.documentBase, "javascript:" + script);
							this.getAppletContext().showDocument(jsLink);
						} catch (Exception ignore) {}
					}
				}
			}
		}
	}

	/**
	 * Keeps the count and labels and allocates the rectangle slots that layoutTabs() fills; the
	 * status array is not kept.
	 */
	private void setTabs(int num, String labels[], String status[]) {
		tabCount = num;

		tabLabels = labels;

		tabRects = new Rectangle[tabCount];
	}

	/**
	 * Replaces each label with its "text" value and lays tabs left to right from x=5, each 16 px
	 * wider than its text, 18 px high at y=6. For example, texts 40 and 30 px wide give tabs at
	 * x=5 (width 56) and x=61 (width 46).
	 */
	private void layoutTabs(int num, String[] labels, String[] status, Graphics gc) {
		FontMetrics fm;
		int textWidth, x = 5, padding = 16;

		setTabs(num, labels, status);

		fm = gc.getFontMetrics();

		try {
			for (int a = 0; a < tabCount; ++a) {
				tabLabels[a] = findToken(tabLabels[a], "text");
				textWidth = fm.stringWidth(tabLabels[a]);
				tabRects[a] = new Rectangle(x, 6, textWidth + padding, 18);
				x += textWidth + padding;
			}
		} catch (Exception e) { System.out.println(e); }

		// Called only after the rectangles exist, because drawBar() reads each of them.
		drawBar();
	}

	/**
	 * Paints only into the offscreen image, so a caller must repaint or update to show it. The
	 * face is filled, then given an outer bevel and a bevel strip along the bottom 4 px. The
	 * selected tab is drawn last, 2 px wider on each side and 3 px higher with its text baseline
	 * at 17, so it appears raised over its neighbours.
	 */
	private void drawBar() {
		int a;
		Rectangle pos;

		Graphics gc = offscreen.getGraphics();
		gc.setColor(colors[0]);
		gc.fillRect(0, 0, barWidth, barHeight);
		drawBevel(gc, new Rectangle(0, 0, barWidth - 1, barHeight - 1), 1);
		drawBevel(gc, new Rectangle(0, barHeight - 4, barWidth - 1, 3), 1);

		for (a = 0; a < tabCount; ++a) {
			pos = tabRects[a];

			drawTab(gc, pos.x, pos.y - 1, pos.width, pos.height);
			gc.setFont(font);

			gc.setColor(colors[3]);
			gc.drawString(tabLabels[a], tabRects[a].x + 7, 18);
		}

		// Clamps the selection into 0..tabCount-1, so at least one tab is required.
		selectedIndex = Math.min(Math.max(0, selectedIndex), tabCount - 1);
		pos = tabRects[selectedIndex];
		drawTab(gc, pos.x - 2, pos.y - 4, pos.width + 4, pos.height + 4);

		gc.setFont(font);
		gc.setColor(colors[3]);
		gc.drawString(tabLabels[selectedIndex], tabRects[selectedIndex].x + 7, 17);
		gc.dispose();
		System.gc();
	}

	/**
	 * Shrinks the size by one so edges fall inside the area. It draws the highlight on the left
	 * and top with a one-pixel corner dot, the shadow one pixel inside the right edge, and a black
	 * outer right edge. The bottom is left open so the tab merges into the bar.
	 */
	private void drawTab(Graphics gc, int x, int y, int w, int h) {
		--w; --h;
		gc.setColor(colors[0]);
		gc.fillRect(x, y, w - 1, h - 1);

		//draw outline
		gc.setColor(colors[2]);
		gc.drawLine(x, y + 2, x, y + h - 2);
		//draw rounded corners
		gc.drawLine(x + 1, y + 1, x + 1, y + 1);
		gc.drawLine(x + 2, y, x + w - 3, y);

		gc.setColor(colors[1]);
		gc.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 2);

		gc.setColor(Color.black);
		gc.drawLine(x + w, y + 2, x + w, y + h - 2);
		//draw rounded corners
		gc.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);
	}

	/**
	 * Acts only when row is -1. Hover and release pass 0 and change nothing; mouse down passes -1
	 * and selects.
	 */
	private void selectTab(int a, int row) {
		try {
			if (row != -1) return;
			selectedIndex = a;

			drawBar();
		} catch (Exception e) {}
	}

	/**
	 * Reads at most rowCapacity*250 bytes; unused buffer bytes stay zero, which StreamTokenizer
	 * treats as whitespace. Only double-quoted strings are kept, five per entry: 0 label, 1 row
	 * flag, 3 link data, 4 status. Entries whose flag is "1" or not a number go to row 0. It
	 * returns false when there is no menu file name.
	 */
	private boolean loadMenu() {
		byte[] data;
		boolean eof = false;
		URL menuLoc;
		InputStream in;
		int numTokens, nToks, lineNum, dat, m;
		StreamTokenizer st;
		DataInputStream inMenu;
		String[][] tmpMenu;
		String[][][] menu;

		tmpMenu = new String[rowCapacity + 2][5];
		numTokens = 0;
		nToks = 0;
		lineNum = 0;

		if (menuFile != null) {
			try {
				menuLoc = new URL(codeBase, menuFile);
			} catch (Exception e) {
				errorCode = 3;
				return false;
			}
			try {
				inMenu = new DataInputStream(menuLoc.openStream());
			} catch (Exception e) {
				errorCode = 4;
				return false;
			}
			data = new byte[rowCapacity * 250];
			try {
				// A short file ends readFully with EOFException, and the bytes read so far stay in
				// the buffer.
				try { inMenu.readFully(data); } catch (EOFException e) { }
			} catch (IOException e) {
				errorCode = 5;
				try { inMenu.close(); } catch (IOException e2) {}
				return false;
			}
			try {
				inMenu.close();
			} catch (IOException e) {}
			in = new ByteArrayInputStream(data);

			st = new StreamTokenizer(in);
			numTokens = 0;
			eof = false;
			lineNum = 0;
			nToks = 5;

			st.eolIsSignificant(true);
			while (! eof) {
				errorIndex = lineNum;
				// Once rowCapacity entries are complete, the loop ends after this token.
				if (lineNum >= rowCapacity) eof = true;

				try {
					dat = st.nextToken();
				} catch (Exception e) {
					dat = 0;
				}

				if (dat == StreamTokenizer.TT_EOF) {
					eof = true;
					// At end of file the last entry counts only if it has all five fields.
					if (numTokens == nToks) ++lineNum;
				}
				if (dat == StreamTokenizer.TT_EOL) {
					// An end of line ends an entry only if it has tokens, so blank lines add
					// nothing; short entries keep null fields.
					if (numTokens != 0) {
						++lineNum;
						numTokens = 0;
					}
				}
				if (dat == '"') {
					// A sixth quoted string on one line starts a new entry.
					if (numTokens >= nToks) {
						++lineNum; numTokens = 0;
					}
					tmpMenu[lineNum][numTokens] = st.sval;
					++numTokens;
				}
			}

			try {
				in.close();
			} catch (Exception e) { }

			// rowsFound starts at 1, so it ends one above the row-0 count. For example, three
			// flagged entries give 4, which leaves a spare slot in each array.
			rowsFound = 1;
			rowCapacity = 0;
			rowTotal = 0;
			for (int a = 0; a < lineNum; ++a) {
				try {
					// parseInt also rejects a null flag, so a missing flag becomes "1"; numbers
					// other than 1 exclude the entry.
					dat = Integer.parseInt(tmpMenu[a][1]);
				} catch (NumberFormatException e) {
					tmpMenu[a][1] = "1";
				}
				if (tmpMenu[a][1].equalsIgnoreCase("1")) ++rowsFound;
			}
			rowCapacity = rowsFound;
			rowTotal = rowsFound;
			tmpMenu[lineNum][1] = "0";

			System.gc();

			// Only row 0 of these arrays is filled here.
			menu = new String[rowsFound][rowCapacity + 1][nToks];
			tabNames = new String[rowsFound][rowCapacity];
			tabStatus = new String[rowsFound][rowCapacity];

			linkData = new String[rowsFound][rowCapacity];

			tabIndexMap = new int[rowsFound][rowCapacity];
			rowCounts = new int[rowsFound];

			rowCounts[0] = 0;

			for (int a = 0; a < lineNum; ++a) {
                            
				if (tmpMenu[a][1].equalsIgnoreCase("1")) {
					for (int b = 0; b < nToks; ++b) {
						if (rowCounts[0] < rowCapacity) {
							menu[0][rowCounts[0]][b] = tmpMenu[a][b];
						}
					}
					rowCounts[0]++;
				}
			}

			m = 0;

			// Marks the slot after the last copied entry with flag "0".
			menu[m][rowCounts[m]][1] = "0";

			lineNum = 1;
			for (int a = 0; a < rowCounts[m]; ++a) {
				errorIndex = a;
				tabNames[m][a] = menu[m][a][0].trim();
				// A missing link field becomes empty, so a click on the tab still shows its layer.
				linkData[m][a] = (menu[m][a][3] == null) ? "" : menu[m][a][3];
				// A missing or empty status becomes a single space, so showStatus() shows a blank
				// bar.
				if (menu[m][a][4] == null || menu[m][a][4].length() <= 0) tabStatus[m][a] = " ";
				else tabStatus[m][a] = menu[m][a][4];
			}

			System.gc();

			return true;
		}
		return false;
	}

	/**
	 * Parses in the given radix and clamps only for radix 10. For example, with bounds -1..7, "12"
	 * gives 7 and "abc" gives the default.
	 */
	private int getIntParam(int paramNum, int maxValue, int minValue, int defaultValue, int radix) {
		int paramValue;
		String param;

		paramValue = defaultValue;

		try {
			param = getParameter(paramNames[paramNum]);

			if (param != null) paramValue = Integer.parseInt(param, radix);
			if (radix == 10) paramValue = Math.min(Math.max(paramValue, minValue), maxValue);
		} catch (NumberFormatException e) {
			paramValue = defaultValue;
		}

		return paramValue;
	}

	private String getStringParam(int paramNum, String defaultValue) {
		String param;

		param = getParameter(paramNames[paramNum]);
		if (param != null) return param;
		return defaultValue;
	}

	/**
	 * Does nothing until startup() sets ready, and always returns true, so every event is
	 * consumed.
	 */
	public boolean handleEvent(Event event) {
		String jscript;
		boolean found;
		int i;
		int tab;
		int row = 0, page = 0;

		if (! ready) return true;
		try {
			found = false;
			row = 0;
			currentRow = 0;
			tab = -1;
			page = 0;

			// A mouse release with any modifier key, such as the right button, opens the info page
			// in a new window instead of opening the tab's links.
			if (event.id == Event.MOUSE_UP && event.modifiers > 0) {
				this.getAppletContext().showDocument(new URL(infoStrings[3]), "_blank");
				return true;
			}

			if (event.id == Event.MOUSE_MOVE || event.id == Event.MOUSE_DOWN || event.id == Event.MOUSE_UP) {
				row = 0;
				// page is the tab's position on screen; tab is its menu entry.
				page = tabAt(event.x, event.y);
				found = page >= 0;
				if (found) tab = tabIndexMap[row][page];
			}

			if (event.id == Event.MOUSE_MOVE && found) {
				// Repeated moves over the same tab skip the redraw.
				if (page == lastHoverTab && row == lastHoverRow) return true;

				lastHoverTab = page;
				lastHoverRow = row;
				// Row 0 makes selectTab() return at once, so hovering only repaints and sets the
				// status text.
				selectTab(page, row);
				update(this.getGraphics());
				showStatus(tabStatus[row][tab]);
			}

			if (event.id == Event.MOUSE_UP && found) {
				selectTab(page, row);

				if (row == 0) currentTab = page + 1;
				this.update(this.getGraphics());

				// Builds one script that shows the clicked entry's layer and hides the rest. For
				// three tabs with tab 1 clicked, it gives
				// "document.tab0.visibility='hide';document.tab1.visibility='show';document.tab2.visibility='hide';".
				openLinks(tab);
				jscript = "";
				for (i = 0; i < rowCounts[0]; ++i) {
					if (! noJavascriptUrls) {
						jscript += "document.tab" + i + ".visibility=";
						jscript += (tab == i) ? "'show';" : "'hide';";
					} else {
						jscript += "tab" + i + ".style.visibility=";
						jscript += (tab == i) ? "'visible';" : "'hidden';";
					}

				}

				try {
					JSObject.getWindow(this).eval(jscript);
				} catch (Throwable ex) {
					try {
						URL jsLink = new URL(this.documentBase, "javascript:" + jscript);
						this.getAppletContext().showDocument(jsLink);
					} catch (Exception ignore) {}
				}
			}

			if (event.id == Event.MOUSE_DOWN && found) {
				// Mouse down is the only event that moves the selection.
				selectTab(page, -1);
				update(getGraphics());
			}

			if (event.id == Event.MOUSE_EXIT) {
				redrawIfNeeded();
				update(this.getGraphics());
				// Cleared so the next move over any tab repaints it.
				lastHoverTab = -1;
			}
		} catch (Throwable e) {}

		return true;
	}

	public void init() {
		String s;

		menuFile = "menu.txt";
		rowCapacity = 50;
		font = new Font("Helvetica", Font.PLAIN, 11);
		currentTab = 1;
		// Clamped to -1..7; the default -1 picks system colours.
		colourScheme = getIntParam(2, 7, -1, -1, 10);
		copyright = getStringParam(0, null);

		try {
			width = Integer.parseInt(getParameter("width"));
		} catch (Exception e) {
			width = bounds().width;
		}

		defaultHeight = 25;
		try {
			documentBase = getDocumentBase();
			codeBase = this.getCodeBase();
			s = getStringParam(1, null);
			// The escape page is resolved against the page; any failure leaves it null.
			if (s != null) escapeUrl = new URL(documentBase, s);
		} catch (Throwable e) {
			escapeUrl = null;
		}

		// Checks whether URL accepts the javascript: protocol. On success the method returns with
		// the flag false, and the exception path sets it true.
		try {
			noJavascriptUrls = false;

			try {
				new URL("javascript:hello()");
				return;
			} catch (Exception e) {}
			noJavascriptUrls = true;
		} catch (Exception ignore) {}
	}

	/**
	 * Runs on the applet thread. It paints the control colour, shows the loading message, waits 4
	 * seconds, then checks before loading and drawing the bar. Each failure sets errorCode and
	 * state 1 and returns false.
	 */
	private boolean startup() {
		String urlData;
		int i, sum;

		loaded = false;
		ready = false;
		state = 2;
		Graphics gc = getGraphics();
		gc.setColor(SystemColor.control);
		gc.fillRect(0, 0, width, defaultHeight);
		int numCpyLines = 5;
		infoStrings = new String[numCpyLines];
		infoStrings[0] = "Acme Widget Studio Ltd. (www.a.example)";
		infoStrings[1] = "iTab Mini (Single Bar) ";
		infoStrings[2] = "© Acme Widget Studio Ltd.";
		infoStrings[3] = "http://www.a.example/free.htm";
		infoStrings[4] = "Loading free applet from A.EXAMPLE. Right-click for more information.";
		repaint();
		try { java.lang.Thread.sleep(4000); } catch (Exception e) {}	//wait 4 secs
		System.out.println(infoStrings[1]+infoStrings[2]);
		System.gc();

		sum = 0;
		urlData = "";

		//integrity check over the info strings
		for (i = 0; i < numCpyLines; ++i) urlData += infoStrings[i];
		// Weights each character by its position, so any change to the info strings alters the
		// sum.
		for (i = 0; i < urlData.length(); ++i) sum += urlData.charAt(i) * i;
		if (! this.copyright.equalsIgnoreCase(infoStrings[0])) {
			errorCode = 9; state = 1; return false;
		}
		if (sum != 1535973) {
			errorCode = -2; state = 1; return false;
		}
		// The bar needs an applet at least 600 px wide.
		if (width < 600) {
			errorCode = 0; state = 1; return false;
		}

		String[] dom = new String[4];
		dom[0] = this.codeBase.getProtocol().toString().toLowerCase();
		dom[1] = this.codeBase.getHost().toString().toLowerCase();
		dom[1] += this.codeBase.getFile().toString().toLowerCase();
		try {
			// If the host lookup fails, dom[3] stays null and the next check throws into run().
			dom[2] = InetAddress.getByName(codeBase.getHost()).toString();
			dom[3] = dom[2].substring(dom[2].indexOf("/") + 1);
		} catch (Exception e) {}

		if (dom[3].startsWith("10.") || dom[3].startsWith("172.") || dom[3].startsWith("192.168.")) {
			errorCode = 2; state = 1; return false;
		}

		if (! loadMenu()) {
			state = 1; return false;
		}

		try {
			// The image must exist before layoutTabs(), because drawBar() draws into it.
			offscreen = createImage(width, defaultHeight);
			setup(width, defaultHeight);
			layoutTabs(rowCounts[0], tabNames[0], tabStatus[0], this.getGraphics());
			tabIndexMap[0] = new int[rowCounts[0]];
			for (int b = 0; b < rowCounts[0]; ++b) tabIndexMap[0][b] = b;
		} catch (Exception e) {
			errorCode = 6; state = 1; return false;
		}

		loaded = true;
		state = 0;
		repaint();
		// Set last so handleEvent() cannot reach the arrays before they exist.
		ready = true;
		System.gc();
		return true;
	}

	/**
	 * Must run before layoutTabs(), because drawBar() reads the colours.
	 */
	private void setup(int width, int height) {
		barWidth = width;
		barHeight = height;

		drawn = false;
		selectedIndex = 0;
		colors = new Color[4];
		setColours(colourScheme);
	}

	/**
	 * Returns the first tab containing the point, or -1 when none does or before layout.
	 */
	private int tabAt(int x, int y) {
		try {
			for (int a = 0; a < tabCount; ++a) {
				if (tabRects[a].inside(x, y)) return a;
			}
		} catch (Exception e) {}
		return -1;
	}

	/**
	 * Style 1 is raised (highlight top-left, shadow bottom-right), -1 sunken and 0 flat; other
	 * values keep the current colour.
	 */
	private void drawBevel(Graphics gc, Rectangle rect, int style) {
		if (style == -1) gc.setColor(colors[1]);
		else if (style == 0) gc.setColor(colors[0]);
		else if (style == 1) gc.setColor(colors[2]);
		gc.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
		gc.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height);

		if (style == -1) gc.setColor(colors[2]);
		else if (style == 0) gc.setColor(colors[0]);
		else if (style == 1) gc.setColor(colors[1]);
		gc.drawLine(rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height);
		gc.drawLine(rect.x + rect.width, rect.y, rect.x + rect.width, rect.y + rect.height);
	}

	/**
	 * Copies the offscreen bar once loading succeeded. Otherwise it fills white and writes, for
	 * example, "Error: 9 / 0", or the loading text while state is 2.
	 */
	public void paint(Graphics gc) {
		try {
			if (loaded && state == 0) {
				if (offscreen != null) gc.drawImage(offscreen, 0, 0, null);
			} else {
				gc.setColor(Color.white);
				gc.fillRect(0, 0, width, defaultHeight);
				gc.setFont(font);
                                gc.setColor(Color.black);
				if (state == 1) {
					String s = "Error: " + errorCode;
					if (errorIndex != -1) s += " / " + errorIndex;
					gc.drawString(s, 3, 12);
				} else gc.drawString(infoStrings[4], 3, 16);
			}
		} catch (Exception e) {}
		System.gc();
	}

	/**
	 * Returns the value of the last ';'-separated piece that starts with key, skipping the key
	 * plus one separator. The key must be lower case. For example, "text=Home;link=a.htm" with
	 * "text" gives "Home". No match, or a piece equal to the key alone, gives "".
	 */
	private String findToken(String data, String key) {
		int keyLength, length;
		String value, s;
		StringTokenizer toks;

		value = "";
		length = 0;
		s = "";

		keyLength = key.length();

		try {
			toks = new StringTokenizer(data, ";");

			while (toks.hasMoreTokens()) {
				s = toks.nextToken();
				s = s.trim();
				length = s.length();

				if (s.toLowerCase().startsWith(key)) value = s.substring(keyLength + 1, length);
			}
			return value;
		} catch (Throwable e) { return ""; }
	}

	private void redrawIfNeeded() {
		if (! drawn) return;
		drawBar();
		drawn = false;
	}

	/**
	 * Retries startup() once if it throws. Every error code set here is below 10, so any failure
	 * either repaints the error text or, with an escape page, shows that page in the current
	 * window, then ends the thread.
	 */
	public void run() {
		try { startup(); } catch (Exception e) { try { startup(); } catch (Exception ex) { errorCode = 0; state = 1; } }
		if (state > 0 && (escapeUrl == null || errorCode < 10)) {
			loaded = false;
			System.out.println(escapeUrl);
			if (escapeUrl == null) repaint();
			else getAppletContext().showDocument(escapeUrl, "_self");
			finished = true;
			stop();
		}
	}

	private void setColours(int scheme) {
		if (scheme < 0) {
			colors[0] = SystemColor.control;
			colors[1] = SystemColor.controlShadow;
			colors[2] = SystemColor.controlLtHighlight;
			colors[3] = Color.black;
			return;
		}

		// Rounding a value in 0..6 and mapping 0 to 6 gives each of 1..6 an equal chance.
		int randomScheme = (int) Math.round(Math.random() * 6);
		if (randomScheme == 0) randomScheme = 6;
		if (scheme == 7) scheme = randomScheme;
		if (scheme > 6 || scheme < 0) scheme = 4;
		boolean r = false, g = false, b = false;
		// Scheme 1 tints red, 2 green, 3 blue, 4 red+green, 5 green+blue, 6 red+blue; 0 stays
		// grey.
		if (scheme == 1 || scheme == 4 || scheme == 6) r = true;
		if (scheme == 2 || scheme == 4 || scheme == 5) g = true;
		if (scheme == 3 || scheme == 5 || scheme == 6) b = true;
		// Shades are 51 apart (highlight 204, face 153, shadow 102, text 51), and tinted channels
		// add 51. For example, scheme 1 gives the face (204,153,153).
		colors[2] = new Color(204 + 51 * (r ? 1 : 0), 204 + 51 * (g ? 1 : 0), 204 + 51 * (b ? 1 : 0));
		colors[0] = new Color(153 + 51 * (r ? 1 : 0), 153 + 51 * (g ? 1 : 0), 153 + 51 * (b ? 1 : 0));
		colors[1] = new Color(102 + 51 * (r ? 1 : 0), 102 + 51 * (g ? 1 : 0), 102 + 51 * (b ? 1 : 0));
		colors[3] = new Color(51 + 51 * (r ? 1 : 0), 51 + 51 * (g ? 1 : 0), 51 + 51 * (b ? 1 : 0));
	}

	public itbafree() {
		currentRow = -1;
		lastHoverRow = -1;

		paramNames = new String[] {					//applet parameter names
			"copyright",
			"escapepage",
			"colourscheme"
		};
	}

	/**
	 * Starts only one loader thread; stop() clears it, so a later start() runs startup() again.
	 */
	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stop() {
		try {
			if (thread == null) return;
			thread.stop();
			thread = null;
		} catch (Throwable e) {}
	}

        /**
         * Paints into a fresh image the size of the applet and then copies it, so the screen is
         * not cleared first as Applet's default update would.
         */
        public void update(Graphics g) {
            try {
                Image buff = createImage(size().width, size().height);
                Graphics offg = buff.getGraphics();
                paint(offg);
                offg.dispose();
                
                g.drawImage(buff, 0, 0, null);
            } catch (Exception e) { }
        }
}
