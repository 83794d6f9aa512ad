/*
 * Drives the app the way a user would and checks what the screen and the shared model show after
 * each step. Each test builds ActJoseki through its lifecycle, then sends touches through the
 * window's decor view to the toolbar and the board, or clicks options-menu items. It reads back
 * the status-bar and comment texts and the state of BwKjdApp.jodic(), and samples pixels of the
 * board drawn into a bitmap. Board points become view pixels through goban.env().m2p, so the pixel
 * checks follow the board's current size and margins. The steps within a test depend on their
 * order, because each tap moves the current node.
 */
package mco.prj.app.bwkjd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The app as a user runs it: the launcher activity, touches on the toolbar and the board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
	// toolbar buttons from the left
	private static final int START = 0, BACK = 1, FWD = 2, END = 3, UP = 4, DOWN = 5, TENUKI = 6;

	/**
	 * Set by start(), which every test calls before touching them; a second start() replaces them
	 * with a fresh activity.
	 */
	private ActJoseki act;
	private ViewGoban goban;
	private ViewTbxVcr vcr;

	private void start() {
		// setup() takes the activity through create, start, resume and visible, so its views are
		// attached and can report sizes and window positions for btnX and touch.
		act = Robolectric.buildActivity(ActJoseki.class).setup().get();
		goban = act.findViewById(R.id.gobanView);
		vcr = act.findViewById(R.id.vcrTbxView);
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return act.findViewById(id).getVisibility();
	}

	private static void idle(long ms) {
		// Moves the main looper's clock ahead by ms and runs the tasks due by then, such as the
		// toolbar's delayed repeat.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** a finger at x, y within view v, dispatched through the window */
	private void touch(View v, int action, float x, float y) {
		int[] loc = new int[2];
		// The view's offset in the window turns view-relative x, y into the window coordinates
		// that the decor view expects.
		v.getLocationInWindow(loc);
		long t = SystemClock.uptimeMillis();
		// Going through the decor view lets normal hit testing pick the view under the point, so a
		// hidden or covered view misses the event as it would on a device.
		act.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, loc[0] + x, loc[1] + y, 0));
	}

	/** 32 px buttons with 5 px on each side; the two separators share the width left over */
	private float btnX(int btn) {
		// The leftover width is split as in ViewTbx._place: a 480 px toolbar gives (480 - 294) / 2
		// = 93 px per separator.
		int sep = (vcr.getWidth() - 7 * 42) / 2;
		// 21 is half of a 42 px cell, so the result is a button's centre; with sep 93, UP lands at
		// 21 + 168 + 93 = 282 and TENUKI at 21 + 252 + 186 = 459.
		return 21 + 42 * btn + (btn >= UP ? sep : 0) + (btn >= TENUKI ? sep : 0);
	}

	private void tap(int btn) {
		// ViewTbx finds the button from x alone, so y only has to fall inside the toolbar's row.
		touch(vcr, MotionEvent.ACTION_DOWN, btnX(btn), 16);
		touch(vcr, MotionEvent.ACTION_UP, btnX(btn), 16);
	}

	private void touchBoard(int action, int x, int y) {
		touch(goban, action, goban.env().m2p(x), goban.env().m2p(y));
	}

	/** the board as drawn, redrawn from the model */
	private Bitmap shot() {
		// Marking the model's board changed makes the next draw repaint from the model.
		BwKjdApp.jodic().goban.markChanged();
		return draw();
	}

	/** the board as drawn; a changed model would clear the hint */
	private Bitmap draw() {
		// Under native graphics mode the canvas renders real pixels, so getPixel reads what the
		// view drew.
		Bitmap b = Bitmap.createBitmap(goban.getWidth(), goban.getHeight(), Bitmap.Config.ARGB_8888);
		goban.draw(new Canvas(b));
		return b;
	}

	/** the pixel a quarter cell right and below point x, y of the screen's board, off its lines */
	private int px(Bitmap b, int x, int y) {
		// q is one cell in pixels; with q = 24 the sample sits 6 px right of and 6 px below the
		// intersection, clear of the grid lines.
		float q = goban.env().m2p(1) - goban.env().m2p(0);
		return b.getPixel((int) (goban.env().m2p(x) + q / 4), (int) (goban.env().m2p(y) + q / 4));
	}

	/** the pixel at point x, y of the screen's board */
	private int at(Bitmap b, int x, int y) {
		// Used for marks drawn centred on the intersection, such as the last-move and not-OK
		// marks.
		return b.getPixel((int) goban.env().m2p(x), (int) goban.env().m2p(y));
	}

	/** the pixels of the cell around point x, y */
	private int[] cell(Bitmap b, int x, int y) {
		// With a 24 px cell, d = 12, giving a 24 x 24 square of 576 pixels; any letter, number or
		// mark in it changes the array.
		int d = (int) ((goban.env().m2p(1) - goban.env().m2p(0)) / 2);
		int[] p = new int[4 * d * d];
		b.getPixels(p, 0, 2 * d, (int) goban.env().m2p(x) - d, (int) goban.env().m2p(y) - d, 2 * d, 2 * d);
		return p;
	}

	private Bitmap flipDIcon() {
		return ((BitmapDrawable) shadowOf(act).getOptionsMenu().findItem(R.id.action_flip_d).getIcon()).getBitmap();
	}

	private static int gray(int c) {
		// Mean of the three channels, from 0 to 255; a lower value is darker.
		return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
	}

	@Test
	public void startShowsTheDictionaryRoot() {
		start();
		assertEquals("Joseki dictionary", act.getTitle().toString());
		assertSame(BwKjdApp.jodic().game.root, BwKjdApp.jodic().game.cur);
		assertEquals("", text(R.id.sbMoveNoScore));
		assertTrue(text(R.id.etComment).startsWith("Sample joseki dictionary. Black starts in the top right"));
		assertEquals(View.VISIBLE, visibility(R.id.sbTurnBlack));
		assertEquals(View.GONE, visibility(R.id.sbTurnWhite));
		assertEquals("0 ", text(R.id.sbCapBlack));
		assertEquals("0", text(R.id.sbCapWhite));
		// the first moves (pd, qd, qc) are lettered, other points are not
		Bitmap lettered = shot();
		// Turning variation display off gives the same board without letters, so only the cells of
		// the next moves differ.
		goban.setShowVars(0);
		Bitmap plain = shot();
		assertFalse(Arrays.equals(cell(lettered, 15, 3), cell(plain, 15, 3)));
		assertFalse(Arrays.equals(cell(lettered, 16, 2), cell(plain, 16, 2)));
		assertArrayEquals(cell(lettered, 3, 15), cell(plain, 3, 15));
	}

	@Test
	public void toolbarStepsThroughTheDictionary() {
		start();
		tap(BACK); // disabled at the root
		assertSame(BwKjdApp.jodic().game.root, BwKjdApp.jodic().game.cur);
		tap(FWD);
		assertEquals("Move 1", text(R.id.sbMoveNoScore));
		assertTrue(text(R.id.etComment).startsWith("Black takes the 4-4 point"));
		tap(FWD);
		// After the second move, DOWN and UP step among that move's siblings.
		tap(DOWN);
		assertEquals("White invades at the 3-3 point.", text(R.id.etComment));
		tap(UP);
		assertTrue(text(R.id.etComment).startsWith("White approaches from the left"));
		// TENUKI goes to a tenuki node, which is counted as move 3.
		tap(TENUKI);
		assertEquals("Tenuki 3", text(R.id.sbMoveNoScore));
		tap(FWD);
		assertEquals("Move 4", text(R.id.sbMoveNoScore));
		tap(START); // back to the variation's start, the tenuki
		assertEquals("Black plays elsewhere: tenuki.", text(R.id.etComment));
		tap(START);
		assertEquals("", text(R.id.sbMoveNoScore));
		// END follows the first line to its last move.
		tap(END);
		assertTrue(text(R.id.etComment).startsWith("White extends along the top"));
		tap(BACK);
		assertEquals("Move 3", text(R.id.sbMoveNoScore));
		tap(START);
		// holding forward repeats it up to the line's end
		touch(vcr, MotionEvent.ACTION_DOWN, btnX(FWD), 16);
		idle(1000);
		touch(vcr, MotionEvent.ACTION_UP, btnX(FWD), 16);
		assertEquals("Move 4", text(R.id.sbMoveNoScore));
	}

	@Test
	public void touchingTheBoardPlaysDictionaryMoves() {
		start();
		// The board colour under the point before any stone, used as the reference for the
		// preview.
		int kaya = px(shot(), 16, 2);
		touchBoard(MotionEvent.ACTION_DOWN, 16, 2);
		// During the press the point is previewed more than 40 grey levels darker than the bare
		// board.
		assertTrue(gray(px(shot(), 16, 2)) < gray(kaya) - 40); // the black stone's preview
		idle(200);
		touchBoard(MotionEvent.ACTION_UP, 16, 2);
		assertEquals("Black takes the 3-3 point: secure but low.", text(R.id.etComment));
		assertEquals(Color.BLACK, px(shot(), 16, 2));

		touchBoard(MotionEvent.ACTION_DOWN, 16, 2); // occupied: the not-OK mark
		int mark = at(shot(), 16, 2);
		// A strong red with little green.
		assertTrue(Color.red(mark) > 200 && Color.green(mark) < 80);
		idle(200);
		touchBoard(MotionEvent.ACTION_UP, 16, 2);
		touchBoard(MotionEvent.ACTION_DOWN, 3, 3);
		idle(200);
		touchBoard(MotionEvent.ACTION_UP, 3, 3); // not in the dictionary
		assertEquals("Black takes the 3-3 point: secure but low.", text(R.id.etComment));

		// At the line's end every board touch only raises a toast.
		tap(END);
		touchBoard(MotionEvent.ACTION_DOWN, 3, 3);
		assertEquals("no more moves", ShadowToast.getTextOfLatestToast());
		// The toast's message view comes from ShadowTextToast, which gives text toasts the view
		// Android would.
		TextView msg = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
		assertEquals(android.view.Gravity.CENTER, msg.getGravity());
		idle(200);
		touchBoard(MotionEvent.ACTION_UP, 3, 3);
		// A click on the status bar cancels the shown toast.
		act.findViewById(R.id.statusBar).performClick();
		assertTrue(((ShadowToast) Shadow.extract(ShadowToast.getLatestToast())).isCancelled());
	}

	@Test
	public void flipsTurnTheBoardAndAreReplayedAtTheNextStart() {
		start();
		// The top-left corner before any flip, used to see pd's letter arrive there.
		int[] corner = cell(shot(), 3, 3);
		assertTrue(flipDIcon().sameAs(BitmapFactory.decodeResource(act.getResources(), R.drawable.action_flip_d2)));
		shadowOf(act).clickMenuItem(R.id.action_flip_h);
		assertTrue(text(R.id.etComment).contains("Black starts in the top left corner"));
		assertFalse(Arrays.equals(corner, cell(shot(), 3, 3))); // pd's letter is now there
		// The flip-diagonal icon changes after a short delay, so the looper has to run first.
		idle(100);
		assertTrue(flipDIcon().sameAs(BitmapFactory.decodeResource(act.getResources(), R.drawable.action_flip_d1)));

		// Set directly on the model, so that after the colour flip the 2 must appear under White's
		// captures.
		BwKjdApp.jodic().goban.capturedB = 2;
		shadowOf(act).clickMenuItem(R.id.action_flip_bw);
		assertTrue(text(R.id.etComment).contains("White starts in the top left corner"));
		assertEquals(View.VISIBLE, visibility(R.id.sbTurnWhite));
		assertEquals("0 ", text(R.id.sbCapBlack));
		assertEquals("2", text(R.id.sbCapWhite));

		// A new activity restores the saved flips on the shared model, so the comment keeps its
		// flipped words.
		start();
		assertTrue(goban.flippedH() && goban.flippedBW() && !goban.flippedV() && !goban.flippedD());
		assertTrue(text(R.id.etComment).contains("White starts in the top left corner"));
	}

	@Test
	public void tappingTheCommentRollsTheBarsAwayAndBack() {
		start();
		act.findViewById(R.id.etComment).performClick();
		// Lets the bars' roll-away finish before their visibility is read.
		idle(500);
		assertEquals(View.GONE, vcr.getVisibility());
		assertEquals(View.GONE, visibility(R.id.statusBar));
		act.findViewById(R.id.etComment).performClick();
		idle(500);
		assertEquals(View.VISIBLE, vcr.getVisibility());
		assertEquals(View.VISIBLE, visibility(R.id.statusBar));
	}

	@Test
	public void boardDisplayOptions() {
		start();
		Model m = BwKjdApp.jodic();
		GobanPaintEnv env = goban.env();
		// variations as ghosts, in the colours on screen
		goban.setShowVars(21);
		// The ghost at pd is dark while Black is shown as Black, and light once colours are
		// flipped.
		assertTrue(gray(px(shot(), 15, 3)) < 140);
		goban.flipBW();
		assertTrue(gray(px(shot(), 15, 3)) > 180);
		goban.flipBW();
		goban.setShowVars(0);
		// the hint area holds the next move
		int kaya = px(shot(), 15, 3);
		goban.toggleHint();
		// draw() is used rather than shot(), since marking the model changed would clear the hint
		// just turned on.
		int hint = px(draw(), 15, 3);
		assertTrue(Color.blue(hint) > Color.red(hint) && Color.red(kaya) > Color.blue(kaya));
		goban.clearHint();

		m.fwd();
		m.fwd();
		m.fwd(); // B qf after pd and nc
		// The orange last-move mark sits on the intersection of qf.
		assertEquals(0xffff8000, at(shot(), 16, 5)); // the last-move mark
		goban.suppressLastMove(true);
		assertEquals(Color.BLACK, at(shot(), 16, 5));
		int[] unnumbered = cell(shot(), 13, 2);
		goban.setMoveNumbering("003"); // labels nc 2 and pd 1
		assertFalse(Arrays.equals(unnumbered, cell(shot(), 13, 2)));

		m.fwd(); // W kc, labelled A at qj
		Bitmap marked = shot();
		goban.suppressMarkup(true);
		assertFalse(Arrays.equals(cell(marked, 16, 9), cell(shot(), 16, 9)));

		float x0 = env.m2p(0);
		goban.showCoords(true);
		// Showing coordinates moves the board inward, leaving room for the labels.
		assertTrue(env.m2p(0) > x0);

		goban.setHandi(6); // corners and the two side points, not the centre
		int[] xs = new int[6], ys = new int[6];
		goban.getHandiCoords(xs, ys);
		for (int i = 0; i < 6; i++)
			assertEquals(Goban.M_BLACK, m.goban.moku[xs[i]][ys[i]]);
		// With six handicap stones the centre point stays empty while the side point at 15, 9 is
		// filled.
		assertEquals(Goban.M_EMPTY, m.goban.moku[9][9]);
		assertEquals(Goban.M_BLACK, m.goban.moku[15][9]);
	}

	@Test
	public void commentWordsFollowEachFlipCombination() {
		start();
		String[] menu = {"V", "D", "H", "BW"};
		int[] ids = {R.id.action_flip_v, R.id.action_flip_d, R.id.action_flip_h, R.id.action_flip_bw};
		// Flips accumulate: each expected text is for V, then V with D, then V, D and H, then all
		// four.
		String[] want = {"Black starts in the bottom right", "Black starts in the right bottom",
				"Black starts in the left bottom", "White starts in the left bottom"};
		for (int i = 0; i < ids.length; i++) {
			shadowOf(act).clickMenuItem(ids[i]);
			assertTrue(menu[i] + ": " + text(R.id.etComment), text(R.id.etComment).contains(want[i]));
		}
	}

	@Test
	public void savedSettingsAreAppliedAtStart() {
		// Written before the application's onCreate is run again, so the start reads them.
		PreferenceManager.getDefaultSharedPreferences(BwKjdApp.i).edit()
				.putBoolean(G.S_VCRBOTTOM, true).putInt(G.S_STYLE, StyleMgr.NIGHT).apply();
		BwKjdApp.i.onCreate();
		start();
		ViewGroup frame = (ViewGroup) vcr.getParent();
		// With the toolbar at the bottom it is the last child of its parent.
		assertSame(vcr, frame.getChildAt(frame.getChildCount() - 1));
		assertEquals(StyleMgr.NIGHT, BwKjdApp.i.styleMgr.curStyle());
	}

	@Test
	public void toolbarButtonsAreEnabledAsTheLineAllows() {
		start();
		Model m = BwKjdApp.jodic();
		// Entries follow the order of ids: back to start, back, forward, to end, up, down, tenuki.
		boolean[] root = {false, false, true, true, false, false, false};
		boolean[] inLine = {true, true, true, true, false, true, true}; // W nc: siblings below, a tenuki child
		boolean[] atEnd = {true, true, false, false, false, false, false};
		int[] ids = {ViewTbxVcr.ID_BWD_END, ViewTbxVcr.ID_BWD, ViewTbxVcr.ID_FWD, ViewTbxVcr.ID_FWD_END,
				ViewTbxVcr.ID_UP, ViewTbxVcr.ID_DN, ViewTbxVcr.ID_TENUKI};
		for (boolean[] want : new boolean[][] {root, inLine, atEnd}) {
			for (int i = 0; i < ids.length; i++)
				assertEquals("button " + i, want[i], vcr.doCheckEnabled(ids[i]));
			// Compared by identity, so only the root row is followed by two forward steps; the
			// rows after that are followed by a jump to the line's end.
			if (want == root) {
				m.fwd();
				m.fwd();
			} else {
				m.fwd_end();
			}
		}
	}
}
