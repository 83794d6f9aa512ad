// Host fidelity for Robolectric, Android's stand-in here: its Toast.makeText gives a text toast
// no view, where Android before SDK 30 gives one whose view holds a TextView with id
// android.R.id.message. This shadow builds that view and keeps Robolectric's record of toasts.
package mco.prj.app.bwkjd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		View v = LayoutInflater.from(context).inflate(context.getResources()
				.getIdentifier("transient_notification", "layout", "android"), null);
		toast.setView(v);
		toast.setText(text);
		return toast;
	}

	@Implementation
	@Override
	protected void setText(CharSequence s) {
		super.setText(s);
		((TextView) getView().findViewById(android.R.id.message)).setText(s);
	}
}
