/*
 * Runs the model layer with no UI: reading SGF into a Model with its Games and Node tree, writing
 * the tree back, moving through it, editing it, and checking Goban's rules and scoring. Points are
 * x, the column, then y, the row, both from 0. SGF letters a to z give 0 to 25 and capitals
 * continue from 26, so playBlack(27, 28) is written as B[BC]. moku is indexed [x][y].
 */
package mco.prj.app.bwkjd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model as a caller runs it: a Model built from SGF text, its Game, Node and Goban. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	/**
	 * Two games on one line each; the first branches three ways after W[gg].
	 */
	private static final String TREE = "(;SZ[9]C[first];B[cc];W[gg](;B[gc];W[cg])(;B[cg];W[gc])(;B[ee]))\n(;SZ[9]C[second])";

	/**
	 * Returns the SgfException's message, and fails the test if the text parses.
	 */
	private static String sgfError(String sgf) {
		try {
			new Model(sgf);
		} catch (SgfException e) {
			return e.getMessage();
		}
		fail("parsed: " + sgf);
		return null;
	}

	/** a board from rows of '.', 'B' and 'W', top row first */
	private static void setStones(Goban g, String... rows) {
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++)
				g.moku[x][y] = ".BW".indexOf(rows[y].charAt(x));
	}

	@Test
	public void readsSgfAndGivesTheTextBack() throws SgfException {
		Model m = new Model(TREE);
		assertEquals(2, m.games.size());
		assertEquals(9, m.goban.size);
		assertEquals("first", m.game.root.get("C"));
		// Unedited text comes back exactly, both games included.
		assertEquals(TREE, m.sgfString());
		m.fwd();
		// W[ee] after B[cc] is not in the tree, so it is added as a second child after W[gg].
		m.playOrReplay(false, 4, 4);
		m.game.cur.set("C", "a]b\\c");
		String edited = m.sgfString();
		// In the written text, ']' and '\' inside a value are each preceded by a backslash.
		assertTrue(edited, edited.contains("W[ee]") && edited.contains("C[a\\]b\\\\c]")
				&& edited.endsWith("\n(;SZ[9]C[second])"));
		Model again = new Model(edited);
		// next(1) picks the second child of B[cc], the W[ee] added above.
		assertEquals("a]b\\c", again.game.root.next().next(1).get("C"));
		again.fwd();
		again.game.cur.setSgf("AB[aa]"); // a move node read from its slice of the text
		assertFalse(again.game.cur.isMove());
		// The replaced node text is written in place, with the node's children following it.
		assertTrue(again.sgfString().contains(";AB[aa](;W[gg]"));
		Model big = new Model(30);
		big.playBlack(27, 28);
		assertEquals(27, big.game.cur.xMv());
		assertTrue(big.sgfString().contains(";B[BC])"));
	}

	@Test
	public void sgfErrorsAndSizeChecks() {
		assertEquals("SGF error 1", sgfError("no tree"));
		assertEquals("SGF error 2", sgfError("(;C[open"));
		assertEquals("SGF error 3", sgfError("(;B[aa](;W[bb]);B[cc])"));
		StringBuilder deep = new StringBuilder("(;C[x]");
		for (int i = 0; i < 101; i++)
			deep.append("(;C[x]");
		assertEquals("SGF error 4", sgfError(deep.toString()));
		assertEquals("SGF error 5", sgfError("(;C[x]())"));
		assertEquals("SGF error 6", sgfError("(;C[x];B[aa]"));
		assertEquals("Board size 30 is not within 5 to 25", sgfError("(;SZ[30])"));
		assertEquals("Illegal board size: big", sgfError("(;SZ[big])"));
	}

	@Test
	public void commentEscapesAndOldKeys() throws SgfException {
		// In SGF terms the comment holds \], \\ and a backslash-newline; the last is dropped when
		// read, giving "a]b\cd".
		Model m = new Model("(;C[a\\]b\\\\c\\\nd]L[aa][bb]M[cc])");
		Node root = m.game.root;
		assertEquals("a]b\\cd", root.get("C"));
		assertEquals(19, m.goban.size); // no SZ
		// The old L and M keys are read as LB letters A, B and as a TR triangle.
		assertEquals("aa:A", root.get("LB"));
		assertEquals("cc", root.get("TR"));
		assertEquals(3, m.goban.markup().size());
		for (Markup mk : m.goban.markup())
			assertEquals(mk.x == 0 ? "A" : mk.y == 1 ? "B" : null, mk.text);
	}

	@Test
	public void passesInNodes() throws SgfException {
		// B[] is empty, and jj and ak fall outside a 9-line board, so all three are read as
		// passes.
		Model m = new Model("(;SZ[9];B[];W[jj];B[ak];W[ee])");
		for (int i = 0; i < 3; i++) {
			m.fwd();
			assertTrue("move " + i, m.game.cur.isPassMove());
			assertEquals(-1, m.game.cur.xMv());
		}
		m.fwd();
		assertFalse(m.game.cur.isPassMove());
		assertTrue(m.game.nextTurnBlack());
		// The three passes count as moves, making W[ee] move 4.
		assertEquals(4, m.game.curMoveNo);
	}

	@Test
	public void navigatesLinesVariationsAndGames() throws SgfException {
		Model m = new Model(TREE);
		m.fwd_end();
		assertEquals("cg", m.game.cur.get("W"));
		// curLine holds the child index chosen at each step, all 0 along the first line.
		assertEquals("0,0,0,0,0,0", m.curLine());
		m.bwd();
		m.next_sib();
		assertEquals("cg", m.game.cur.get("B"));
		// Switching to the sibling B[cg] undoes the other branch's stones, so gc is empty.
		assertEquals(Goban.M_BLACK, m.goban.moku[2][6]);
		assertEquals(Goban.M_EMPTY, m.goban.moku[6][2]);
		m.next_sib();
		m.prev_sib();
		m.fwd();
		assertEquals("0,0,0,0,1,0", m.curLine());
		m.bwd_start_var();
		assertEquals("cg", m.game.cur.get("B"));
		m.bwd_end();
		assertSame(m.game.root, m.game.cur);
		// Index 2 in the list picks the third variation, B[ee].
		m.playLineFromStart(G.intArrFromString("0,0,0,0,2"));
		assertEquals("ee", m.game.cur.get("B"));
		assertEquals(3, m.game.curMoveNo);
		assertEquals(1, m.nextGame());
		assertEquals("second", m.game.cur.get("C"));
		assertEquals(2, m.nextGame());
		assertEquals(0, m.prevGame());
		assertEquals("first", m.game.cur.get("C"));
	}

	@Test
	public void boardStackFollowsStepsBackStartsAndSiblings() throws SgfException {
		Model m = new Model("(;SZ[9];W[aa];B[ba];W[ee](;B[ab];W[ff])(;B[cc]))");
		m.fwd_end();
		// B[ab] removes White's corner stone, which had lost its last liberty to B[ba].
		assertEquals(Goban.M_EMPTY, m.goban.moku[0][0]); // captured by B[ab]
		assertEquals(1, m.goban.capturedB);
		assertEquals(5, m.line.size());
		m.bwd();
		m.next_sib();
		assertEquals(Goban.M_WHITE, m.goban.moku[0][0]);
		assertEquals(0, m.goban.capturedB);
		// The line holds one entry per step from the root: 5 at W[ff], 4 at its parent's sibling
		// B[cc].
		assertEquals(4, m.line.size());
		m.prev_sib();
		m.fwd();
		m.bwd_start_var(); // no variation start on the way: back to the root
		assertSame(m.game.root, m.game.cur);
		assertEquals(Goban.M_EMPTY, m.goban.moku[0][0]);
		assertEquals(0, m.line.size());
	}

	@Test
	public void editsTheTree() throws SgfException {
		Model m = new Model("(;SZ[9];B[cc](;W[gg])(;W[gc]))");
		m.fwd();
		Node bcc = m.game.cur;
		// gc is already the second child of B[cc], so that node becomes current and no node is
		// added.
		assertTrue(m.playOrReplay(false, 6, 2)); // already there
		assertSame(bcc.next(1), m.game.cur);
		m.bwd();
		assertFalse(m.playOrReplay(false, 2, 2)); // occupied
		assertTrue(m.playOrReplay(false, 4, 4));
		assertEquals(3, bcc.allNext().size());
		// Promotion makes the new W[ee] the first child.
		m.game.promoteCurVar();
		assertSame(m.game.cur, bcc.next());

		m.putMarkup(new Markup(1, 1, Markup.T.CIRCLE));
		assertEquals("bb", m.game.cur.get("CR"));
		// A label on the same point replaces the circle.
		m.putMarkup(new Markup(1, 1, "Z"));
		assertNull(m.game.cur.get("CR"));
		assertEquals("bb:Z", m.game.cur.get("LB"));
		m.delMarkup(1, 1);
		assertNull(m.game.cur.get("LB"));
		assertFalse(m.sgfString().contains("LB"));
		assertTrue(m.goban.markup().isEmpty());

		m.toggleTurn(); // Black was to play
		assertEquals("W", m.game.cur.get("PL"));
		assertFalse(m.game.nextTurnBlack());
		assertTrue(m.setupStone(0, 0, 1));
		assertEquals("aa", m.game.cur.get("AB"));
		assertTrue(m.moveStone(0, 0, 8, 8));
		assertEquals("ii", m.game.cur.get("AB"));
		assertEquals(Goban.M_BLACK, m.goban.moku[8][8]);
		assertEquals(Goban.M_EMPTY, m.goban.moku[0][0]);
		assertFalse(m.moveStone(4, 4, 2, 2)); // W[ee] onto B[cc]
		assertEquals(Goban.M_WHITE, m.goban.moku[4][4]);

		m.bwd_del();
		assertNull(m.game.cur.next());
		assertTrue(m.sgfString().contains(";W[ee]"));
		assertFalse(m.sgfString().contains("AB"));

		m = new Model("(;SZ[9];AE[bb];W[bb])");
		m.fwd();
		// The AE point stays empty because the next node plays there.
		assertFalse(m.setupStone(1, 1, 1)); // W[bb] would land on it
		assertEquals("bb", m.game.cur.get("AE"));
		assertEquals(Goban.M_EMPTY, m.goban.moku[1][1]);

		// nodes not read yet
		m = new Model("(;SZ[9];AB[cc]TW[aa];AE[bb];W[dd]TR[ee];B[ff])");
		Node n1 = m.game.root.next(), n2 = n1.next(), n3 = n2.next(), n4 = n3.next();
		// The edits below work on nodes whose text has not been read yet; the expected text shows
		// TW, AE[bb] and TR[ee] gone, leaving one empty node.
		n1.clearTerritory();
		n1.updateSgf();
		n2.clearSetupAt("bb");
		n3.delVal("TR", "ee");
		assertTrue(n4.hasStone(5, 5));
		assertEquals("(;SZ[9];AB[cc];;W[dd];B[ff])", m.sgfString());
	}

	@Test
	public void capturesKoAndSuicide() {
		Goban g = new Goban(9);
		// Black walls in the top-left corner; rows 4 to 6 set up a ko at x 5 and 6 of row 5; the
		// bottom rows hold two white stones under black ones.
		setStones(g,
				".B",
				"BB",
				"",
				"",
				".....BW",
				"....BW.W",
				".....BW",
				"BB",
				"WW");
		assertFalse(g.isLegalWhite(0, 0)); // suicide
		assertTrue(g.isLegalBlack(0, 0));
		assertFalse(g.isLegalBlack(1, 0)); // occupied
		// B at 2, 8 takes the last liberty of the two white stones.
		g.playBlack(2, 8);
		assertEquals(2, g.capturedB);
		assertEquals(Goban.M_EMPTY, g.moku[0][8]);
		// The single white stone at 5, 5 is captured, and the lone black stone at 6, 5 is left
		// with one liberty, which makes the ko.
		g.playBlack(6, 5);
		assertEquals(Goban.M_EMPTY, g.moku[5][5]);
		assertEquals(3, g.capturedB);
		assertFalse(g.isLegalWhite(5, 5)); // ko
		g.playWhite(8, 0);
		assertTrue(g.isLegalWhite(5, 5)); // it captures, so it needs no liberty
		g.playWhite(5, 5);
		assertEquals(Goban.M_EMPTY, g.moku[6][5]);
		assertEquals(1, g.capturedW);
	}

	/**
	 * Black holds column 1 with a white stone inside at 0, 2; White holds column 3; columns 2 and
	 * 4 are empty.
	 */
	private static final String[] SCORED = {
			".B.W.",
			"BB.W.",
			"WB.W.",
			".B.W.",
			".B.W."};

	@Test
	public void scoresFinallyWithDeadStonesAndSeki() {
		Model m = new Model(5);
		Goban g = m.goban;
		setStones(g, SCORED);
		g.scoreFinal();
		g.markUnmarkDeadFinal(0, 2); // the white stone is dead
		g.markUnmarkDeadFinal(0, 0); // no one's point
		g.countScore();
		// Black's 2 are 0, 3 and 0, 4; the dead stone is counted apart in scDeadB; White's 5 are
		// column 4.
		assertEquals(2, g.scTerritoryB);
		assertEquals(1, g.scDeadB);
		assertEquals(5, g.scTerritoryW);
		assertEquals(Goban.M_SEKI, g.terr[0][0]);
		Locale locale = Locale.getDefault();
		// A decimal comma in the default locale must not change the result text.
		Locale.setDefault(Locale.GERMANY); // a decimal comma
		try {
			m.storeScore(); // White 5 + 5.5 komi, Black 2 + 2 for the dead stone
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("W+6.5", m.game.root.get("RE"));
		assertEquals("ac", m.game.cur.get("TB"));
		assertEquals("ea", m.game.cur.get("TW"));
	}

	@Test
	public void estimatesTerritoryAndWritesEachResult() {
		Model m = new Model(5);
		Goban g = m.goban;
		setStones(g, SCORED);
		g.clearMark();
		g.markUnmarkDeadEst(0, 2);
		g.scoreEst(); // column 2 is as near to both
		// With no mark, 0, 0 also counts for Black: 3 points, plus 2 for the dead stone, makes 5
		// against White's 5.
		assertEquals(3, g.scTerritoryB);
		assertEquals(1, g.scDeadB);
		assertEquals(5, g.scTerritoryW);
		// 5 against 5: komi 5.5 gives W+5.5, -0.5 gives B+0.5, and 0 gives the tie "0".
		String[] komi = {"5.5", "-0.5", "0"}, result = {"W+5.5", "B+0.5", "0"};
		for (int i = 0; i < komi.length; i++) {
			m.game.root.set("KM", komi[i]);
			m.storeScore();
			assertEquals(result[i], m.game.root.get("RE"));
		}
	}
}
