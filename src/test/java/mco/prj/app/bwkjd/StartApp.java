/*
 * Starts the app once and reports what it shows: the title, the capture counts, the move text,
 * whose turn it is and the comment are printed, and the whole window is drawn into a bitmap and
 * saved as a PNG.
 */
package mco.prj.app.bwkjd;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (Android's stand-in here), prints what it shows and saves the
 * window to target/screen.png. Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// setup() takes the activity to visible, so the decor view has a size to draw at.
		ActJoseki act = Robolectric.buildActivity(ActJoseki.class).setup().get();
		View root = act.getWindow().getDecorView();
		System.out.println("title:   " + act.getTitle());
		System.out.println("status:  " + text(act, R.id.sbCapBlack) + "/" + text(act, R.id.sbCapWhite)
				+ " captures, move '" + text(act, R.id.sbMoveNoScore) + "', "
				+ (act.findViewById(R.id.sbTurnBlack).getVisibility() == View.VISIBLE ? "Black" : "White") + " to play");
		System.out.println("comment: " + text(act, R.id.etComment));
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bmp));
		// The stream is opened on target/screen.png, so the target directory has to exist; the try
		// block closes the stream.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so Android ignores the quality value.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen:  target/screen.png");
	}

	private static String text(ActJoseki act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}
}
