/*
 * A playback toolbar for stepping through a game tree held by a Model: backward and forward along
 * moves, up and down among sibling lines or between games, and a tenuki/delete button. init
 * registers each bitmap through the overridden addAction, which records it per id before passing
 * it on. After an action is picked, doUpdateBitmaps refreshes the up/down icons, and
 * doCheckEnabled decides per id whether a button is usable, reading the model's current node.
 * setModel must be called before these callbacks run, since they dereference _model.
 */
package mco.prj.app.bwkjd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.SparseArray;

public class ViewTbxVcr extends ViewTbx {
	private Model _model;
	private boolean _hasTenuki = false;

	public ViewTbxVcr(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	public void setModel(Model model) {
		_model = model;
	}

	public void activateTenuki() {
		_hasTenuki = true;
	}
	
    public static final int ID_BWD_END = 1;
    public static final int ID_BWD     = 2;
    public static final int ID_FWD     = 3;
    public static final int ID_FWD_END = 4;
    public static final int ID_UP      = 5;
    public static final int ID_DN      = 6;
    public static final int ID_TENUKI  = 7;
    /**
     * Shares the value of ID_TENUKI, so both names address the same button.
     */
    public static final int ID_DEL_BWD = ID_TENUKI;
    
	private Bitmap
		 bmUp
		,bmDn
		,bmGmUp
		,bmGmDn;

	/**
	 * Holds each button's bitmap as it was registered, keyed by action id.
	 */
	private SparseArray <Bitmap> _origBmp = new SparseArray<Bitmap> ();

	private void init() {
		this.setPaddingXY(5,0, 0,32);

		this.setHideBmp(
		 BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_empty)
		);
		
		addAction(ID_BWD_END, BitmapFactory.decodeResource(getResources(), R.drawable.btn_bwd_end), true,true,true,false);
		addAction(ID_BWD    , BitmapFactory.decodeResource(getResources(), R.drawable.btn_bwd)    , true,true,true,false);
		addAction(ID_FWD    , BitmapFactory.decodeResource(getResources(), R.drawable.btn_fwd)    , true,true,true,false);
		addAction(ID_FWD_END, BitmapFactory.decodeResource(getResources(), R.drawable.btn_fwd_end), false,true,true,false);

		addSeparator();
		
		bmUp   = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_up);
		bmDn   = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_dn);
		bmGmUp = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_gm_up);
		bmGmDn = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_gm_dn);

		this.addAction(ID_UP, bmUp, true,true,true,false);
		this.addAction(ID_DN, bmDn, true,true,true,false);
		
		addSeparator();
		
		addAction(ID_TENUKI, BitmapFactory.decodeResource(getResources(), R.drawable.btn_del_bwd), false,true,true,false);
	}

	@Override
	protected int addAction(int id, Bitmap bmp, boolean autoRep, boolean show, boolean isBwIcon, boolean isMenu) {
		_origBmp.put(id, bmp);
		return super.addAction(id, bmp, autoRep, show, isBwIcon, isMenu);
	}

	@Override
	void preActionPicked(int id) {
	}

	@Override
	void onActionPicked(int idAction) {
		this.doUpdateBitmaps();
	}

	@Override
	void doUpdateBitmaps() {
		// up/dn
		if (_model.game.cur == _model.game.root && _model.games.size() > 1) {
			this.setBtnBmp(ID_UP, bmGmUp);
			this.setBtnBmp(ID_DN, bmGmDn);
		}
		else {
			this.setBtnBmp(ID_UP, bmUp);
			this.setBtnBmp(ID_DN, bmDn);
		}
	}

	@Override
	boolean doCheckEnabled(int id) {
		switch (id) {
		case ID_BWD:
		case ID_BWD_END:
			return (_model.game.cur.prev() != null);
		case ID_FWD:
		case ID_FWD_END:
			return (_model.game.cur.next() != null);
		case ID_UP:
			// At the root, up is enabled unless the current game is first in the list; below the
			// root it needs a previous sibling.
			if (_model.game.cur == _model.game.root) {
				return _model.games.get(0) != _model.game;
			}
			return (_model.game.cur.prevSib() != null);
		case ID_DN:
			if (_model.game.cur == _model.game.root) {
				return _model.games.get(_model.games.size () -1) != _model.game;
			}
			return (_model.game.cur.nextSib() != null);
		case ID_TENUKI:
			// Without tenuki, enabled only on the last move of a line that has a predecessor and a
			// non-negative move number; with tenuki, enabled when any child of the current node is
			// a pass move.
			if (!_hasTenuki) return _model.game.curMoveNo >= 0
				&& _model.game.cur.prev() != null && _model.game.cur.next() == null;
			for (Node n = _model.game.cur.next(); n != null 
				; n = _model.game.cur.nextChild(n)) {
				if (n.isPassMove()) return true;
			}
			return false;
			
		default:
			break;
		}
		// Any id without a case is always enabled.
		return true;
	}
}
