package mco.prj.app.bwkjd;

import android.text.Html;

import java.util.HashMap;
import java.util.Map;

/**
 * SGF keys and helpers for coordinates, markup, comment escaping and file names.
 */
public class Sgf {
	
	/** 
	 * SGF standard keys 
	 */
	
	/** SGF - application, version */
	public static final String APPLICATION = "AP";
	/** SGF - black player name */
	public static final String PLAYER_BLACK = "PB";
	/** SGF - black player rank, e.g. "16k" */
	public static final String RANK_BLACK = "BR";
	/** SGF - white player name */
	public static final String PLAYER_WHITE = "PW";
	/** SGF - white player rank */
	public static final String RANK_WHITE = "WR";
	/** SGF - size of the goban, e.g. 19 */
	public static final String GOBAN_SIZE = "SZ";
	/** SGF - date */
	public static final String DATE = "DT";
	/** SGF - komi, e.g. 6.5 */
	public static final String KOMI = "KM";
	/** SGF - game event description */
	public static final String EVENT = "EV";
	/** SGF - game result, e.g. "B+R" */
	public static final String RESULT = "RE";
	/** SGF - comment */
	public static final String COMMENT = "C";
	/** SGF - game comment */
	public static final String GAME_COMMENT = "GC";
	/** SGF - find color of next move */
	public static final String PLAYER_TURN = "PL";
	/** SGF markup, letter (string) */
	public static final String MARKUP_TEXT = "LB";
	/** SGF markup, triangle */
	public static final String MARKUP_TRIANGLE = "TR";
	/** SGF markup, circle */
	public static final String MARKUP_CIRCLE = "CR";
	/** SGF markup, square */
	public static final String MARKUP_SQUARE = "SQ";
	/** SGF markup, X marker */
	public static final String MARKUP_X = "MA";
	/** SGF setup, place black stone */
	public static final String PLACE_BLACK = "AB";
	/** SGF setup, place white stone */
	public static final String PLACE_WHITE = "AW";
	/** SGF setup, clear place */
	public static final String PLACE_EMPTY = "AE";
	/** SGF game state, handicap, integer */
	public static final String HANDICAP = "HA";
	/** SGF result - time (long form) */
	public static final String TIME2 = "Time";
	/** SGF result - time (short form) */
	public static final String TIME1 = "T";

	public static final String BLACK = "B";
	public static final String WHITE = "W";
	public static final String PLAY_BLACK = "B";
	public static final String PLAY_WHITE = "W";
	public static final String RESIGN1 = "R";
	public static final String RESIGN2 = "Resign";
	public static final String JIGO1 = "0";
	public static final String JIGO2 = "Draw";
	public static final String UNKNOWN = "?";
	
	/**
	 * Old (non-standard) markup keys
	 */
	/** triangle markup (old entry for MARKUP_TRIANGLE) */
	public static final String MARKUP_TRI_OLD = "M";
	/** text markup (old entry for MARKUP_TEXT) */
	public static final String MARKUP_TXT_OLD = "L";
	/** SGF territory markup, black territory point */
	public static final String TERRITORY_BLACK = "TB";
	/** SGF territory markup, white territory point */
	public static final String TERRITORY_WHITE = "TW";
	
	/** expected number of values per key (initial list capacity) */
	public static Map<String, Integer> nExpected = null;	
	
	
	/**
	 * Get expected number of entries in a setting
	 * @param key
	 * @return
	 */
	public static int getExpectedN (String key) {
		// Built on first use. Keys not listed default to a capacity of 1.
		if (nExpected == null) {
			nExpected = new HashMap<String, Integer> ();
			nExpected.put(Sgf.PLACE_BLACK, 10);
			nExpected.put(Sgf.PLACE_WHITE, 10);
			nExpected.put(Sgf.PLACE_EMPTY, 10);
			nExpected.put(Sgf.MARKUP_TRIANGLE, 3);
			nExpected.put(Sgf.MARKUP_TRI_OLD, 3);
			nExpected.put(Sgf.MARKUP_SQUARE, 3);
			nExpected.put(Sgf.MARKUP_CIRCLE, 3);
			nExpected.put(Sgf.MARKUP_X, 3);
			nExpected.put(Sgf.MARKUP_TXT_OLD, 3);
			nExpected.put(Sgf.MARKUP_TEXT, 3);
			nExpected.put(Sgf.TERRITORY_BLACK, 32);
			nExpected.put(Sgf.TERRITORY_WHITE, 32);
		}
		Integer n = nExpected.get(key);
		return n == null ? 1 : n.intValue();
	}
	
	
	/**
	 * Get SGF coords string for an x/y pair
	 * @return
	 */
	public static String coords (int x, int y) {
		// 0..25 map to lowercase and 26..51 to uppercase letters, e.g. coords(2,3) gives "cd".
		return new String(new byte[]{(byte)((x > 25 ? 'A' - 26 : 'a') + x), (byte)((y > 25 ? 'A' - 26 : 'a') + y)});
	}
	
	
	/**
	 * Get x from x of a coords string
	 * @param sgfCoords
	 * @return
	 */
	public static int x0 (String sgfCoords) {
		return _charCoord(sgfCoords, 0);
	}
	
	
	/**
	 * Get y from y of a coords string
	 * @param sgfCoords
	 * @return
	 */
	public static int y0 (String sgfCoords) {
		return _charCoord(sgfCoords, 1);
	}
	
	
	/**
	 * Get the text of a text markup
	 * @param sgf
	 * @return
	 */
	public static String markupText (String sgf) {
		// Text markup has the form "cd:Hello", which gives "Hello". Without a text character after
		// ':' the result is "".
		return sgf.length() >= 4 && sgf.charAt(2) == ':' ? sgf.substring(3) : "";
	}
	
	
	/**
	 * Get x1 from x of a coords string
	 * @param sgfCoords
	 * @return
	 */
	public static int x1 (String sgfCoords) {
		// Reads the second point of a compressed range "ab:cd", e.g. x1 is 2 and y1 is 3.
		return _charCoord(sgfCoords, 3);
	}
	
	
	/**
	 * Get y1 from y of a coords string
	 * @param sgfCoords
	 * @return
	 */
	public static int y1 (String sgfCoords) {
		return _charCoord(sgfCoords, 4);
	}
	
	
	private static int _charCoord (String sgf, int i) {
		int r = -1;
		if (i < sgf.length()) {
			// Lowercase maps to 0..25 and uppercase to 26..51. A missing character or a result
			// outside 0..51 gives -1, e.g. an empty move value.
			r = sgf.charAt(i) - 'a';
			if (r < 0) {
				r = sgf.charAt(i) - 'A' + 26;
			}
			if (r < 0 || r >= 52) {
				r = -1;
			}
		}
		return r;
	}
	
	
	public static String getMarkupKey (Markup markup) {
		String res = null;
		switch (markup.type) {
		case X:
			res =  Sgf.MARKUP_X;
			break;
		case TEXT:
			res =  Sgf.MARKUP_TEXT;
			break;
		case SQUARE:
			res =  Sgf.MARKUP_SQUARE;
			break;
		case TRIANGLE:
			res =  Sgf.MARKUP_TRIANGLE;
			break;
		case CIRCLE:
			res =  Sgf.MARKUP_CIRCLE;
			break;
		default:
			// Markup types without an SGF key give null.
			res = null;
		}
		return res;
		}
	
	public static String getMarkupVal (Markup markup) {
		return	markup.type == Markup.T.TEXT ?
				coords(markup.x, markup.y) + ":" + markup.text
				: coords(markup.x, markup.y);
	}

	// ----------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Simple pointer for parsing SGF 
	 */
	public static class PSgf {
		String sgf;
		int p = 0;
		public PSgf (String text) {
			sgf = text;
		}
	}
	
	
	/**
	 * Characters not allowed in file names
	 */
	private static final String RESERVED_FILE_CHARS = "|\\?*<\":>+[]/'" ;

	
	/**
	 * "?" until setAppVer is called.
	 */
	private static String _appVer = "?";
	
	public static void setAppVer (String appVer) {
		_appVer = appVer;
	}
	
	public static String getAppVer () {
		return _appVer;
	}
	
	/**
	 * Decode a comment or text entry: remove escape backslashes and escaped line breaks
	 * @param val
	 * @return
	 */
	public static String decodeComment (String val) {
		StringBuilder res;
		int p = val.indexOf('\\');
		if (p >= 0) {
			// A backslash keeps the next character literally, e.g. "a\]b" becomes "a]b". A
			// backslash before a line break drops both, and "\r\n" counts as one break.
			res = new StringBuilder(val.substring(0, p));
			// special symbols: \\ (\), \] (])
			if (val.charAt(p+1) == '\r' || val.charAt(p+1) == '\n') {
				// go over the eol and ignore it
				if (p < val.length()-2 && val.charAt(p+1) == '\r' && val.charAt(p+2) == '\n') {
					++p;
				}
			} else {
				res.append(val.charAt(p+1));
			}
			int q = p+2;
			while (true) {
				p = val.indexOf('\\', q);
				if (p < 0) {
					break;
				}
				res.append(val.substring(q, p));
				if (val.charAt(p+1) == '\r' || val.charAt(p+1) == '\n') {
					// go over the eol and ignore it
					if (p < val.length()-2 && val.charAt(p+1) == '\r' && val.charAt(p+2) == '\n') {
						++p;
					}
				} else {
					res.append(val.charAt(p+1));
				}
				q = p+2;
			}
			if (q < val.length()) {
				res.append(val.substring(q));
			}
			val = res.toString();
		}
		return val;
	}
	

	/**
	 * Encode backslashs
	 * @param val
	 * @return
	 */
	public static String encodeComment (String val) {
		// Backslashes must be doubled first. Otherwise the backslash added before ']' would be
		// doubled too.
		return val.replace("\\", "\\\\").replace("]", "\\]");
	}


	/**
	 * Decode special characters like &#12345;
	 * @param c text that may contain HTML entity codes
	 * @return decoded string
	 */
	public static CharSequence decodeSpecialChars(String c) {
		if (c != null) {
			StringBuilder sb = new StringBuilder();
			int p = 0;
			int pe = 0;
			String ch = "&#";
			p = c.indexOf(ch, 0);
			if (p < 0) {
				// Text without "&#" is returned unchanged.
				return c;
			}
			while (p >= 0) {
				sb.append(c.substring(pe, p));
				pe = c.indexOf(';', p) + 1;
				if (pe <= 0) {
					// An entity with no closing ';' is copied as is and ends the scan.
					sb.append(c.substring(p));
					break;
				}
				// Only the "&#...;" sequence is passed to Html.fromHtml, so the rest of the text
				// is never parsed as HTML.
				String s = Html.fromHtml(c.substring(p, pe)).toString();
				sb.append(s);
				p = c.indexOf(ch, pe);
			}
			if (pe > 0) {
				sb.append(c.substring(pe));
			}
			return sb.toString();
		} else {
			return null;
		}
	}


	/**
	 * Add player names to a string
	 * @param n
	 * @param sb
	 */
	public static void addPlayersToFilename(Node n, StringBuilder sb) {
		String w = n.get(Sgf.PLAYER_WHITE);
		String b = n.get(Sgf.PLAYER_BLACK);
		// White comes first, then black, each prefixed by '-'. E.g. PW "A/B" appends "-A_B".
		if (w != null && w.length() > 0) {
			sb.append('-');
			for (int i = 0; i<w.length(); i++) {
				sb.append( RESERVED_FILE_CHARS.indexOf(w.charAt(i)) >= 0 ? '_' : w.charAt(i));
			}
		}
		if (b != null && b.length() > 0) {
			sb.append('-');
			for (int i = 0; i<b.length(); i++) {
				sb.append(RESERVED_FILE_CHARS.indexOf(b.charAt(i)) >= 0 ? '_' : b.charAt(i));
			}
		}
	}


	
	
}
