package mco.prj.app.bwkjd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar base: a row of bitmap buttons, with separators that share the width left over. The
 * subclass tells which buttons are enabled and reacts to picks.
 */
public abstract class ViewTbx extends View {
	private static final int REPEAT_DELAY_MS = 400;
	private static final int REPEAT_MS = 100;

	public interface OnActionPickedListener {
		void onActionPicked(int actionId);
	}
	private OnActionPickedListener _actionPickedListener = null;
	public void setOnActionPickedListener(OnActionPickedListener listener) {
		_actionPickedListener = listener;
	}

	private class _Btn {
		int id;
		Bitmap bmp;
		boolean autoRep, show, isBwIcon;
		int x0, x1; // place in the row, set by _place
	}
	/** the row from left to right, a null entry for each separator */
	private List<_Btn> _btns = new ArrayList<_Btn>();
	private Bitmap _hideBmp = null;
	private int _padX, _padY, _minW, _minH;
	private Handler _handler = new Handler();
	private _Btn _repBtn = null;

	public ViewTbx(Context context, AttributeSet attr) {
		super(context, attr);
	}

	// padX, padY: space on each side of a button's bitmap; minW, minH: a button's least size
	public void setPaddingXY(int padX, int padY, int minW, int minH) {
		_padX = padX;
		_padY = padY;
		_minW = minW;
		_minH = minH;
	}

	public void setHideBmp(Bitmap bmp) {
		_hideBmp = bmp;
	}

	protected int addAction(int id, Bitmap bmp, boolean autoRep, boolean show, boolean isBwIcon, boolean isMenu) {
		_Btn b = new _Btn();
		b.id = id;
		b.bmp = bmp;
		b.autoRep = autoRep;
		b.show = show;
		b.isBwIcon = isBwIcon;
		_btns.add(b);
		return _btns.size() - 1;
	}

	public void addSeparator() {
		_btns.add(null);
	}

	/** The new bitmap shows at the next redraw. */
	public void setBtnBmp(int id, Bitmap bmp) {
		for (_Btn b : _btns)
			if (b != null && b.id == id) b.bmp = bmp;
	}

	abstract void preActionPicked(int id);
	abstract void onActionPicked(int id);
	abstract void doUpdateBitmaps();
	abstract boolean doCheckEnabled(int id);

	private int _cellW(_Btn b) {
		return Math.max(b.bmp.getWidth() + 2 * _padX, _minW);
	}

	private void _place() {
		int nSep = 0, w = 0;
		for (_Btn b : _btns) {
			if (b == null) ++nSep;
			else w += _cellW(b);
		}
		int sepW = nSep == 0 ? 0 : Math.max(0, getWidth() - w) / nSep;
		int x = 0;
		for (_Btn b : _btns) {
			if (b == null) {
				x += sepW;
			} else {
				b.x0 = x;
				x += _cellW(b);
				b.x1 = x;
			}
		}
	}

	private _Btn _btnAt(float x) {
		for (_Btn b : _btns)
			if (b != null && b.x0 <= x && x < b.x1) return b;
		return null;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int h = 0;
		for (_Btn b : _btns)
			if (b != null) h = Math.max(h, Math.max(b.bmp.getHeight() + 2 * _padY, _minH));
		setMeasuredDimension(MeasureSpec.getSize(widthSpec), h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		StyleMgr styleMgr = BwKjdApp.i.styleMgr;
		canvas.drawColor(styleMgr.colBkgr());
		doUpdateBitmaps();
		_place();
		for (_Btn b : _btns) {
			if (b == null) continue;
			Bitmap bmp = !b.show ? _hideBmp : !b.isBwIcon ? b.bmp
					: StyleMgr.filter(b.bmp, doCheckEnabled(b.id) ? styleMgr.cfEnabled() : styleMgr.cfDisabled());
			canvas.drawBitmap(bmp, (b.x0 + b.x1 - bmp.getWidth()) / 2, (getHeight() - bmp.getHeight()) / 2, null);
		}
	}

	private void _pick(_Btn b) {
		preActionPicked(b.id);
		if (_actionPickedListener != null) _actionPickedListener.onActionPicked(b.id);
		onActionPicked(b.id);
		invalidate();
	}

	/** repeats the held button until it is no longer enabled */
	private Runnable _repeatTask = new Runnable() {
		public void run() {
			if (doCheckEnabled(_repBtn.id)) {
				_pick(_repBtn);
				_handler.postDelayed(this, REPEAT_MS);
			}
		}
	};

	private void _stopRepeat() {
		_handler.removeCallbacks(_repeatTask);
		_repBtn = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_stopRepeat();
			_place();
			_Btn b = _btnAt(e.getX());
			if (b != null && b.show && doCheckEnabled(b.id)) {
				_pick(b);
				if (b.autoRep) {
					_repBtn = b;
					_handler.postDelayed(_repeatTask, REPEAT_DELAY_MS);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The repeat stops once the finger leaves the button.
			if (_repBtn != null && _btnAt(e.getX()) != _repBtn) _stopRepeat();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_stopRepeat();
			break;
		}
		return true;
	}
}
