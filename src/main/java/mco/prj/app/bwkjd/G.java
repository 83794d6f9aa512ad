/*
 * Holds the string keys the app uses for shared preferences, plus a helper that turns a stored
 * comma-separated text back into an int array.
 */
package mco.prj.app.bwkjd;

/** symbolic string keys used app-wide (game data excluded) **/
public class G {
	/** keys for shared preferences */
    public static final String S_STYLE = "guiStyle";
    public static final String S_JOSEKI_SGF = "sgfJoseki";
    public static final String S_SHOWCOORDS = "showCoords";
    public static final String S_ABOUT = "aboutBWGo";
    public static final String S_OPENEDITABLE = "openEditable";
    public static final String S_NEWGAME_SZ = "NEWGAME_SZ";
    public static final String S_PLUGINS = "showPlugins";
    
    public static final String S_STONES3D = "stones3D";
    public static final String S_FULLSCREEN = "fullScreen";
    public static final String S_VCRBOTTOM = "vcrBottom";
    public static final String S_SHOWLASTMOVE = "showLastMove";
    public static final String S_SHOWLASTSETUP = "showLastSetup";
    public static final String S_SHOWVARS = "showVars";
    public static final String S_GOBANKAYA = "gobanKaya";
    public static final String S_TIPSHOWN = "tipsShown";
    public static final String S_SHOWTUT = "showTut";
    public static final String S_SHOWMENUTOAST = "menuHelpShown";
    public static final String S_NUM_OPTIONS = "numOptions";
    public static final String S_SHOWTIPSCREENS = "showTipScreens";
    public static final String S_I_TIP = "iTip";
    public static final String S_I_NAG = "iNag";
    public static final String S_N_TIPCHECK = "nCheck";
    public static final String S_HINT_SIZE = "hintSize";
    
    /** shared prefs representation of an int array (comma separated),
     *  convert from string to int[]  */
    static public int[] intArrFromString(String s) {
    	// An empty string gives null, not an empty array. Otherwise each comma-separated piece is
    	// parsed, so "3,10,7" gives {3,10,7}. Trailing commas are dropped by split, so "3,10,"
    	// gives {3,10}. A leading comma, spaces or other non-digit text make Integer.parseInt
    	// throw NumberFormatException, and a null argument fails at isEmpty.
    	int[] v = null;
    	if (s.isEmpty()) {
	    	v = null;
    	} else {
	        String[] ss = s.split(",");
	        v = new int[ss.length];
	        for(int i=0; i<v.length; i++)
	        	v[i] = Integer.parseInt(ss[i]);
    	}
        return v;
    }
}
