package mco.prj.app.bwkjd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One SGF node in a game tree. The SGF text is parsed into _prop lazily, on the first accessor
 * that needs it. Each change rebuilds the text and invalidates the game.
 */
public class Node {
	
	/**
	 * UNDECIDED stays until a B, W or PL property sets the turn. A PL value other than B or W also
	 * gives UNDECIDED.
	 */
	public enum Turn {UNDECIDED, BLACK, WHITE};
	
	/** ref (back pointer to the game) */
	Game _game = null;
	/** interpreted SGF data of this node */
	Map<String, List<String>> _prop = null;
	/** sub-nodes, i.e. following moves */
	private List<Node> _next = null;
	/** back pointer to the prior move */
	private Node _prev = null;
	/** index into the prior move children */
	private int _iSib = 0;
	/** SGF code of this node */
	private String _sgf = null;
	/** start index (within sgf), end index */
	private int _sgfP0 = -1, _sgfP1 = -1;
	/** x move */
	private int _xMv = -1;
	/** y move */
	private int _yMv = -1;
	/** who plays on this move? */
	private boolean _isBlackMv = true;
	/** who is on turn at the next move? */
	private Turn _nextTurn = Turn.UNDECIDED;
	/** is this node a move? */
	private boolean _isMove = false;
	
	
	public Node (Game game, String sgf) {
		_game = game;
		_sgf = sgf;
		_sgfP0 = 0;
		// Uses the whole string as this node's SGF window.
		_sgfP1 = sgf.length();
	}
	
	
	/**
	 * p0..p1 mark this node's slice of a larger SGF string. Parsing and appendSgf read only that
	 * slice.
	 */
	public Node (Game game, String sgf, int p0, int p1) {
		_game = game;
		_sgf = sgf;
		_sgfP0 = p0;
		_sgfP1 = p1;
	}
	
	
	/**
	 * Constructor for setting a key/value
	 * @param key
	 * @param val
	 */
	public Node (Game game, String key, String val) {
		// _prop is created before set() is called, so set's _interpret sees a non-null map and
		// never parses the null _sgf.
		_game = game;
		_prop = new HashMap<String, List<String> >(1);
		set(key, val);
	}
	
	
	/**
	 * Get the SGF of this node
	 * @return
	 */
	public String getSgf () {
		return _sgf;
	}

	
	/**
	 * Set the SGF of this node
	 * @param sgf
	 */
	public void setSgf (String sgf) {
		_sgf = sgf;
		_sgfP0 = 0;
		_sgfP1 = sgf.length();
		// Dropping _prop and the move data forces a re-parse from the new text on the next access.
		_prop = null;
		_xMv = _yMv = -1;
		_isBlackMv = true;
		_nextTurn = Turn.UNDECIDED;
		_isMove = false;
		if (_game != null) {
			_game.invalidate();
		}
	}
	
	
	/**
	 * If it is a move then the x place
	 * @return -1 if it is not a move
	 */
	public int xMv () {
		_interpret();
		return _xMv;
	}
	
	
	/**
	 * If it is a move then the y place
	 * @return -1 if it is not a move
	 */
	public int yMv () {
		_interpret();
		return _yMv;
	}


	/**
	 * Is it a black move?
	 * @return
	 */
	public boolean isBlackMv () {
		_interpret();
		return _isBlackMv;
	}
	
	
	/**
	 * Player on turn at next move 
	 * @return
	 */
	public Turn nextTurn () {
		_interpret();
		return _nextTurn;
	}
	
	
	/***
	 * Append the SGF of this node to a SGF
	 * @param sb
	 */
	public void appendSgf (StringBuilder sb) {
		sb.append(_sgf, _sgfP0, _sgfP1);
	}
	
	
	/**
	 * Set (overwriting) a SGF key/value
	 * @param key
	 * @param val
	 */
	public void set (String key, String val) {
		// Parses first so that the other properties survive and are written back by _createSgf.
		_interpret();
		List<String> vals = new ArrayList<String>(1);
		vals.add(val);
		_prop.put(key, vals);
		if (key.equals(Sgf.BLACK)) {
			_isMove = true;
			_isBlackMv = true;
			_nextTurn = Turn.WHITE;
			// An empty value gives -1 from x0/y0, so the node then counts as a pass move.
			_xMv = Sgf.x0(val);
			_yMv = Sgf.y0(val);
		} else if (key.equals(Sgf.WHITE)) {
			_isMove = true;
			_isBlackMv = false;
			_nextTurn = Turn.BLACK;
			_xMv = Sgf.x0(val);
			_yMv = Sgf.y0(val);
		} else if (key.equals(Sgf.PLAYER_TURN)) {
			_nextTurn = 
					val.equalsIgnoreCase("B") ? Turn.BLACK : 
						(val.equalsIgnoreCase("W") ? Turn.WHITE : Turn.UNDECIDED);
		}
		_createSgf();
	}
	
	
	/**
	 * Add a SGF key/value.
	* If the key exists then the corresponding set value will be extended
	 * @param key
	 * @param val
	 */
	public void add (String key, String val) {
		// Adding an existing key/value pair does nothing and does not rebuild the text.
		_interpret();

		// check whether this key/value has already been defined
		List<String> vals = _prop.get(key);
		if (vals != null) {
		    // ok, there are values
		    for (String s : vals) {
		        if (s.equals(val)) {
                    // this entry has already been set: nothing to do
                    return;
                }
            }
            vals.add(val);
            _createSgf();
        } else {
			vals = new ArrayList<String>(5);
            vals.add(val);
			_prop.put(key, vals);
			_createSgf();
		}
	}
	
	
	/**
	 * Clear current territory markup
	 */
	public void clearTerritory () {
		// Works on the parsed map only and does not rebuild the SGF text.
		_interpret();
		_prop.remove(Sgf.TERRITORY_BLACK);
		_prop.remove(Sgf.TERRITORY_WHITE);
	}
	
	
	/***
	 * Add a point to a territory. 
	 * You have to invoke Node.clearTerritory() before the first invocation
	 * @param isBlack
	 * @param x
	 * @param y
	 */
	public void addTerritory (boolean isBlack, int x, int y) {
		// Territory points are only collected here. Call updateSgf once after the last point to
		// write them into the text.
		_interpret();
		String key = isBlack ? Sgf.TERRITORY_BLACK : Sgf.TERRITORY_WHITE;
		String val = Sgf.coords(x, y);
		List<String> vals = _prop.get(key);
		if (vals == null) {
			vals = new ArrayList<String>(32);
			_prop.put(key, vals);
		}
		vals.add(val);
	}
	
	
	public void updateSgf () {
		_createSgf();
	}


	/**
	 * Get the first value of a key
	 * @param key
	 * @return
	 */
	public String get (String key) {
		_interpret();
		List<String> ls = _prop.get(key);
		// Returns only the first value, or null when the key is absent.
		return ls == null ? null : ls.get(0);
	}
	
	
	/**
	 * Root method of nextProp/property iteration
	 * @return
	 */
	public Iterator<Map.Entry<String,List<String>>> startPropFind () {
		_interpret();
		return _prop.entrySet().iterator();
	}


	public static class Property {
				String key;
				/**
				 * Placeholder; nextProp replaces it with the node's own value list.
				 */
				List<String> val = new ArrayList<String> ();
			}


	/**
	 * Get the next property of an iteration
	 * @param iFind
	 * @param prop iteration result data
	 * @return null if no more
	 */
	public Iterator<Map.Entry<String,List<String>>> nextProp 
				(Iterator<Map.Entry<String,List<String>>>iFind, Property prop) {
		// Returns null at the end, so callers loop until null.
		if (! iFind.hasNext()) {
			return null;
		}
		Map.Entry<String,List<String>> mapEntry = iFind.next();
		prop.key = mapEntry.getKey();
		// This is the map's live list, not a copy. Edits through it change the node without
		// rebuilding the text.
		prop.val = mapEntry.getValue();
		return iFind;
	}
	
	/**
	 * Delete value from a setup and delete setup key if last value has been removed
	 * @param key setup key, e.g. AW, AE
	 * @param xy e.g. ll
	 * @return has been done
	 */
	private boolean _clearSetupAt (String key, String xy) {
		List<String> ls = _prop.get(key);
		if (ls != null) {
			for (int i = 0; i < ls.size(); i++) {
				if (ls.get(i).equals(xy)) {
					ls.remove(i);
					if (ls.isEmpty()) {
						// An emptied key is removed so that no bare key with no values is written.
						_prop.remove(key);
					}
					_createSgf();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Clear a (at least one, arb.) stone of a setup
	 * @param xy
	 */
	public void clearSetupAt (String xy) {
		// Checks AB, then AW, then AE, and stops at the first key that held the point.
		_interpret();
		if (_clearSetupAt(Sgf.PLACE_BLACK, xy)) {
			return;
		}
		if (_clearSetupAt(Sgf.PLACE_WHITE, xy)) {
			return;
		}
		_clearSetupAt(Sgf.PLACE_EMPTY, xy);
	}

	
	/**
	 * Interpret the SGF string and fill it in _prop.
	 */
	private void _interpret () {
		if (_prop == null) {
			_prop = new HashMap<String,List<String>>();
			String key = null;
			List<String> vals = null;
			int p = _sgfP0;
			char 	letterOldSgf		= 'A';
			int		b0, b1;
			
			try { 
				while (p < _sgfP1) {
					// Only '[' inside this node's window counts. A bracket past _sgfP1 belongs to
					// another node.
					b0 = _sgf.indexOf('[', p);
					if (b0 < 0 || b0 >= _sgfP1) {
						break;
					}
					b1 = b0;
					while (true) {
						b1 = _sgf.indexOf(']', b1 + 1);
						// SGF allows \] inside a value
						if (b1 < 0 || _sgf.charAt(b1-1) != '\\') {
							break;
						}
					}
					if (b1 < 0) {
						break;
					}
						// parse key
					String newKey = "";
					for (int i = p; i < b0; i++) {
						if (_sgf.charAt(i) >= 'A' && _sgf.charAt(i) <= 'Z') {
							newKey += _sgf.charAt(i);
						}
					}
					if (newKey.length() > 0) {
						key = newKey;
					}
					// A value before any key ends parsing.
					if (key == null) {
						break;
					}
					String val = _sgf.substring(b0 + 1, b1);
					if (key.equals(Sgf.COMMENT) || key.equals(Sgf.GAME_COMMENT)) {
						val = Sgf.decodeComment(val);
					} else {
						val = val.trim();
						if (key.equals(Sgf.BLACK)) {
							int x = Sgf.x0(val);
							_isMove = true;
							_isBlackMv = true;
							_nextTurn = Turn.WHITE;
							// An empty value, or with a game a point past the board's edge,
							// counts as a pass and stores -1 coordinates.
							boolean isPass = val.length() == 0;
							if (_game != null) {
								if (isPass || x >= _game.size() || Sgf.y0(val) >= _game.size()) {
									isPass = true;
								} else {
									isPass = false;
								}
							}
							_xMv = isPass ? -1 : x;
							_yMv = isPass ? -1 : Sgf.y0(val);
						} else if (key.equals(Sgf.WHITE)) {
							int x = Sgf.x0(val);
							_isMove = true;
							_isBlackMv = false;
							_nextTurn = Turn.BLACK;
							boolean isPass = val.length() == 0;
							if (_game != null) {
								if (isPass || x >= _game.size() || Sgf.y0(val) >= _game.size()) {
									isPass = true;
								} else {
									isPass = false;
								}
							}
							_xMv = isPass ? -1 : x;
							_yMv = isPass ? -1 : Sgf.y0(val);
						} else if (key.equals(Sgf.PLAYER_TURN)) {
							_nextTurn = 
									val.equalsIgnoreCase("B") ? Turn.BLACK : 
										(val.equalsIgnoreCase("W") ? Turn.WHITE 
												                   : Turn.UNDECIDED);
						} else if (key.equals(Sgf.MARKUP_TRI_OLD)) {
							// Old keys are stored under their standard names, so M values merge
							// into TR.
							key = Sgf.MARKUP_TRIANGLE;
						} else if (key.equals(Sgf.MARKUP_TXT_OLD)) {
							key = Sgf.MARKUP_TEXT;
							// Old text markup gets a running letter, e.g. L[cd][ef] becomes LB
							// values "cd:A" and "cd:B" for the second point "ef:B".
							val = String.format("%s:%c", val, letterOldSgf++);
						} else if (key.equals(Sgf.MARKUP_TEXT)) {
							// Once any old L key was seen, later LB values also get the next
							// letter appended.
							if (letterOldSgf > 'A') {
								val = String.format("%s:%c", val, letterOldSgf++);
							}
						}
					}
					// A new list is looked up or made only when a key was written. Bare values
					// append to the current list.
					if (newKey.length() != 0) {
						vals = _prop.get(key);
						if (vals == null) {
							vals = new ArrayList<String>(Sgf.getExpectedN(key));
							_prop.put(key, vals);
						}
					}
					vals.add(val);
					p = b1 + 1;
				}
			} catch (SgfException e_) {
				// ignored: the properties parsed so far are kept
			}
		}
	}
	
	
	/**
	 * Is it a pass move?
	 * @return
	 */
	public boolean isPassMove () {
		_interpret();
		// A pass is a move whose x was stored as -1.
		return _isMove && _xMv < 0;
	}
	
	/**
	 * next move, main variation
	 */
	public Node next () {
		return _next == null || _next.isEmpty() ? null : _next.get(0);
	}
	
	/**
	 * next move, arb. variation
	 * @param varNo
	 * @return
	 */
	public Node next (int varNo) {
		// varNo must be a valid child index, or List.get throws.
		return _next == null || _next.isEmpty() ? null : _next.get(varNo);
	}
	
	/**
	 * all next entries
	 * @return
	 */
	public List<Node> allNext () {
		// Returns the live child list, or null when there are no children.
		return _next;
	}
	
	/**
	 * prior move
	 * @return
	 */
	public Node prev () {
		return _prev;
	}
	
	/**
	 * Is this node a variation start?
	 * @return
	 */
	public boolean isVarStart () {
		// Only the first child (index 0) is the main variation.
		return _iSib > 0;
	}
	
	/**
	 * next sibling
	 * @return
	 */
	public Node nextSib () {
		// Relies on _iSib always equalling this node's position in the parent's list.
		return _prev == null ? null : _prev._nextChild(_iSib);
	}
	
	/**
	 * prior sibling
	 * @return
	 */
	public Node prevSib () {
		return _prev == null ? null : _prev._prevChild(_iSib);
	}
	
	/**
	 * add a new move node (may be the main variation or a side var)
	 * @param mv
	 * @return
	 */
	public Node addNext (Node mv) { 
		if (_next == null) {
			_next = new ArrayList<Node>(1);
		}
		_next.add(mv);
		mv._prev = this;
		// Keeps the invariant that _iSib equals the list position.
		mv._iSib = _next.size() - 1;
		return mv;
	}
	

	/**
	 * delete a move (as tree operation: the node still exists)
	 * @param mv
	 */
	public void delNext (Node mv) {
		// mv must be a child of this node. Its subtree is detached as well.
		mv._prev = null;
		mv._next = null;
		int iMv = _next.indexOf(mv);
		// Later siblings move one place left, so their indices drop by one before removal.
		for (int i = iMv+1; i<_next.size(); i++) {
			_next.get(i)._iSib--;
		}
		_next.remove(mv);
		if (_next.isEmpty()) {
			// An empty list is reset to null, so next() and allNext() report no children in one
			// way.
			_next = null;
		}
	}

	
	/**
	 * return next variation
	 * @param mv
	 * @return
	 */
	public Node nextChild (Node mv) {
		int i = _next.indexOf(mv);
		return i<0 || i >= _next.size()-1 ? null : _next.get(i+1);
	}
	
	private Node _nextChild (int i) {
		// Returns null for the last child.
		return i >= _next.size()-1 ? null : _next.get(i+1);
	}
	
	private Node _prevChild (int i) {
		return i <= 0 ? null : _next.get(i-1);
	}
	
	
	/**
	 * delete a key/value from the data
	 * @param key
	 * @param val
	 * @param cmpLen if > 0 then compare only this many symbols
	 */
	public void delVal (String key, String val, int cmpLen) {
		_interpret();
		List<String>vals = _prop.get(key);
		if (vals == null) {
			return;
		}
		for (int i = 0; i < vals.size(); i++) {
			if (cmpLen <= 0 && vals.get(i).equals(val)
				|| (cmpLen > 0 && vals.get(i).substring(0, cmpLen).equals(val.substring(0, cmpLen)))) {
				vals.remove(i);
				if (vals.size() == 0) {
					_prop.remove(key);
				}
				_createSgf();
				return;
			}
		}
	}
	
	
	/**
	 * Recreate the _sgf string from the _prop data
	 */
	private void _createSgf () {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> ent : _prop.entrySet()) {
			sb.append(ent.getKey());
			List<String> vals = ent.getValue();
			boolean isComment = ent.getKey().equals(Sgf.COMMENT) || ent.getKey().equals(Sgf.GAME_COMMENT);
			for (String s : vals) {
				sb.append('[');
				if (isComment) {
					s = Sgf.encodeComment(s);
				}
				sb.append(s);
				sb.append(']');
			}
		}
		_sgf = sb.toString();
		// The rebuilt text is self-contained, so the window now covers all of it.
		_sgfP0 = 0;
		_sgfP1 = _sgf.length();
		if (_game != null) {
			_game.invalidate();
		}
	}
	
	
	/**
	 * delete a key/value from the data
	 * @param key
	 * @param val
	 */
	public void delVal (String key, String val) {
		delVal(key, val, 0);
	}
	
	
	/**
	 * Get the variation index of this node
	 * @return
	 */
	public int getVarIdx () {
		return _iSib;
	}
	
	
	/**
	 * Is this node a move (i.e. a valid move, pass move)
	 * @return
	 */
	public boolean isMove () {
		_interpret();
		return _isMove;
	}
	

	/**
	 * Get a complete list of all setup coordinates in this node
	 * @return
	 */
	public List<String> getSetupCoords () {
		// Order is AB, then AW, then AE points. Duplicates are kept.
		_interpret();
		List<String> res = new ArrayList<String>();
		List<String>all = _prop.get(Sgf.PLACE_BLACK);
		if (all != null) {
			for (String val : all) {
				res.add(val);
			}
		}
		all = _prop.get(Sgf.PLACE_WHITE);
		if (all != null) {
			for (String val : all) {
				res.add(val);
			}
		}
		all = _prop.get(Sgf.PLACE_EMPTY);
		if (all != null) {
			for (String val : all) {
				res.add(val);
			}
		}
		return res;
	}


	/**
	 * Promote a variation to main
	 * @param varIdx vatiation
	 */
	public void promoteToMain (int varIdx) {
		Node n = _next.remove(varIdx);
		_next.add(0, n);
		// Only positions 0..varIdx shifted. E.g. [a,b,c,d] with varIdx 2 gives [c,a,b,d]; d keeps
		// index 3.
		for (int i = 0; i<=varIdx; i++) {
			_next.get(i)._iSib = i;
		}
	}
	

	/**
	 * Does this move contain a stone at some place?
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean hasStone (int x, int y) {
		// A setup node matches any AB, AW or AE point. A move node compares only its move point.
		_interpret();
		if (! _isMove) {
			String xy = Sgf.coords(x, y);
			List<String> coords = getSetupCoords();
			for (String s : coords) {
				if (s.equals(xy)) {
					return true;
				}
			}
			return false;
		} else {
			return _xMv == x && _yMv == y;
		}
	}


	/**
	 * Move a stone in the node from A to B
	 * @param xFrom
	 * @param yFrom
	 * @param xTo
	 * @param yTo
	 */
	public void moveStone (int xFrom, int yFrom, int xTo, int yTo) {
		_interpret();
		if (! _isMove) {
			String xyFrom = Sgf.coords(xFrom, yFrom);
			for (Map.Entry<String, List<String>> ent : _prop.entrySet()) {
				String key = ent.getKey();
				if ((key.equals(Sgf.PLACE_BLACK) 
						|| key.equals(Sgf.PLACE_WHITE) 
						|| key.equals(Sgf.PLACE_EMPTY))) {
					for (int i = 0; i<ent.getValue().size(); i++) {
						if (ent.getValue().get(i).equals(xyFrom)) {
							// Only the first matching setup entry is moved.
							ent.getValue().set(i,  Sgf.coords(xTo,  yTo));
							_createSgf();
							return;
						}
					}
				}
			}
		} else {
			// A move keeps its colour; set() rewrites it at the new point.
			this.set(_isBlackMv ? Sgf.BLACK : Sgf.WHITE, Sgf.coords(xTo, yTo));
		}
	}

}
