/*
 * Shows short messages through one Toast kept in a static field and reused by every call, with
 * BwKjdApp.i as context. While that is null, show does nothing and context returns null.
 */
package mco.prj.app.bwkjd;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class Toaster {
	private static Toast _toast=null;
	private static int _taGravity, _taXoffs,_taYoffs;

	public static void show(String txt, boolean onTop, int duration) {
		if (BwKjdApp.i!=null) {
			if (_toast==null) {
			_toast=Toast.makeText(BwKjdApp.i, txt, duration);
				TextView v=(TextView) _toast.getView().findViewById(android.R.id.message);
				if (v!=null ) v.setGravity(Gravity.CENTER);
				// Saved once so that a later call with onTop false can undo the top placement.
				_taXoffs=_toast.getXOffset();
				_taYoffs=_toast.getYOffset();
				_taGravity=_toast.getGravity();
			} else {
				_toast.setText(txt);
				_toast.setDuration(duration);
			}
			if(onTop) _toast.setGravity(Gravity.TOP, 0, 150);
			else  _toast.setGravity(_taGravity, _taXoffs,_taYoffs);
			_toast.show();
		}
	}
	public static void cancel() {
		if (_toast!=null) {
			_toast.cancel();
			}
		}
	
	public static Context context() {
		return BwKjdApp.i;
	}
}
