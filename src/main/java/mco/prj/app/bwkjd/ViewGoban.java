/*
 * Square view that draws the go board and turns touches into tool actions. onDraw renders the
 * board into a cached bitmap only when the view size, board size, board content, hint or flip
 * state changed, then paints the cache and the tool's touch preview over it. onTouchEvent runs a
 * small state machine: an accepted down enters TOUCHED, and leaving the tether radius starts a
 * timer. When the timer fires, the mode becomes TETHER, where the marked point follows the finger
 * at a fixed offset. setModel must come before the first draw, since onDraw reads _model without a
 * null check.
 */
package mco.prj.app.bwkjd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationTargetException;

public class ViewGoban extends View {
	public enum Mode {IDLE, TOUCHED, TOUCHING, TIMER, TETHER};
	
	/**
	 * Delay before tethering; every further finger movement restarts it, so tethering begins once
	 * the finger rests this long.
	 */
	private final int TETHERDELAY_MS=150;
	/**
	 * Size of the ring buffer of recent touched points.
	 */
	private final int N_TOUCHLOG=20;
	/**
	 * On release, points logged less than this many ms earlier are skipped, so the point under a
	 * lifting finger does not count.
	 */
	private final int TOUCH_UP_MAX_MS=100;
	
	private GobanPaintEnv _env; 
	private Handler _handler = new Handler();
	private Model _model=null;
    /**
     * Tether radius in millimetres, converted to pixels in init.
     */
    public float msTetherD=5f;
	
	private Tool _tool=null;
	
	private float mTetherD;
	/**
	 * Squared so that squared finger distances can be compared without a square root.
	 */
	private float _tetherD2;
		
	/**
	 * Pixel size of the cache bitmap; _curSzM is the board size it was laid out for.
	 */
	private int _curSzP=0;
	private int _curSzM=0;
	private int _bkgSzXP=0; //background bitmap size used for the coord system
	private int _bkgSzYP=0;
	/**
	 * Set by hint and flip calls to force the cache to be redrawn on the next onDraw, which clears
	 * them.
	 */
	private boolean _hintChanged=false;
	private boolean _flipChanged=false;
	
	private Bitmap mbCache;
	private Canvas mcCache;
	
	private Mode _mode=Mode.IDLE;
	
	private int _xM, _yM; //move-> board coords
	
	private class _Touch {
		public int x;
		public int y;
		public long time;
		
		public void set(int xM, int yM) {
			x=xM; y=yM; time=SystemClock.uptimeMillis();
		}
	};
	/**
	 * Ring buffer of recent touched points; _touchPtr indexes the newest entry.
	 */
	private _Touch[] _touchLog = new _Touch[N_TOUCHLOG];
	private int _touchPtr=0;
	
	private float _xP, _yP; //screen coords at touch
	private float _xfP, _yfP; //current screen coords
	private float _dxTP,_dyTP; //offset when tethered
	private float _tdxP,_tdyP; //working offset in pixels
	/**
	 * Finger position at the previous move event, used in TIMER mode to restart the timer only on
	 * real movement.
	 */
	private float _lastXfP;
	private float _lastYfP;
	private int[] _tlLocationP=new int[2];
		
	public ViewGoban(Context context, AttributeSet attr) {
		super(context,attr);
		init(context);
        // Entries are filled after init, so they exist before any touch reaches the log.
        for(int i=0; i<N_TOUCHLOG; ++i) _touchLog[i]=new _Touch();
	}

	public GobanPaintEnv env() {return _env;}
    //numbering is specified by string in an option with the following structure:
    //pos 1: '1' = numbering relative to the last move
    //pos 2: '1' = flag for captured moves (prisoners)
    //pos 3: period digit, values above 9 mean 10000
    public void setMoveNumbering(String numOpt) {
        // Example: "105" gives relative numbering, no prisoner flag and period 5; a character such
        // as ':' gives 10 and so 10000. Needs at least three characters.
        boolean rel = numOpt.charAt(0)=='1';
        boolean capt = numOpt.charAt(1)=='1';
        int num = numOpt.charAt(2)-'0';
        if(num>9) num=10000;

        _env.setMoveNumbering(num, rel,capt);
        invalidate();
    }

	public void setModel(Model model) {
		_model=model;
		_env.model=model;
		_env.calcHoshiM();
	}
	public interface OnGobanActionListener {
	    void onActionDone();
	}
	private OnGobanActionListener _gobanActionListener = null;
	public void setOnGobanActionListener(OnGobanActionListener listener) {
		_gobanActionListener = listener;
	}
	public interface OnFingerDownListener { 
		boolean onTouch(); 
	}
	private OnFingerDownListener _fingerDownListener = null;
	public void setOnFingerDownListener(OnFingerDownListener listener) {
		_fingerDownListener = listener;
	}
	
	private void init(Context context) {
		DisplayMetrics dm=getResources().getDisplayMetrics();
		// Millimetres to pixels: 5 mm at 320 dpi gives 5*320/25.4, about 63 px.
		mTetherD=dm.xdpi*msTetherD/25.4f; 
		_tetherD2=mTetherD*mTetherD;
		
		 try {
		        // Calls setLayerType(LAYER_TYPE_SOFTWARE, null) by reflection. Platforms
		        // without the method are silently skipped.
		        getClass().getMethod("setLayerType", int.class, Paint.class).invoke(this, new Object[] {LAYER_TYPE_SOFTWARE, null});
		     } catch (NoSuchMethodException e) { 
		       
		     } catch (IllegalArgumentException e) {
		       e.printStackTrace();
		     } catch (IllegalAccessException e) {
		       e.printStackTrace();
		     } catch (InvocationTargetException e) {
		       e.printStackTrace();
		     }
		
		_env=new GobanPaintEnv();
		// Bitmaps are loaded into static fields shared by every instance.
		GobanPaintEnv.loadBitmaps(getResources());
	}

	public void loadVarBitmaps(Resources res, boolean stones3d, boolean bkgKaya) {
		GobanPaintEnv.loadVarBitmaps(res, stones3d, bkgKaya);
	}
	
	public Tool tool() {return _tool;}
	/**
	 * Ends the previous tool, clears the selection and wires the env before onStart, so the tool
	 * can use it there.
	 */
	public void setTool(Tool tool) {
		if(_tool!=null) _tool.onEnd();
		_tool=tool;
		_env.setSel(-1, -1);
		_tool.setEnv(_env);
		_tool.onStart();
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w=MeasureSpec.getSize(widthSpec);
		int h=MeasureSpec.getSize(heightSpec);
		int d;
		
		// A zero size in one dimension falls back to the other; otherwise the smaller side wins,
		// e.g. 1080x1500 gives 1080x1080.
		if(h==0) d=w;
		else if(w==0) d=h;
		else  d=Math.min(h, w);

		setMeasuredDimension(d,d);
		
		_env.setWidthP(d);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean recalcNeeded;
		
		if(_model.goban!=null) {
			int szP=getMeasuredWidth(); 

			// Background size differs from the last frame; the first loaded background always
			// triggers this, because the stored sizes start at 0.
			recalcNeeded= (GobanPaintEnv.mbBkg!=null && (_bkgSzXP!=GobanPaintEnv.mbBkg.getWidth() || _bkgSzYP!=GobanPaintEnv.mbBkg.getHeight()));

			_bkgSzXP=(GobanPaintEnv.mbBkg==null) ? 0 : GobanPaintEnv.mbBkg.getWidth();
			_bkgSzYP=(GobanPaintEnv.mbBkg==null) ? 0 : GobanPaintEnv.mbBkg.getHeight();
			
			// The cache is rebuilt when clearCache dropped it or the view width changed, which
			// also forces a layout recalculation.
			if(mbCache==null || szP!=_curSzP) {
				_curSzP=szP;
				mbCache=Bitmap.createBitmap(_curSzP, _curSzP, Bitmap.Config.ARGB_8888);
				mcCache=new Canvas(mbCache);
				_env.setWidthP(_curSzP);
				recalcNeeded=true;  
			}
			
			if(_model.goban.size!=_curSzM) {
				_curSzM=_model.goban.size;
				recalcNeeded=true;
			}
			
			if(_model.goban.changed()) {
				clearHint();
			}
			
			if(recalcNeeded) _env.calcCoordSys(_curSzP, _bkgSzXP, _bkgSzYP);
			if(recalcNeeded || _model.goban.changed() || _hintChanged || _flipChanged) {
				_env.drawGobanF(mcCache);
			}
			_hintChanged=false;
			_flipChanged=false;
			
			canvas.drawBitmap(mbCache,0,0,_env.paint); 

			// The preview is painted on the live canvas each frame, so finger movement never
			// redraws the cached board.
			if (_mode!=Mode.IDLE && _tool!=null) {  
				_tool.drawTouching(_xM, _yM, canvas);	
				if (_mode==Mode.TETHER) {
					_env.drawMoku(GobanPaintEnv.mbTetherOK, _xM, _yM, _env.saveAndActivateC(canvas));
					canvas.restore();
				}
			}
		}
	}
	
//---------------------------------------------------------------------------------------------	
	private Runnable _updateTimeTask = new Runnable() { 
		public void run() {	
			// Freezes the current offset between the touched point and the finger as the tether
			// offset.
			_mode=Mode.TETHER;
			_dxTP=_tdxP;
			_dyTP=_tdyP;
			invalidate(); 
		}
	};
	
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
		// Touches are ignored until a tool is set, but they are still reported as consumed.
		if(_tool!=null && _env!=null && _tlLocationP!=null)
		switch(e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: 
			// The listener can veto a touch, leaving the mode IDLE.
			if(_fingerDownListener==null || _fingerDownListener.onTouch()) {  
				requestFocus();

				getLocationOnScreen(_tlLocationP);
				// Raw screen coordinates minus the view position give view pixels, which p2m turns
				// into board coordinates.
				_xM=_env.p2m(e.getRawX()-_tlLocationP[0]); 
				_yM=_env.p2m(e.getRawY()-_tlLocationP[1]); 
				
				// x and y of -1 mark entries as stale; on release such entries fall back to the
				// current _xM/_yM.
				for(int i=0; i<N_TOUCHLOG; ++i) {
					_touchLog[i].x=-1;
					_touchLog[i].y=-1;
				}
				if(++_touchPtr==N_TOUCHLOG) _touchPtr=0;
				_touchLog[_touchPtr].set(_xM,_yM);
				
				// Only an accepted touch leaves IDLE; _xP/_yP become the pixel position of the
				// touched point.
				if (_tool.onFingerDn(_xM, _yM)) { 
					_mode=Mode.TOUCHED;
					_xP=_env.m2p(_xM);
					_yP=_env.m2p(_yM);
			
					invalidate();
				}
			}
			break; 
		case MotionEvent.ACTION_MOVE: 
			getLocationOnScreen(_tlLocationP);
			
			_xfP=e.getRawX()-_tlLocationP[0];
			_yfP=e.getRawY()-_tlLocationP[1];
			_tdxP=_xP-_xfP;
			_tdyP=_yP-_yfP;

			if (_mode==Mode.TIMER || _mode==Mode.TOUCHED || _mode==Mode.TOUCHING) {
				// Example: radius 63 px squared is 3969, and a finger 50 px off on both axes gives
				// 5000, which starts or postpones the timer.
				if((_tdxP*_tdxP+_tdyP*_tdyP)>_tetherD2) {
					if(_mode==Mode.TIMER) {
						if(Math.abs(_lastXfP-_xfP)>=1 || Math.abs(_lastYfP-_yfP)>=1) {
							_handler.removeCallbacks(_updateTimeTask);
							_handler.postDelayed(_updateTimeTask, TETHERDELAY_MS);
						}
					} else {//TOUCHED or TOUCHING
						_handler.removeCallbacks(_updateTimeTask);
						_handler.postDelayed(_updateTimeTask, TETHERDELAY_MS);
						_mode=Mode.TIMER;
					}
				}
				_lastXfP=_xfP;
				_lastYfP=_yfP;
			} else if (_mode==Mode.TETHER) {
				int xmPrv=_xM; 
				int ymPrv=_yM;
				
				// The marked point follows the finger plus the frozen offset.
				_xM=_env.p2m(_xfP+_dxTP);
				_yM=_env.p2m(_yfP+_dyTP);
				
				if(++_touchPtr==N_TOUCHLOG) _touchPtr=0;
				_touchLog[_touchPtr].set(_xM,_yM);
				// The point is unchanged, so no redraw is needed.
				if(_xM==xmPrv && _yM==ymPrv) break;
				invalidate(); 
			} 
			break;
			
		case MotionEvent.ACTION_UP:
			_handler.removeCallbacks(_updateTimeTask);
			if(_mode!=Mode.IDLE) {
				// Walks back from the newest entry while entries are younger than 100 ms. Example:
				// with entries at t-30, t-80 and t-140, the t-140 entry is used.
				int p=_touchPtr;
				long t=SystemClock.uptimeMillis();
				while((t-_touchLog[p].time<TOUCH_UP_MAX_MS)) 
					if(--p<0) p=N_TOUCHLOG-1;
				
				_tool.onFingerUp(_touchLog[p].x<0 ? _xM : _touchLog[p].x,
								 _touchLog[p].y<0 ? _yM : _touchLog[p].y);		

				// Notified after the tool has handled the release.
				if (_gobanActionListener != null) _gobanActionListener.onActionDone();
				_mode=Mode.IDLE;
				invalidate();
			}
			break; 

		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger more than 10 px from the first on either axis aborts the gesture,
			// and the later up then does nothing because the mode is IDLE.
			_tdxP=e.getX(0)-e.getX(1);
			_tdyP=e.getY(0)-e.getY(1);
    	
			if(Math.abs(_tdxP)>10 || Math.abs(_tdyP)>10) {
				_handler.removeCallbacks(_updateTimeTask);
				_mode=Mode.IDLE;
				invalidate();
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			// The system or a parent took the gesture: stop it without playing.
			_handler.removeCallbacks(_updateTimeTask);
			_mode=Mode.IDLE;
			invalidate();
			break;
		}	
			
		return true;
	}
//---------------------------------------------------------------------------------------------

	public void setHandi(int handi) {
		_env.setHandi(handi);
		invalidate();
	}
	public int getHoshiCount() {return _env.getHoshiCount();}
	public void getHandiCoords(int xHandi[], int yHandi[]) {_env.getHandiCoords(xHandi, yHandi);}

	public void drawLastMove(boolean enable) { _env.drawLastMove(enable);}
	public void suppressLastMove(boolean enable) { _env.suppressLastMove(enable);}
	public void suppressMarkup(boolean enable) { _env.suppressMarkup(enable);}
	public void drawLastSetup(boolean enable) { _env.drawLastSetup(enable);}
	public void showCoords(boolean enable) { _env.showCoords(enable);
			// Recomputes the layout at once if a size is already known.
			if(_curSzP>0) _env.calcCoordSys(_curSzP, _bkgSzXP, _bkgSzYP);
	}
	public void resetTool() {
		if (_tool!=null) {
			_tool.onReset();
			invalidate();
		}
	}
	public void setIdle() {
		// Acts only while a gesture is running: it resets the tool, cancels the tether timer and
		// drops back to IDLE.
		if(_mode!=Mode.IDLE) {
			resetTool();
			_handler.removeCallbacks(_updateTimeTask);
			_mode=Mode.IDLE;
		}
	}
	
	public void toggleHint() {
		_env.toggleHint();
		_hintChanged=true;
		invalidate();
	}
	public void clearHint() {
		_env.showHint(false);
		_env.resetHint();
		_hintChanged=true;
		invalidate();
	}
	public void setHintSize(int hintSz) {
		// Sets the redraw flag without invalidate, so the new size shows on the next draw.
		_hintChanged=true;
		_env.setHintSize(hintSz);
	}
	
	/**
	 * Forces onDraw to rebuild the cache and the layout.
	 */
	public void clearCache() {mbCache=null;}

	/**
	 * Two decimal digits split into two settings, e.g. 21 gives 2 and 1.
	 */
	public void setShowVars(int showVars) {_env.setShowVars(showVars/10, showVars%10);}
	/**
	 * Each flip marks the cache for redraw and returns the env's result.
	 */
	public boolean flipH() {_flipChanged=true; 
		invalidate();
		return _env.flipH();}
	public boolean flipV() {_flipChanged=true; 
		invalidate();
		return _env.flipV();}
	public boolean flipD() {_flipChanged=true; 
		invalidate();
		return _env.flipD();}
	public boolean flipBW() {_flipChanged=true; 
		invalidate();
		return _env.flipBW();}
	public boolean flippedH() {return _env.flippedH();}
	public boolean flippedV() {return _env.flippedV();}
	public boolean flippedD() {return _env.flippedD();}
	public boolean flippedBW() {return _env.flippedBW();}
	public boolean dFlipMainDiag() {return _env.dFlipMainDiag();}
}
