/*
 * Keeps the app-wide state: on start it records itself as the static instance and builds the style
 * manager from the saved style preference. The joseki model is built lazily on first access by
 * parsing two assets as one text, and it is cached for later calls.
 */
package mco.prj.app.bwkjd;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** application class holding the app globals */
public class BwKjdApp extends Application {
	/** singleton instance **/
	public static BwKjdApp i;
	public StyleMgr styleMgr = null;
	public String S_STYLE = "style";

	private Model _jodic = null;

	@Override
	public void onCreate() {
		super.onCreate();
		i = this;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		int style = settings.getInt(G.S_STYLE, StyleMgr.GRAY);

		styleMgr = new StyleMgr();
		styleMgr.setStyle(style);
	}

	/** joseki model accessor. creation upon first access. */
	static public Model jodic() {
		// Both assets are read into one buffer, first then second, so they parse as a single SGF
		// text. A read failure returns null without caching. A parse failure leaves the cache
		// null, so the next call tries again.
		if(i._jodic == null) {
			InputStream is1 = null;
			String sgf = null;
			AssetManager am = i.getAssets();
			try {
				is1 = am.open(i.getString(R.string.assetKJD1));
				InputStream is2 = am.open(i.getString(R.string.assetKJD2));
				try {
					int s1 = is1.available();
					int s2 = is2.available();
					byte[] buffer = new byte[s1+s2];
					new DataInputStream(is1).readFully(buffer,0,s1);
					new DataInputStream(is2).readFully(buffer,s1,s2);
					sgf = new String(buffer);
				} finally {
					is1.close();
					is2.close();
				}
			}
			catch( IOException e ) {
				return null;
			}
			try {
				i._jodic = new Model(sgf);
			}
			catch( SgfException e ) {
			}
		}
		return i._jodic;
	}

}
