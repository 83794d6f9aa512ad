/*
 * Read-only tool: a touch can only replay a move already stored after the current node, previewing
 * it under the finger and playing it on release.
 */
package mco.prj.app.bwkjd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Toast;

public class ToolRdOnly extends Tool {
	public ToolRdOnly() {
	}

	@Override
	void onReset() {
	}

	@Override
	void onStart() {
	}

	@Override
	void onEnd() {
	}
	

	@Override
	void drawTouching(int x, int y, Canvas canvas) {
		Bitmap bmStone=null;
		int xf=_env.s2gx(x, y);
		int yf=_env.s2gy(x, y);
		Node n=_env.model.game.cur.next();
		boolean blackMv=false;

		if(n!=null) {
			blackMv=n.isBlackMv();
			// XOR with the color flip so the preview stone matches the displayed colors.
			bmStone=(_env.flippedBW() ^ blackMv) ? GobanPaintEnv.mbBlack : GobanPaintEnv.mbWhite;
		}
		// Refusal mark when there is no next node, it is not a move, or the point is illegal for
		// the side to move.
		if(n==null || !n.isMove() ||(blackMv ? !_env.model.goban.isLegalBlack(xf, yf) : !_env.model.goban.isLegalWhite(xf, yf)) )
		{
			_env.drawMoku(GobanPaintEnv.mbPlaceNOK, x, y, _env.saveAndActivateC(canvas)); 
		} else  {
			_env.drawMokuOverlay(bmStone, x, y, _env.saveAndActivateC(canvas)); 
		}
		canvas.restore();
	}


	@Override
	void onFingerUp(int x, int y) {
		int xf=_env.s2gx(x, y);
		int yf=_env.s2gy(x, y);

		// Scans the children of the current node; the first move on the released point is
		// replayed, and no match does nothing.
		for(Node mv=_env.model.game.cur.next(); mv!=null; mv=_env.model.game.cur.nextChild(mv)) {
			if(mv.isMove() && mv.xMv()==xf && mv.yMv()==yf) {
				_env.model.replayMove(mv);
				break;
			}
		}
	}

	@Override
	boolean onFingerDn(int x, int y) {
		boolean ret=false;
		if (_env.model.game.cur.next()==null ) 
			Toaster.show(Toaster.context().getString(R.string.no_more_moves), true, Toast.LENGTH_SHORT);
		else ret=true;
		return ret;
	}
	
	@Override
	boolean needsFingerUpToast() {return _env.model.game.cur.next()==null;}
	
}
