/*
 * Base class for board touch tools: ViewGoban hands it the shared paint environment, then forwards
 * finger down, preview drawing and finger up to it.
 */
package mco.prj.app.bwkjd;

import android.graphics.Canvas;

abstract public class Tool {
	protected GobanPaintEnv _env;
	
	public void setEnv(GobanPaintEnv env) {_env=env;}
	
	boolean needsFingerUpToast() {return false;}
	
	abstract void onReset();
	abstract void onStart();
	abstract void onEnd();
	abstract void drawTouching(int x, int y, Canvas canvas);
	abstract boolean onFingerDn(int x, int y);
	abstract void onFingerUp(int x, int y);

}
