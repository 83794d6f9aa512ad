package mco.prj.app.bwkjd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Layers:
 *
 * 0. terr[][] has the same size as the goban and corresponds 1:1 with the
 *    cells on the board.  It holds {@link #M_EMPTY}, {@link #M_BLACK},
 *    {@link #M_WHITE} or {@link #M_SEKI} for estimated or final territory
 *    and dead stones.  It may be null until territory is needed.
 *
 * 1. A list of {@linkplain Markup} objects representing an x & y coordinate
 *    along with a mark type or a text to draw at that position.
 *
 * 2. moku[][] has the same size as the goban and corresponds 1:1 with the
 *    cells on the board.  It holds {@link #M_EMPTY}, {@link #M_BLACK} or
 *    {@link #M_WHITE} for the current state of the board.
 *
 * @see Markup
 *
 */
public class Goban
{

	public static final int M_EMPTY = 0;
	public static final int M_BLACK = 1;
	public static final int M_WHITE = 2;

	/**
	 * Temporary mark for stones visited while checking a group's liberties.
	 */
	public static final int M_MARK = 3;
	public static final int M_SEKI = 4;
	public static final int M_EYE0 = 10;

	private boolean _changed = true;
	private List<Markup> _markup = new ArrayList<Markup>();

	public int koX = -1;
	public int koY = -1;
	public int capturedB = 0;
	public int capturedW = 0;

	public final int size;
	public int[][] moku;

	public int[][] terr = null; // overlay holding estimated or final territory
	public int scTerritoryB = 0;
	public int scTerritoryW = 0;
	public int scDeadB = 0;
	public int scDeadW = 0;

	public Goban(int nSize)
	{
		size = nSize;
		moku = new int[size][size];
		for (int y=0; y<size; ++y)
			for (int x=0; x<size; ++x)
				moku[x][y] = M_EMPTY;
	}

	private Goban(Goban src)
	{
		size = src.size;
		moku = new int[size][size];
		koX = src.koX;
		koY = src.koY;
		capturedB = src.capturedB;
		capturedW = src.capturedW;
		for (int iY=0; iY<size; ++iY)
		{
			System.arraycopy(src.moku[iY], 0, moku[iY], 0, size);
		}
		// Markup and territory are not copied, and _changed starts true.
		_markup = new ArrayList<Markup>();
		terr = null;
	}

	public Goban copy()
	{
		return new Goban(this);
	}

	public void clearMoku()
	{
		for (int y=0; y<size; ++y)
			for (int x=0; x<size; ++x)
				moku[x][y] = M_EMPTY;
	}

	public boolean changed()
	{
		boolean chg = _changed;
		_changed = false;
		// Reads and clears the flag, so each change is reported to one caller.
		return chg;
	}

	public void markChanged()
	{
		_changed = true;
	}

	public void markUnchanged()
	{
		_changed = false;
	}

	public List<Markup> markup()
	{
		return _markup;
	}

	/**
	 * Apply a node: black or white moves, setup stones, markup and territory.
	 */
	public void play(Node mv)
	{
		_markup.clear();
		terr = null;    // new mv == new territory overlay

		Node.Property p = new Node.Property();
		Iterator<Map.Entry<String, List<String>>> iP = mv.startPropFind();
		boolean terrFound = false;
		while ((iP = mv.nextProp(iP, p)) != null)
		{
			if (p.key.equals("B"))
			{
				// Only the first value of B or W is played.
				capturedB += _play(Sgf.x0(p.val.get(0)), Sgf.y0(p.val.get(0)), M_BLACK, M_WHITE);
			}
			else if (p.key.equals("W"))
			{
				capturedW += _play(Sgf.x0(p.val.get(0)), Sgf.y0(p.val.get(0)), M_WHITE, M_BLACK);
			}
			else if (p.key.equals("AB"))
			{
				_setAll(p.val, M_BLACK);
			}
			else if (p.key.equals("AW"))
			{
				_setAll(p.val, M_WHITE);
			}
			else if (p.key.equals("AE"))
			{
				_setAll(p.val, M_EMPTY);
			}
			else if (p.key.equals("TR"))
			{
				_markAll(p.val, Markup.T.TRIANGLE);
			}
			else if (p.key.equals("SQ"))
			{
				_markAll(p.val, Markup.T.SQUARE);
			}
			else if (p.key.equals("CR"))
			{
				_markAll(p.val, Markup.T.CIRCLE);
			}
			else if (p.key.equals("MA"))
			{
				_markAll(p.val, Markup.T.X);
			}
			else if (p.key.equals("LB"))
			{
				_markAll(p.val, Markup.T.TEXT);
			}
			else if (p.key.equals("TB"))
			{
				if (terrFound)
					terr = null;
				_markAllTerritory(p.val, M_BLACK);
			}
			else if (p.key.equals("TW"))
			{
				if (terrFound)
					terr = null;
				_markAllTerritory(p.val, M_WHITE);
			}
		}

		// _setAll does not set the flag, so setup stones rely on this.
		_changed = true;
	}

	private void _lazyCreateTerr()
	{
		if (terr == null)
			terr = new int[size][size];
	}

	private void _markAllTerritory(List<String> coords, int col)
	{
		_lazyCreateTerr();
		for (String c : coords)
		{
			// A non-negative x1 means the entry covers the rectangle x0,y0 to x1,y1 inclusive.
			// As in _setAll, points off the board are skipped.
			int x1 = Sgf.x1(c);
			if (x1 >= 0)
			{
				int y0 = Sgf.y0(c);
				int y1 = Sgf.y1(c);
				for (int x=Sgf.x0(c); x<=x1; ++x)
					for (int y=y0; y<=y1; ++y)
						if (x >= 0 && y >= 0 && x < size && y < size)
							terr[x][y] = col;
			}
			else
			{
				int x = Sgf.x0(c), y = Sgf.y0(c);
				if (x >= 0 && y >= 0 && x < size && y < size)
					terr[x][y] = col;
			}
		}
		_changed = true;
	}

	private void _markAll(List<String> coords, Markup.T type)
	{
		for (String c : coords)
		{
			if (type == Markup.T.TEXT)
				_markup.add(new Markup(Sgf.x0(c), Sgf.y0(c), Sgf.markupText(c)));
			else
				_markup.add(new Markup(Sgf.x0(c), Sgf.y0(c), type));
		}
		_changed = true;
	}

	public void playBlack(int x, int y)
	{
		_markup.clear();
		terr = null;    // new mv == new territory overlay
		capturedB += _play(x, y, M_BLACK, M_WHITE);
	}

	public void playWhite(int x, int y)
	{
		_markup.clear();
		terr = null;    // new mv == new territory overlay
		capturedW += _play(x, y, M_WHITE, M_BLACK);
	}

	public boolean isLegalBlack(int x, int y)
	{
		return _legal(x, y, M_BLACK, M_WHITE);
	}

	public boolean isLegalWhite(int x, int y)
	{
		return _legal(x, y, M_WHITE, M_BLACK);
	}

	// puts value me on every coordinate on the board
	private void _setAll(List<String> coords, int me)
	{
		for (String c : coords)
		{
			int x = Sgf.x0(c);
			int y = Sgf.y0(c);
			if (x >= 0 && y >= 0 && x < moku.length && y < moku[x].length)
				moku[x][y] = me;
		}
	}

	private int _play(int x, int y, int me, int opp)
	{
		int captured;
		// Every move, pass included, clears the ko point.
		koY = koX = -1;
		if (x < 0 || y < 0 || x >= size || y >= size)
		{
			// pass
			captured = 0;
			_changed = true;
		}
		else
		{
			// Overwrites whatever is at x, y, with no emptiness or legality check.
			moku[x][y] = me;
			captured = _findCaptures(x, y, me, opp);
			// Ko needs exactly one captured stone. Every on-board neighbour of the new stone must
			// also be the opponent or that captured stone, which is still M_MARK here. So this
			// test must run before _setMarkedGroup empties the captured points.
			if (captured == 1)
			{
				boolean ko = true;
				if (x > 0 && moku[x-1][y] != opp && moku[x-1][y] != M_MARK)
					ko = false;
				else if (y > 0 && moku[x][y-1] != opp && moku[x][y-1] != M_MARK)
					ko = false;
				else if (x < size-1 && moku[x+1][y] != opp && moku[x+1][y] != M_MARK)
					ko = false;
				else if (y < size-1 && moku[x][y+1] != opp && moku[x][y+1] != M_MARK)
					ko = false;
				if (ko)
				{
					// The captured stone is the only buffer entry, and its point becomes the ko
					// point.
					koX = groupX[0];
					koY = groupY[0];
				}
			}
			_setMarkedGroup(M_EMPTY);
			_changed = true;
		}
		return captured;
	}

	private boolean _legal(int x, int y, int me, int opp)
	{
		boolean res = false;

		if (x < 0 || y < 0)
		{
			// pass
			res = true;
		}
		else
		{

			int cur = moku[x][y];
			// Occupied points and the ko point are illegal for either colour. Only negative
			// coordinates count as a pass here, while _play also treats coordinates past the edge
			// as a pass.
			if (cur == M_EMPTY && (x != koX || y != koY))
			{
				moku[x][y] = me;
				res = _checkGroupHasLibs(x, y, me);
				_setMarkedGroup(me);

				// The own group's marks were restored above, so the opponent searches start from a
				// clean buffer. The move is legal exactly when some adjacent opponent group ends
				// without a liberty, which is why res is inverted.
				if (!res)
				{
					// Check whether the move captures an adjacent group
					res = true;

					if (x > 0 && moku[x-1][y] == opp)
						res = _checkGroupHasLibs(x - 1, y, opp);

					if (res && y > 0 && moku[x][y-1] == opp)
						res = _checkGroupHasLibs(x, y - 1, opp);

					if (res && x < size - 1 && moku[x+1][y] == opp)
						res = _checkGroupHasLibs(x + 1, y, opp);

					if (res && y < size - 1 && moku[x][y+1] == opp)
						res = _checkGroupHasLibs(x, y + 1, opp);

					_setMarkedGroup(opp);

					// return inverse
					res = !res;
				}

				// The trial stone is always removed again, so moku is unchanged on return.
				moku[x][y] = cur;
			}
		}
		return res;
	}

	public void set(int x, int y, int val)
	{
		if (moku[x][y] != val)
		{
			moku[x][y] = val;
			_changed = true;
		}
	}


	/**
	 * Shared by every Goban. It serves as the capture buffer, as the flood-fill stacks and, at
	 * indices 0 to 2, as neighbour counters indexed by colour. Its 625 slots bound boards to
	 * 25x25.
	 */
	private static int[] groupX = new int[25*25];
	private static int[] groupY = new int[25*25];
	private int groupCount = 0;


	/**
	 * Reset the territory overlay, creating it if needed; on stones only
	 * marks of the other colour are kept. */
	public void clearMark()
	{
		if (terr == null)
		{
			terr = new int[size][size];
			for (int x=0; x<size; ++x)
				for (int y=0; y<size; ++y)
					terr[x][y] = M_EMPTY;
		}
		else
		{
			for (int x=0; x<size; ++x)
				for (int y=0; y<size; ++y)
					if (moku[x][y] == M_EMPTY || moku[x][y] == terr[x][y])
						terr[x][y] = M_EMPTY;
		}
	}

	/**
	 * Guesstimate the score and mark the resulting territory on the goban.
	 * Each empty point goes to the colour of the nearest living stone;
	 * stones marked dead count for the other colour.
	 */
	public void scoreEst()
	{
		int iE = 0;
		int iB = 0;
		int iW = 0;
		scTerritoryW = 0;
		scTerritoryB = 0;
		scDeadW = 0;
		scDeadB = 0;

		// collect empty points and the stones counting for each colour
		int[] xaB = new int[size*size];
		int[] yaB = new int[size*size];
		int[] xaW = new int[size*size];
		int[] yaW = new int[size*size];
		for (int y=0; y<size; ++y)
			for (int x=0; x<size; ++x)
			{
				switch (moku[x][y])
				{
					case M_EMPTY:
						groupX[iE] = x;
						groupY[iE] = y;
						++iE;
						break;
					case M_BLACK:
						// terr must be non-null here, for example after clearMark. A stone
						// carrying the other colour's mark is dead and counts as a stone of that
						// colour when measuring distances.
						if (terr[x][y] == M_WHITE)
						{
							xaW[iW] = x;
							yaW[iW] = y;
							++iW;
							++scDeadW;
						}
						else
						{
							xaB[iB] = x;
							yaB[iB] = y;
							++iB;
						}
						break;
					case M_WHITE:
						if (terr[x][y] == M_BLACK)
						{
							xaB[iB] = x;
							yaB[iB] = y;
							++iB;
							++scDeadB;
						}
						else
						{
							xaW[iW] = x;
							yaW[iW] = y;
							++iW;
						}
						break;
				}
			}

		// Without empty points or without stones nothing is assigned and the scores stay zero.
		if (iE == 0 || iW + iB == 0)
			return;

		else if (iW == 0)
		{
			scTerritoryB = iE;
			for (int i=0; i<iE; ++i)
				terr[groupX[i]][groupY[i]] = M_BLACK;
		}
		else if (iB == 0)
		{
			scTerritoryW = iE;
			for (int i=0; i<iE; ++i)
				terr[groupX[i]][groupY[i]] = M_WHITE;
		}

		else
		{
			// assign each empty point by squared distance to the nearest stone
			int md2B;
			int md2W;
			// Exceeds every squared distance on the board. On 19x19 it is 722, against a maximum
			// of 2*18*18 = 648.
			int d2max = 2 * size * size;
			int d2;
			int iiW;
			int iiB;

			for (int i=0; i<iE; ++i)
			{
				md2B = d2max;
				for (iiB=0; iiB<iB; ++iiB)
				{
					d2 = ((xaB[iiB] - groupX[i])*(xaB[iiB] - groupX[i]))
							+ ((yaB[iiB] - groupY[i])*(yaB[iiB] - groupY[i]));
					if (d2 < md2B)
					{
						md2B = d2;
						// optimization
						if (d2 == 1)
							break;
					}
				}
				md2W = d2max;
				for (iiW=0; iiW<iW; ++iiW)
				{
					d2 = ((xaW[iiW] - groupX[i])*(xaW[iiW] - groupX[i]))
							+ ((yaW[iiW] - groupY[i])*(yaW[iiW] - groupY[i]));
					if (d2 < md2W)
					{
						md2W = d2;
						// optimization
						if (d2 == 1)
							break;
					}
				}

				if (md2W > md2B)
				{
					scTerritoryB += 1;
					terr[groupX[i]][groupY[i]] = M_BLACK;
				}
				else if (md2B > md2W)
				{
					scTerritoryW += 1;
					terr[groupX[i]][groupY[i]] = M_WHITE;
				}
				else
					terr[groupX[i]][groupY[i]] = M_EMPTY;
			}
		}
	}

	/**
	 * Assign each unmarked empty region to the colour surrounding it, or to
	 * none when both colours touch it. */
	public void scoreFinal()
	{
		_lazyCreateTerr();
		List<Integer> eyes = new ArrayList<Integer>();

		for (int x=0; x<size; ++x)
			for (int y=0; y<size; ++y)
				if (terr[x][y] == M_EMPTY && moku[x][y] == M_EMPTY)
					eyes.add(_scoreEyeFinal(x, y, eyes.size()));

		// Region ids start at M_EYE0 (10), above every colour value, so ids and colours can share
		// terr. This pass maps each id to its region's colour.
		for (int x=0; x<size; ++x)
			for (int y=0; y<size; ++y)
				if (terr[x][y] >= M_EYE0)
					terr[x][y] = eyes.get(terr[x][y] - M_EYE0);
	}

	public void countScore()
	{
		scTerritoryW = 0;
		scTerritoryB = 0;
		scDeadW = 0;
		scDeadB = 0;
		for (int y=0; y<size; ++y)
			for (int x=0; x<size; ++x)
			{
				if (terr[x][y] == M_WHITE)
				{
					if (moku[x][y] == M_BLACK)
						++scDeadW;
					else
						++scTerritoryW;
				}
				else if (terr[x][y] == M_BLACK)
				{
					if (moku[x][y] == M_WHITE)
						++scDeadB;
					else
						++scTerritoryB;
				}
			}
	}

	// marks the empty region at x, y with M_EYE0 + iEye and returns the colour
	// surrounding it, or M_EMPTY if both colours touch it
	public int _scoreEyeFinal(int x, int y, int iEye)
	{
		terr[x][y] = M_EYE0 + iEye;

		int nx = -1;
		int ny = -1;
		int stP = -1;
		int colEye = 0;
		int[] edges = new int[3];

		while (true)
		{
			// edges has three slots, so counting stops once both colours were seen (M_SEKI, 4).
			// The result so far is folded in through ++edges[colEye].
			if (colEye != M_SEKI)
			{
				edges[M_WHITE] = 0;
				edges[M_BLACK] = 0;
				++edges[colEye];
				if (x > 0)
					++edges[moku[x - 1][y]];
				if (y > 0)
					++edges[moku[x][y - 1]];
				if (x < size - 1)
					++edges[moku[x + 1][y]];
				if (y < size - 1)
					++edges[moku[x][y + 1]];
				if (edges[M_BLACK] > 0)
				{
					if (edges[M_WHITE] > 0)
						colEye = M_SEKI;
					else
						colEye = M_BLACK;
				}
				else if (edges[M_WHITE] > 0)
					colEye = M_WHITE;
			}

			nx = -1;
			if (x > 0 && moku[x-1][y] == M_EMPTY && terr[x-1][y] == M_EMPTY)
			{
				nx = x-1;
				ny = y;
			}
			else if (y > 0 && moku[x][y-1] == M_EMPTY && terr[x][y-1] == M_EMPTY)
			{
				nx = x;
				ny = y-1;
			}
			else if (x < size-1 && moku[x+1][y] == M_EMPTY && terr[x+1][y] == M_EMPTY)
			{
				nx = x+1;
				ny = y;
			}
			else if (y < size-1 && moku[x][y+1] == M_EMPTY && terr[x][y+1] == M_EMPTY)
			{
				nx = x;
				ny = y+1;
			}
			if (nx < 0)
			{
				if (stP < 0)
				{
					// A region touching both colours is neutral.
					if (colEye == M_SEKI)
						colEye = M_EMPTY;
					return colEye;
				}
				x = groupX[stP];
				y = groupY[stP--];
			}
			else
			{
				groupX[++stP] = x;
				groupY[stP] = y;
				x = nx;
				y = ny;
			}
			terr[x][y] = M_EYE0 + iEye;
		}
	}

	/**
	 * Mark a different result for the final territory markup.
	 * Toggles one of dame, dead, or alive. */
	public void markUnmarkDeadFinal(int x, int y)
	{
		int m = moku[x][y];
		int t = terr[x][y];
		// Stones toggle between dead and alive, and empty points go through the dame and seki
		// cycle.
		if (m != M_EMPTY)
		{
			if (t == M_EMPTY)
			{
				if (_markDeadFinal(x, y))
					scoreFinal();
			}
			else
			{
				_markAliveFinal(x, y);
				scoreFinal();
			}
		}
		else
			_toggleDameFinal(x, y);
	}

	private boolean _markDeadFinal(int x, int y)
	{
		int nx = -1;
		int ny = -1;
		int stP = -1;
		boolean adjacentFound = false;
		int edge = M_BLACK;
		if (moku[x][y] == M_BLACK)
			edge = M_WHITE;
		while (true)
		{
			terr[x][y] = edge;
			// Neighbouring enemy stones already marked dead are revived. The caller rescores only
			// when this happened.
			if (x > 0 && terr[x-1][y] != M_EMPTY && moku[x-1][y] == edge)
			{
				adjacentFound = true;
				_markAliveFinal(x-1, y);
			}
			if (y > 0 && terr[x][y-1] != M_EMPTY && moku[x][y-1] == edge)
			{
				adjacentFound = true;
				_markAliveFinal(x, y-1);
			}
			if (x < size-1 && terr[x+1][y] != M_EMPTY && moku[x+1][y] == edge)
			{
				adjacentFound = true;
				_markAliveFinal(x+1, y);
			}
			if (y < size-1 && terr[x][y+1] != M_EMPTY && moku[x][y+1] == edge)
			{
				adjacentFound = true;
				_markAliveFinal(x, y+1);
			}

			nx = -1;
			// The flood crosses empty points and the dead colour's stones and stops only at stones
			// of colour edge. It marks the whole enclosed area, not just the group.
			if (x > 0 && terr[x-1][y] != edge && moku[x-1][y] != edge)
			{
				nx = x-1;
				ny = y;
			}
			else if (y > 0 && terr[x][y-1] != edge && moku[x][y-1] != edge)
			{
				nx = x;
				ny = y-1;
			}
			else if (x < size-1 && terr[x+1][y] != edge && moku[x+1][y] != edge)
			{
				nx = x+1;
				ny = y;
			}
			else if (y < size-1 && terr[x][y+1] != edge && moku[x][y+1] != edge)
			{
				nx = x;
				ny = y+1;
			}
			if (nx < 0)
			{
				if (stP < 0)
					return adjacentFound;
				x = groupX[stP];
				y = groupY[stP--];
			}
			else
			{
				groupX[++stP] = x;
				groupY[stP] = y;
				x = nx;
				y = ny;
			}
		}
	}

	// uses the top of the coordinate buffers as its stack, so it can run
	// while _markDeadFinal holds the bottom
	private void _markAliveFinal(int x, int y)
	{
		int nx = -1;
		int ny = -1;
		int stP = groupX.length;
		// Precondition: terr[x][y] is not M_EMPTY. Otherwise each cleared point still equals col
		// and the walk never ends. Together with _markDeadFinal's stack, it must fit in the 625
		// shared slots.
		int col = terr[x][y];
		while (true)
		{
			terr[x][y] = M_EMPTY;
			nx = -1;
			if (x > 0 && terr[x-1][y] == col)
			{
				nx = x-1;
				ny = y;
			}
			else if (y > 0 && terr[x][y-1] == col)
			{
				nx = x;
				ny = y-1;
			}
			else if (x < size-1 && terr[x+1][y] == col)
			{
				nx = x+1;
				ny = y;
			}
			else if (y < size-1 && terr[x][y+1] == col)
			{
				nx = x;
				ny = y+1;
			}
			if (nx < 0)
			{
				if (stP >= groupX.length)
					return;
				x = groupX[stP];
				y = groupY[stP++];
			}
			else
			{
				groupX[--stP] = x;
				groupY[stP] = y;
				x = nx;
				y = ny;
			}
		}
	}

	private void _toggleDameFinal(int x, int y)
	{
		if (possibleSeki(x, y))
		{
			// group[0] : number of empty neighbours
			// group[1] : number of black neighbours
			// group[2] : number of white neighbours
			groupX[0] = groupX[1] = groupX[2] = 0;

			_checkNeighbours(x, y);
			// Cycles an empty point: any other value becomes M_SEKI, and M_SEKI becomes BLACK if a
			// black stone touches it, else WHITE.
			if (terr[x][y] != M_SEKI)
				terr[x][y] = M_SEKI;
			else if (groupX[1] > 0)
				terr[x][y] = M_BLACK;
			else
				terr[x][y] = M_WHITE;

			// The new value is copied to the single empty neighbour that possibleSeki allows, so
			// both points of the region agree.
			if (groupX[0] > 0)
			{
				if (x > 0 && moku[x-1][y] == M_EMPTY)
					terr[x-1][y] = terr[x][y];
				else if (y > 0 && moku[x][y-1] == M_EMPTY)
					terr[x][y-1] = terr[x][y];
				else if (x < size-1 && moku[x+1][y] == M_EMPTY)
					terr[x+1][y] = terr[x][y];
				else if (y < size-1 && moku[x][y+1] == M_EMPTY)
					terr[x][y+1] = terr[x][y];
			}
		}
	}

	private void _checkNeighbours(int x, int y)
	{
		if (x > 0)
			++groupX[moku[x - 1][y]];
		if (y > 0)
			++groupX[moku[x][y - 1]];
		if (x < size - 1)
			++groupX[moku[x + 1][y]];
		if (y < size - 1)
			++groupX[moku[x][y + 1]];
	}

	public boolean possibleSeki(int x, int y)
	{
		// group[0] : number of empty neighbours
		// group[1] : number of black neighbours
		// group[2] : number of white neighbours
		if (moku[x][y] != M_EMPTY)
			return false;
		if (terr[x][y] == M_SEKI)
			return true;

		groupX[0] = groupX[1] = groupX[2] = 0;
		_checkNeighbours(x, y);
		if (groupX[0] > 1)
			return false;

		else if (groupX[0] == 1)
		{
			// another move away
			if (x > 0 && moku[x-1][y] == M_EMPTY)
				_checkNeighbours(x-1, y);
			else if (y > 0 && moku[x][y-1] == M_EMPTY)
				_checkNeighbours(x, y-1);
			else if (x < size-1 && moku[x+1][y] == M_EMPTY)
				_checkNeighbours(x+1, y);
			else if (y < size-1 && moku[x][y+1] == M_EMPTY)
				_checkNeighbours(x, y+1);
			// The neighbour's count includes the start point. Example: a point with one empty
			// neighbour gives 1, and that neighbour adds 1 for the start point, giving 2. More
			// than 2 means a third empty point.
			if (groupX[0] > 2)
				return false;
		}
		// True only when at most one colour touches the region and no existing black or white mark
		// conflicts with it.
		return ((groupX[1] <= 0 || groupX[2] <= 0)
				&& ((terr[x][y] != M_BLACK || groupX[2] <= 0)
					&& (terr[x][y] != M_WHITE || groupX[1] <= 0)));
	}

	// returns a list of x,y coordinates of stones and seki points where
	// terr[x][y] != terr0[x][y], toggling each of them in terr0
	public List<int[]> scoreFinalFindToggles(int[][] terr0)
	{
		int[][] t = terr;
		// Swapping terr lets markUnmarkDeadFinal edit terr0. terr is restored before returning,
		// while terr0 stays changed.
		terr = terr0;
		List<int[]> res = new ArrayList<int[]>();
		for (int x=0; x<size; ++x)
			for (int y=0; y<size; ++y)
				if ((terr[x][y] != t[x][y])
					&& (moku[x][y] == M_BLACK || moku[x][y] == M_WHITE))
				{
					res.add(new int[] {x, y});
					markUnmarkDeadFinal(x, y);
				}
		// Seki points are compared only after all stone toggles, because those rescore the empty
		// regions. A point already matched by an earlier toggle is skipped.
		for (int x=0; x<size; ++x)
			for (int y=0; y<size; ++y)
				if ((terr[x][y] != t[x][y])
					&& (terr[x][y] == M_SEKI || t[x][y] == M_SEKI))
				{
					res.add(new int[] {x, y});
					markUnmarkDeadFinal(x, y);
				}

		terr = t;
		return res;
	}

	/**
	 * Check whether the group of colour m at x, y has a liberty. If it has,
	 * the group is restored and dropped from the buffer; otherwise its points
	 * stay marked in the buffer.
	 */
	private boolean _checkGroupHasLibs(int x, int y, int m)
	{
		boolean res;
		int nCapPrv = groupCount;
		// On success the search stops at the first liberty, so only part of the group may be
		// marked. Restoring from nCapPrv undoes just this call's marks and keeps groups captured
		// earlier in the buffer.
		if ((res = _checkGroupHasLibsRecurse(x, y, m)))
		{
			for (int i=nCapPrv; i<groupCount; ++i)
				moku[groupX[i]][groupY[i]] = m;
			groupCount = nCapPrv;
		}
		return res;
	}

	/**
	 * Recursively check the group liberties.
	 */
	private boolean _checkGroupHasLibsRecurse(int x, int y, int m)
	{
		boolean res;
		if (moku[x][y] == M_EMPTY)
			res = true;
		else if (moku[x][y] == m)
		{
			groupX[groupCount] = x;
			groupY[groupCount++] = y;
			// M_MARK keeps the walk from revisiting a stone. Recursion depth can reach the size of
			// the group.
			moku[x][y] = M_MARK;  // temp value

			res = false;
			if (x > 0)
				res = _checkGroupHasLibsRecurse(x - 1, y, m);
			if (!res && y > 0)
				res = _checkGroupHasLibsRecurse(x, y - 1, m);
			if (!res && x < size-1)
				res = _checkGroupHasLibsRecurse(x + 1, y, m);
			if (!res && y < size-1)
				res = _checkGroupHasLibsRecurse(x, y + 1, m);
		}
		else
			res = false;
		return res;
	}

	// returns number of captured stones of the opposite color
	// adjacent to [x, y]
	private int _findCaptures(int x, int y, int me, int opp)
	{
		moku[x][y] = me;
		groupCount = 0;
		// A captured group stays M_MARK, so a group touching the new stone on two sides is found
		// only once and its stones are counted once.
		if (x > 0 && moku[x - 1][y] == opp)
			_checkGroupHasLibs(x - 1, y, opp);
		if (y > 0 && moku[x][y - 1] == opp)
			_checkGroupHasLibs(x, y - 1, opp);
		if (x < size - 1 && moku[x + 1][y] == opp)
			_checkGroupHasLibs(x + 1, y, opp);
		if (y < size - 1 && moku[x][y + 1] == opp)
			_checkGroupHasLibs(x, y + 1, opp);
		return groupCount;
	}

	/**
	 * set all marked group coordinates in the buffer to m.
	 */
	private void _setMarkedGroup(int m)
	{
		for (int i=0; i<groupCount; ++i)
			moku[groupX[i]][groupY[i]] = m;
		groupCount = 0;
	}

	/**
	 * whether there is markup at x, y
	 */
	public boolean hasMarkup(int x, int y)
	{
		for (Markup m : _markup)
			if (m.x == x && m.y == y)
				return true;
		return false;
	}

	class _OutCheckMark
	{
		public int nx = -1;
		public int ny = -1;
		public int col = M_MARK;  // temp color bit value
	}

	public void delMarkupAt(int x, int y)
	{
		for (int i=0; i<_markup.size(); ++i)
			if (_markup.get(i).x == x && _markup.get(i).y == y)
			{
				// Only the first markup at x, y is removed.
				_markup.remove(i);
				break;
			}
	}

	// toggles the group at x, y between dead (marked with the other colour)
	// and unmarked in the territory overlay
	public void markUnmarkDeadEst(int x, int y)
	{
		int d = moku[x][y];
		if (d == M_EMPTY)
			return;

		// An unmarked group gets the opposite colour and so counts as dead, while a marked one is
		// cleared with M_EMPTY. Visited stones then equal edge, which ends the walk.
		int edge = M_EMPTY;
		if (terr[x][y] == M_EMPTY)
		{
			if (d == M_BLACK)
				edge = M_WHITE;
			else
				edge = M_BLACK;
		}

		// depth-first search over the stones of the group
		int nx = -1;
		int ny = -1;
		int stP = -1;
		while (true)
		{
			terr[x][y] = edge;
			nx = -1;
			if (x > 0 && moku[x-1][y] == d && terr[x-1][y] != edge)
			{
				nx = x-1;
				ny = y;
			}
			else if (y > 0 && moku[x][y-1] == d && terr[x][y-1] != edge)
			{
				nx = x;
				ny = y-1;
			}
			else if (x < size-1 && moku[x+1][y] == d && terr[x+1][y] != edge)
			{
				nx = x+1;
				ny = y;
			}
			else if (y < size-1 && moku[x][y+1] == d && terr[x][y+1] != edge)
			{
				nx = x;
				ny = y+1;
			}
			if (nx < 0)
			{
				if (stP >= 0)
				{
					x = groupX[stP];
					y = groupY[stP--];
				}
				else
					return;
			}
			else
			{
				groupX[++stP] = x;
				groupY[stP] = y;
				x = nx;
				y = ny;
			}
		}
	}

}
