import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.SystemColor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opens the applets in the stand-in browser, all at once, so that their 4-second start-ups
 * overlap, and drives them with AWT mouse events. The tests that use the mouse share one bar.
 */
public class ItbafreeTest {

	/**
	 * Given to most browsers; otherCopyright gets a different value and must show the error panel,
	 * and the right-click test expects a page on this value's domain.
	 */
	static final String COPYRIGHT = "copyright=Acme Widget Studio Ltd. (www.a.example)";
	// "2" is no tab and "x" is one; Shop is a sixth field; Help ends the file without a newline.
	static final String MENU = "\"text=Home\" \"1\" \"\" \"link index.htm\" \"Home page\"\n"
			+ "\"text=Hidden\" \"2\" \"\" \"link hidden.htm\" \"Hidden\"\n"
			+ "\"text=News\" \"x\" \"\" \"link news.htm; mail desk; link more.htm, top\" \"\""
			+ " \"text=Shop\" \"1\" \"\" \"link shop.htm\" \"Shop\"\n"
			+ "\"text=Help\" \"1\" \"\" \"link help.htm\" \"Help\"";
	/**
	 * The labels the tests expect as tabs, in order; Hidden is left out because its second field
	 * is "2".
	 */
	static final String[] TABS = { "Home", "News", "Shop", "Help" };
	// The last line, without a newline, lacks its fifth field.
	static final String SHORT_MENU = "\"text=One\" \"1\" \"\" \"\" \"First\"\n"
			+ "\"text=Two\" \"1\" \"\" \"\" \"Second\"\n\"text=Three\" \"1\" \"\" \"\"";
	/**
	 * Paired by index with SCHEMES: each colourscheme value and the background it should paint.
	 */
	static final String[] SCHEME_NUMBERS = { "-1", "1", "2", "3", "5" };
	static final Color[] SCHEMES = { SystemColor.control, new Color(204, 153, 153),
			new Color(153, 204, 153), new Color(153, 153, 204), new Color(153, 204, 204) };

	/**
	 * As a class rule, the folders exist before open runs and are deleted after the last test.
	 */
	@ClassRule public static TemporaryFolder temp = new TemporaryFolder();
	/**
	 * site holds MENU, shortSite holds SHORT_MENU, and empty has no menu.txt at all.
	 */
	static File site, shortSite, empty;
	static Browser bar, narrowest, noCopyright, otherCopyright, narrow, noMenu;
	static Browser[] schemes = new Browser[SCHEMES.length];

	/**
	 * The menus are written before the first Browser.open, so no applet can start before its
	 * menu.txt exists.
	 */
	@BeforeClass public static void open() throws Exception {
		site = temp.newFolder();
		shortSite = temp.newFolder();
		empty = temp.newFolder();
		Files.writeString(new File(site, "menu.txt").toPath(), MENU);
		Files.writeString(new File(shortSite, "menu.txt").toPath(), SHORT_MENU);

		bar = open(site, "width=700", COPYRIGHT, "colourscheme=6");
		narrowest = open(shortSite, "width=600", COPYRIGHT, "colourscheme=4");
		for (int i = 0; i < schemes.length; ++i) {
			schemes[i] = open(shortSite, "width=600", COPYRIGHT, "colourscheme=" + SCHEME_NUMBERS[i]);
		}
		noCopyright = open(site, "width=700", "escapepage=sorry.htm");
		otherCopyright = open(site, "width=700", "copyright=Someone else");
		narrow = open(site, "width=599", COPYRIGHT);
		noMenu = open(empty, "width=700", COPYRIGHT, "escapepage=sorry.htm");
		// Only bar is awaited here; each other browser is awaited in its own test, so their
		// start-ups keep overlapping.
		waitFor(() -> background(bar), new Color(204, 153, 204));
	}

	@Test public void startDrawsTheTabsSideBySideInTheColourScheme() {
		waitFor(() -> background(narrowest), new Color(204, 204, 153));
		// Two labels give three edges: One's left, Two's left and Two's right.
		int[] x = lefts(narrowest, "One", "Two");
		// The black right-hand edges; the selected tab, One, is 2 pixels wider each side.
		List<Integer> black = new ArrayList<Integer>();
		BufferedImage image = painted(narrowest);
		// Row 12 is the middle of the 25-pixel bar; if One measured 20 pixels, x[1] would be 5 +
		// 20 + 16 = 41 and its edge would be black at 42.
		for (int a = 0; a < image.getWidth(); ++a) if (image.getRGB(a, 12) == Color.black.getRGB()) black.add(a);
		assertEquals(Arrays.asList(x[1] + 1, x[2] - 1), black);
	}

	@Test public void hoverShowsTheTabsStatus() {
		int[] x = lefts(bar, TABS);
		// Two moves inside Home send one status, so a repeat within a tab sends nothing; News's
		// empty fifth field comes out as a single-space status.
		assertEquals(Arrays.asList("status Home page", "status  "), hover(bar, x[0] + 5, x[0] + 9, x[1] + 5));
	}

	@Test public void clickOpensTheTabsLinksAndShowsItsLayer() {
		int[] x = lefts(bar, TABS);
		// News's link field holds three commands; the mail command adds no line, and both pages
		// open in frame1.
		List<String> sent = sent(bar, () -> click(bar, x[1] + 5, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		assertEquals(Arrays.asList("showDocument " + site.toURI() + "news.htm frame1",
				"showDocument " + site.toURI() + "more.htm frame1",
				"eval tab0.style.visibility='hidden';tab1.style.visibility='visible';"
						+ "tab2.style.visibility='hidden';tab3.style.visibility='hidden';"), sent);
	}

	@Test public void rightClickOpensTheInfoPageInANewWindow() {
		int[] x = lefts(bar, TABS);
		List<String> sent = sent(bar, () -> click(bar, x[2] + 5, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3));
		assertEquals(Arrays.asList("showDocument http://www.a.example/free.htm _blank"), sent);
	}

	@Test public void startUpStopsWithoutTheCopyrightOnANarrowBarOrWithoutAMenu() {
		// These two have an escape page, so start-up sends them to sorry.htm under their own
		// folder; the other two have none and show the error panel, and width 599 fails where 600
		// works.
		waitFor(() -> noCopyright.lines.contains("showDocument " + site.toURI() + "sorry.htm _self"), true);
		waitFor(() -> noMenu.lines.contains("showDocument " + empty.toURI() + "sorry.htm _self"), true);
		waitFor(() -> errorPanel(otherCopyright), true);
		waitFor(() -> errorPanel(narrow), true);
	}

	@Test public void onlyRowsMarkedOneOrNotNumericAreTabsAndASixthFieldStartsARow() {
		int[] x = lefts(bar, TABS);
		// Five points from four labels: the last lies past Help's right edge and sends nothing.
		assertEquals(Arrays.asList("status Home page", "status  ", "status Shop", "status Help"),
				hover(bar, x[0] + 5, x[1] + 5, x[2] + 5, x[3] + 5, x[4] + 5));
		// A last line without its newline counts only with all five fields.
		waitFor(() -> background(schemes[1]), SCHEMES[1]);
		x = lefts(schemes[1], "One", "Two");
		// The third point lies past Two, where Three would sit if its short last line counted.
		assertEquals(Arrays.asList("status First", "status Second"), hover(schemes[1], x[0] + 5, x[1] + 5, x[2] + 5));
	}

	@Test public void colourSchemesGiveTheSystemColoursOrAddToTheirChannels() {
		for (int i = 0; i < schemes.length; ++i) {
			// The lambda can only capture an effectively final local, not the loop counter i.
			final Browser scheme = schemes[i];
			waitFor(() -> background(scheme), SCHEMES[i]);
		}
	}

	@Test public void aMoveLeavesTheSelectedTabAndAPressSelects() {
		int[] x = lefts(bar, TABS);
		// Pressing Help selects it; the hover then leaves the bar and rests on Shop, which must
		// not stay raised.
		mouse(bar, MouseEvent.MOUSE_PRESSED, x[3] + 5, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		hover(bar, x[2] + 5);
		List<Boolean> raised = new ArrayList<Boolean>();
		BufferedImage image = painted(bar);
		for (int a = 0; a < TABS.length; ++a) raised.add(image.getRGB(x[a] + 8, 2) == new Color(255, 204, 255).getRGB());
		assertEquals(Arrays.asList(false, false, false, true), raised);
	}

	static Browser open(File folder, String... params) throws Exception {
		// Every browser is 25 pixels high, matching the image height in painted.
		List<String> args = new ArrayList<String>(Arrays.asList(folder.getPath(), "height=25"));
		args.addAll(Arrays.asList(params));
		return Browser.open(args.toArray(new String[0]));
	}

	static <T> void waitFor(Supplier<T> value, T expected) {
		// Polls every 50 ms for up to 30 seconds; on timeout the final assertEquals reports the
		// last value seen.
		long end = System.currentTimeMillis() + 30000;
		while (! expected.equals(value.get()) && System.currentTimeMillis() < end) {
			try { Thread.sleep(50); } catch (InterruptedException e) {}
		}
		assertEquals(expected, value.get());
	}

	static BufferedImage painted(Browser browser) {
		// TYPE_INT_RGB makes every pixel opaque, so getRGB compares directly with Color.getRGB.
		BufferedImage image = new BufferedImage(browser.applet.getWidth(), 25, BufferedImage.TYPE_INT_RGB);
		browser.applet.paint(image.getGraphics());
		return image;
	}

	static Color background(Browser browser) {
		// Sampled 10 pixels in from the right edge at mid-height, past where the tabs are drawn.
		return new Color(painted(browser).getRGB(browser.applet.getWidth() - 10, 12));
	}

	/** The error text, and nothing past x=100: the loading notice is longer. */
	static boolean errorPanel(Browser browser) {
		// An all-white image returns false, as does any non-white pixel at x of 100 or more.
		BufferedImage image = painted(browser);
		boolean text = false;
		for (int x = 0; x < image.getWidth(); ++x) {
			for (int y = 0; y < image.getHeight(); ++y) {
				if (image.getRGB(x, y) == Color.white.getRGB()) continue;
				if (x >= 100) return false;
				text = true;
			}
		}
		return text;
	}

	/** The left edges of the tabs with these labels, and the right edge of the last. */
	static int[] lefts(Browser browser, String... labels) {
		// Uses the shown applet's graphics, which Browser.open makes available by showing the
		// frame. With widths of 30 and 25, two labels give {5, 51, 92}.
		FontMetrics fm = browser.applet.getGraphics().getFontMetrics();
		int[] x = new int[labels.length + 1];
		x[0] = 5;
		for (int a = 0; a < labels.length; ++a) x[a + 1] = x[a] + fm.stringWidth(labels[a]) + 16;
		return x;
	}

	static void mouse(Browser browser, int id, int x, int modifiers, int button) {
		// dispatchEvent handles the event on the calling thread, so any lines it causes are
		// recorded before it returns; y is always 12.
		browser.applet.dispatchEvent(new MouseEvent(browser.applet, id, 0, modifiers, x, 12, 1, false, button));
	}

	static void click(Browser browser, int x, int modifiers, int button) {
		mouse(browser, MouseEvent.MOUSE_PRESSED, x, modifiers, button);
		mouse(browser, MouseEvent.MOUSE_RELEASED, x, modifiers, button);
	}

	/** Leaves the bar, then moves to each x in turn. */
	static List<String> hover(Browser browser, int... xs) {
		return sent(browser, () -> {
			// Leaving first clears any tab left under the mouse by an earlier test, so the first
			// move always reports its status.
			mouse(browser, MouseEvent.MOUSE_EXITED, -1, 0, MouseEvent.NOBUTTON);
			for (int x : xs) mouse(browser, MouseEvent.MOUSE_MOVED, x, 0, MouseEvent.NOBUTTON);
		});
	}

	/** The lines that the browser is sent while the action runs. */
	static List<String> sent(Browser browser, Runnable action) {
		int before = browser.lines.size();
		action.run();
		// A synchronized list must be locked by hand while a view of it is copied.
		synchronized (browser.lines) {
			return new ArrayList<String>(browser.lines.subList(before, browser.lines.size()));
		}
	}
}
