/*
 * Drives He the way a browser host would: start builds it inside a Frame that is never shown, with
 * a proxy stub that serves parameters and records status text. Each test then calls He's event
 * handlers directly and checks public fields, button labels and pixels painted into an offscreen
 * 600x400 image. Runs start the integrating thread through the Run button and runUntil polls He's
 * time field, so every test that runs must stop or join that thread.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import static org.junit.Assert.*;

// Tests of He as a host runs it, under a display (xvfb-run).
public class HeTest {
	static final String START = "1.71155 0.0 2.1 0.0";	// the code's own starting point
	/**
	 * Last text passed to showStatus, written by the stub proxy; null until He reports anything.
	 */
	String status;
	/**
	 * Same size as He and shared by every paint call, so pixel checks see whatever the latest
	 * paint left there.
	 */
	BufferedImage screen = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);

	// plays the host: a displayable He of 600x400 with its parameters, then init
	He start(String coord, String delay) {
		final Map<String, String> param = new HashMap<String, String>();
		param.put("coord", coord);
		param.put("Delay", delay);
		He he = new He();
		Frame f = new Frame();
		f.add(he);
		// addNotify creates the peers without showing the Frame, which makes He displayable as it
		// would be under a host.
		f.addNotify();
		he.setSize(600, 400);
		// One proxy acts as both stub and context: getAppletContext returns the proxy itself, so
		// showStatus comes back into this handler, and every other call yields null.
		he.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {AppletStub.class, AppletContext.class}, (p, m, a) -> {
				if (m.getName().equals("getParameter")) return param.get(a[0]);
				if (m.getName().equals("getAppletContext")) return p;
				if (m.getName().equals("showStatus")) status = (String) a[0];
				return null;
			}));
		he.init();
		return he;
	}

	void paint(He he) {
		he.paint(screen.getGraphics());
	}

	void press(He he, Button b) {
		he.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
	}

	void mouse(He he, int x, int y) {
		he.mousePressed(new MouseEvent(he, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
	}

	Thread runUntil(He he, double s) throws InterruptedException {
		press(he, he.btRun);
		// Read only after the press, because the Run action is what creates the thread.
		Thread th = he.thIntegrate;
		// Polls every 5 ms until the time reaches s, the thread ends or 5 seconds pass, so a
		// stalled run fails its assertions instead of hanging the test.
		for (long end = System.currentTimeMillis() + 5000; he.t < s && th.isAlive()
				&& System.currentTimeMillis() < end; ) Thread.sleep(5);
		return th;
	}

	@Test public void startReadsParametersAndDrawsAxes() {
		He he = start("1 0 2 1", "7");
		// Worked from "1 0 2 1": (-16/1 - 15/4)/8 + 1/5 = -2.26875, the same value the status text
		// begins with.
		assertEquals(((0 - 16) / 1.0 + (1 - 16) / 4.0) / 8 + 1 / (1.0 + 4), he.E, 1e-12);
		assertEquals(7, he.delay);
		assertEquals("7", he.tfDelay.getText());
		assertEquals("0.001", he.tfDs.getText());
		paint(he);
		assertEquals(Color.lightGray.getRGB(), screen.getRGB(150, 390));
		assertEquals(Color.blue.getRGB(), screen.getRGB(150 + 50, 200));
		assertEquals(Color.red.getRGB(), screen.getRGB(150 - 100, 200 + 25));
		assertEquals(Color.white.getRGB(), screen.getRGB(150 - 100, 200 - 20));
		assertTrue(status.startsWith("E=-2.26875"));
	}

	@Test public void runDrawsAndStopEndsThread() throws Exception {
		He he = start(START, "1");
		double e0 = he.E;
		Thread th = runUntil(he, 0.3);
		assertEquals("Stop", he.btRun.getLabel());
		assertTrue(he.t >= 0.3);
		press(he, he.btRun);
		th.join(2000);
		assertFalse(th.isAlive());
		assertEquals("Run ", he.btRun.getLabel());
		assertEquals(e0, he.E, 1e-2);
		paint(he);
		assertTrue(status.startsWith("E="));
	}

	@Test public void runStopsItselfPastPmax() throws Exception {
		He he = start("1 8 2 0", "1");
		Thread th = runUntil(he, 1);
		th.join(2000);
		assertFalse(th.isAlive());
		// The thread ended by itself, with no Stop press, and bRun was cleared as well.
		assertFalse(he.bRun);
		assertEquals("Run ", he.btRun.getLabel());
	}

	@Test public void clearWipesTrace() {
		He he = start(START, "1");
		paint(he);
		assertEquals(Color.black.getRGB(), screen.getRGB(300 + 171, 400 - 210));
		mouse(he, 400, 100);
		paint(he);
		press(he, he.btClear);
		paint(he);
		assertEquals(Color.white.getRGB(), screen.getRGB(300 + 171, 400 - 210));
	}

	@Test public void mousePressSetsElectrons() {
		He he = start(START, "1");
		mouse(he, 400, 100);
		// A click right of column 150 sets electron 1: x 400 gives 2*250/100 = 5 and y 100 gives
		// 100/25 = 4, while electron 2 keeps its START values.
		assertEquals(2 * (400 - 150) / 100.0, he.Q1_1, 1e-12);
		assertEquals((200 - 100) / 25.0, he.P1_1, 1e-12);
		assertEquals(2.1, he.Q2_1, 1e-12);
		// A click left of column 150 sets electron 2 instead, with x mirrored: x 100 gives 1 and y
		// 250 gives 2.
		mouse(he, 100, 250);
		assertEquals(2 * (150 - 100) / 100.0, he.Q2_1, 1e-12);
		assertEquals((250 - 200) / 25.0, he.P2_1, 1e-12);
		assertEquals(5.0, he.Q1_0, 1e-12);
		assertEquals(((16 - 16) / 25.0 + (4 - 16) / 1.0) / 8 + 1 / 26.0, he.E, 1e-12);
	}

	void type(He he, String ds, String delay, int key) {
		he.tfDs.setText(ds);
		he.tfDelay.setText(delay);
		he.keyReleased(new KeyEvent(he.tfDs, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
	}

	@Test public void enterAppliesDsAndDelay() {
		He he = start(START, "1");
		type(he, "0.002", "5", KeyEvent.VK_A);
		assertEquals(0.001, he.ds, 0);
		type(he, "0.002", "5", KeyEvent.VK_ENTER);
		assertEquals(0.002, he.ds, 0);
		assertEquals(0.004, he.ds2, 1e-15);
		assertEquals(0.00025, he.ds8, 1e-15);
		assertEquals(5, he.delay);
		// A bad step value rejects the whole entry, delay 9 included, while a bad delay below
		// still lets its step value through.
		type(he, "x", "9", KeyEvent.VK_ENTER);
		assertEquals(0.002, he.ds, 0);
		assertEquals(5, he.delay);
		type(he, "0.003", "y", KeyEvent.VK_ENTER);
		assertEquals(0.003, he.ds, 0);
		assertEquals(5, he.delay);
	}

	@Test public void hostStopEndsThreadAndDestroyDropsMouse() throws Exception {
		He he = start(START, "1");
		Thread th = runUntil(he, 0.01);
		he.stop();
		th.join(2000);
		assertFalse(th.isAlive());
		// One mouse listener exists after init, and destroy must remove it.
		assertEquals(1, he.getMouseListeners().length);
		he.destroy();
		assertEquals(0, he.getMouseListeners().length);
	}
}
