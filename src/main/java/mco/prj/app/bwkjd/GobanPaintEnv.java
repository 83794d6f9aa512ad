/*
 * Draws a Go board and its overlays onto an Android Canvas, and converts between board points,
 * screen pixels and the scale of the stone bitmaps. calcCoordSys must run once the model and the
 * stone bitmaps are set; it fills the scale fields and grid arrays that every later draw reads.
 * drawGobanF then draws in layers: background, grid and labels in pixels, then stones, markup and
 * markers under a scaled canvas, then text and numbers in pixels again. Game points go through
 * g2sx/g2sy for the flip state before drawing, and s2gx/s2gy map screen points back. One shared
 * Paint is reused and its alpha, color and stroke are changed as it goes.
 */
package mco.prj.app.bwkjd;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Random;

public class GobanPaintEnv
{
	public Model                     model; // must be set immediately after initialisation
	
	/**
	 * Static, so every instance shares them; each is one board point wide and is drawn with its
	 * top-left corner half a point before the intersection.
	 */
	public static Bitmap             mbTetherOK;
	public static Bitmap             mbPlaceNOK;
	public static Bitmap             mbMbX;
	public static Bitmap             mbMwX;
	public static Bitmap             mbMbCircle;
	public static Bitmap             mbMwCircle;
	public static Bitmap             mbMbSquare;
	public static Bitmap             mbMwSquare;
	public static Bitmap             mbMbTriangle;
	public static Bitmap             mbMwTriangle;
	public static Bitmap             mbBlue;
	public static Bitmap             mbLastMv;
	public static Bitmap             mbLastSetup;
	public static Bitmap             mbClearMarkup;
	public static Bitmap             mbMoveSel;
	public static Bitmap             mbScBlack;
	public static Bitmap             mbScWhite;
	public static Bitmap             mbScDel;
	public static Bitmap             mbScSeki;
	public static Bitmap             mbBlack;
	public static Bitmap             mbWhite;
	public static Bitmap             mbClearStone;
	/**
	 * When null, the board is filled with the plain color mcBkg instead; drawGobanF and
	 * drawTextMarkupF both test this.
	 */
	public static Bitmap             mbBkg = null;
	
	private static int               mcBkg = 0xffffffff;

	private static boolean           _stones3d = false;
	private static boolean           _bkgKaya = false;
	
	/**
	 * Suffixes name the unit system: P is pixels, M is board points (moku), C is stone-bitmap
	 * canvas units, B is background-bitmap pixels; dXdY is X units per Y unit and oX an offset in
	 * X units.
	 */
	private float[]                  _gridLinesP;
	/**
	 * Hoshi points as flat (x, y) pairs in board points; null when the board has none.
	 */
	private int[]                    _hoshiPtsM;
	private float[]                  _hoshiPtsP;
	private boolean                  _showLastMove;
	private boolean                  _showLastSetup;
	private float                    _dPdC = 1.0f;
	/**
	 * Equals the width of mbBlack, so one board point spans exactly one stone bitmap in canvas
	 * units.
	 */
	private float                    _dCdM = 1.0f;
	private float                    _oC = 0.0f;
	private float                    _dPdM = 1.0f;
	private float                    _dPdBx = 1.0f;
	private float                    _dPdBy = 1.0f;
	/**
	 * Pixel position of board point 0 on both axes; it always ends in .5 after calcCoordSys.
	 */
	private float                    _oP = 0.0f;
	private Rect                     _textBoundsP = new Rect();
	private int                      _textOffsYP = 0;
	/**
	 * Out of 0xff, used for hint areas and ghost stones.
	 */
	private int                      _overlayAlpha = 0x70;
	public  Paint                    paint;
	private int                      _hintSz = 5;
	/**
	 * Top-left board point of the hint square; -1 until showHint places one.
	 */
	private int                      _xHint = -1;
	private int                      _yHint = -1;
	private boolean                  _showHint = false;
	private Node                     _hintNode = null;
	private Random                   _rand = new Random();
	/**
	 * How many earlier moves get numbers; 0 turns numbering off.
	 */
	private int                      _numNum = 0;
	private boolean                  _numRel = false;
	private boolean                  _numRev = false;
	/**
	 * 0 turns variation display off, 1 shows the siblings of the current node, any other value its
	 * children; _svHow 0 draws letters and 1 draws ghost stones.
	 */
	private int                      _svWhat = 2;
	private int                      _svHow = 0;
	private boolean                  _suppressLastMove = false;
	private boolean                  _suppressMarkup = false;
	private boolean                  _showCoords = false;
	/**
	 * -1 means no selected point.
	 */
	private int                      _xSel = -1;
	private int                      _ySel = -1;
	private int                      _measWP = 0;
	private boolean                  _flipH = false;
	private boolean                  _flipV = false;
	private boolean                  _flipD = false;
	private boolean                  _flipBW = false;

	
	public GobanPaintEnv()
	{
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}
	
	// --------------------------------------------------------------- drawing
	
	public void drawMoku(Bitmap bm, int x, int y, Canvas canvasC)
	{
		// x and y are screen points after flipping; the canvas must already be in canvas units, as
		// set by saveAndActivateC or inside drawGobanF.
		canvasC.drawBitmap(bm, _m2cTL(x), _m2cTL(y), paint);
	}

	public void drawMokuOverlay(Bitmap bm, int x, int y, Canvas canvasC)
	{
		paint.setAlpha(_overlayAlpha);
		canvasC.drawBitmap(bm, _m2cTL(x), _m2cTL(y), paint);
		// The paint is shared, so opacity is put back or every later draw would stay faint.
		paint.setAlpha(0xff);
	}

	public void drawNonTextMarkup(Markup.T type, int x, int y, int curMoku, Canvas canvasC)
	{
		// True when the stone shown on screen is black, so the white-drawn variants are chosen for
		// contrast; empty points get the black variants.
		boolean colW = ((curMoku == Goban.M_WHITE && _flipBW) || (curMoku == Goban.M_BLACK && !_flipBW));
		
		switch (type)
		{
		case CIRCLE:
			drawMoku((colW ? mbMwCircle : mbMbCircle), x, y, canvasC);
			break;

		case SQUARE:
			drawMoku((colW ? mbMwSquare : mbMbSquare), x, y, canvasC);
			break;

		case TRIANGLE:
			drawMoku((colW ? mbMwTriangle : mbMbTriangle), x, y, canvasC);
			break;

		case X:
			drawMoku((colW ? mbMwX : mbMbX), x, y, canvasC);
			break;
				
		default:
			break;
		}
	}

	private void drawTextMarkupF(Markup mark, Canvas canvasP, boolean copyBkg, boolean italic) // also used for show vars
	{
		// mark holds game points, so they are flipped to screen points for placement while the
		// board array below is still read by game points.
		int xs = g2sx(mark.x, mark.y);
		int ys = g2sy(mark.x, mark.y);

		// Labels of two or more characters are squeezed to two thirds width to fit one point.
		paint.setTextScaleX((mark.text.length() > 1) ? 0.667f : 1.0f);
		paint.getTextBounds(mark.text, 0, mark.text.length(), _textBoundsP);
		paint.setTypeface(Typeface.defaultFromStyle(italic ? Typeface.ITALIC : Typeface.NORMAL));
		
		// Centres the text on the intersection; the baseline sits _textOffsYP below the centre,
		// half the height of a capital A.
		float x0P = _dPdM * xs + _oP - _textBoundsP.width() / 2 - 1.0f;
		float y0P = _dPdM * ys + _oP + _textOffsYP;
		
		// Only empty points get a patch of background behind the text, 3 pixels wider on each
		// side, so grid lines do not run through it.
		if (copyBkg && model.goban.moku[mark.x][mark.y] == Goban.M_EMPTY)
		{
			float rx0P = x0P - 3.0f;
			float ry0P = _textBoundsP.top + y0P - 3.0f;
			float rx1P = _textBoundsP.width() + x0P + 3.0f;
			float ry1P = _textBoundsP.top + y0P + _textBoundsP.height() + 3.0f;
			
			if (mbBkg == null)
			{
				paint.setColor(mcBkg);
				canvasP.drawRect(new RectF(rx0P, ry0P, rx1P, ry1P), paint);
			}
			else
			{
				// The pixel patch is widened to whole background-bitmap pixels with floor and
				// ceil, clamped to the bitmap, and the destination is drawn 1 pixel larger so no
				// seam shows.
				int rx0B = (int)Math.floor(rx0P / _dPdBx); if (rx0B < 0) rx0B = 0;
				int ry0B = (int)Math.floor(ry0P / _dPdBy); if (ry0B < 0) ry0B = 0;
				int rx1B = (int)Math.ceil (rx1P / _dPdBx); if (rx1B >= mbBkg.getWidth()) rx1B = mbBkg.getWidth() - 1;
				int ry1B = (int)Math.ceil (ry1P / _dPdBy); if (ry1B >= mbBkg.getHeight()) ry1B = mbBkg.getHeight() - 1;
				
				canvasP.drawBitmap(mbBkg, 
					               new Rect(rx0B, ry0B, rx1B, ry1B), 
					               new RectF(_dPdBx * rx0B, _dPdBy * ry0B, _dPdBx * rx1B + 1.0f, _dPdBy * ry1B + 1.0f), 
					               paint);
			}
		}

		// Text takes the opposite color to the stone shown, so with _flipBW a black stone is drawn
		// white and gets black text.
		if (model.goban.moku[mark.x][mark.y] == Goban.M_BLACK)
		{
			paint.setColor(_flipBW ? Color.BLACK : Color.WHITE);
		}
		else
		if (model.goban.moku[mark.x][mark.y] == Goban.M_WHITE)
		{
			paint.setColor(_flipBW ? Color.WHITE : Color.BLACK);
		}
		else
		{
			paint.setColor(Color.BLACK);
		}
		
		canvasP.drawText(mark.text, x0P, y0P, paint);
	}

	// ---------------------------------------------------------------- co-ordinate systems

	public float c2p(float qC)
	{
		// Applies the same transform as saveAndActivateC, turning a canvas-unit value into pixels.
		return (qC + _oC) * _dPdC;
	}

	public int p2m(float qP)
	{
		// Rounds to the nearest point and clamps to the board; with _dPdM 26 and _oP 15.5, pixel
		// 80 gives 64.5 / 26 = 2.48, so point 2.
		int qM = Math.round((qP - _oP) / _dPdM); 
		if (qM < 0) qM = 0; else if (qM >= model.goban.size) qM = model.goban.size - 1;
		return qM;
	}

	public float m2p(float qM)
	{
		return qM * _dPdM + _oP;
	}

	/**
	 * In pixels this lands at m2p(qM) minus half a cell, so a bitmap one point wide is centred on
	 * the intersection.
	 */
	private float _m2cTL(float qM)
	{
		// this is intended for the top left corner of bitmaps,
		// which lies half a moku before the centre
		return _dCdM * (qM - 0.5f);
	}

	/**
	 * Pushes a save, so the caller must call restore after drawing in canvas units.
	 */
	public Canvas saveAndActivateC(Canvas canvasP)
	{
		canvasP.save();
		canvasP.scale(_dPdC, _dPdC);
		canvasP.translate(_oC, _oC);
		return canvasP;
	}

	// ---------------------------------------------------------------- initialisation
	
	public static void loadBitmaps(Resources res)
	{
		// Loaded once for the whole process; mbTetherOK being non-null stands for all of this
		// group being loaded.
		if (mbTetherOK == null) // load only once
		{
			mbTetherOK    = BitmapFactory.decodeResource(res, R.drawable.tetherok);
			mbPlaceNOK    = BitmapFactory.decodeResource(res, R.drawable.placenok);
			mbMbX         = BitmapFactory.decodeResource(res, R.drawable.mb_x);
			mbMwX         = BitmapFactory.decodeResource(res, R.drawable.mw_x);
			mbMbCircle    = BitmapFactory.decodeResource(res, R.drawable.mb_circle);
			mbMwCircle    = BitmapFactory.decodeResource(res, R.drawable.mw_circle);
			mbMbSquare    = BitmapFactory.decodeResource(res, R.drawable.mb_square);
			mbMwSquare    = BitmapFactory.decodeResource(res, R.drawable.mw_square);
			mbMbTriangle  = BitmapFactory.decodeResource(res, R.drawable.mb_triangle);
			mbMwTriangle  = BitmapFactory.decodeResource(res, R.drawable.mw_triangle);
			mbLastMv      = BitmapFactory.decodeResource(res, R.drawable.lastmove);
			mbLastSetup   = BitmapFactory.decodeResource(res, R.drawable.lastsetup);
			mbClearMarkup = BitmapFactory.decodeResource(res, R.drawable.m_del);
			mbMoveSel     = BitmapFactory.decodeResource(res, R.drawable.move_sel);
			mbScBlack     = BitmapFactory.decodeResource(res, R.drawable.sc_black);
			mbScWhite     = BitmapFactory.decodeResource(res, R.drawable.sc_white);
			mbScDel       = BitmapFactory.decodeResource(res, R.drawable.sc_del);
			mbScSeki      = BitmapFactory.decodeResource(res, R.drawable.sc_seki);
		}
	}

	public static void loadVarBitmaps(Resources res, boolean stones3d, boolean bkgKaya)
	{
		// Stone bitmaps are decoded again only when the 3D setting changes or none are loaded yet.
		if (stones3d != _stones3d || mbBlack == null)
		{
			mbBlack  = BitmapFactory.decodeResource(res, stones3d ? R.drawable.black_render : R.drawable.black);
			mbWhite  = BitmapFactory.decodeResource(res, stones3d ? R.drawable.white_render : R.drawable.white);
			mbBlue   = BitmapFactory.decodeResource(res, stones3d ? R.drawable.blue_render : R.drawable.blue);

			mbClearStone = BitmapFactory.decodeResource(res, stones3d ? R.drawable.stone_del_render : R.drawable.stone_del);
		}

		// Reloads when the kaya setting changes, or when kaya is wanted but no bitmap is held;
		// turning it off drops the bitmap so the plain fill is used.
		if (bkgKaya != _bkgKaya || (bkgKaya && mbBkg == null))
		{
			mbBkg = bkgKaya ? BitmapFactory.decodeResource(res, R.drawable.kaya_background) : null;
		}
		
		// Remembered so the next call can tell whether anything changed.
		_bkgKaya = bkgKaya;
		_stones3d = stones3d;
	}

	/**
	 * Order matters to setHandi and getHandiCoords: four corners first, then the centre, then side
	 * points. Boards under 8 get only a centre, or nothing when even; 19 gives corners at 3 and
	 * 15, centre 9.
	 */
	public void calcHoshiM()
	{
		int sz = model.goban.size;
		int d2;
		
		_hoshiPtsM = null;
		
		if (sz < 8)
		{
			if (sz % 2 == 1)
			{
				_hoshiPtsM = new int[2];
				_hoshiPtsM[0] = sz / 2; 
				_hoshiPtsM[1] = sz / 2; 
			}
		}
		else
		if (sz < 15)
		{
			// 8 to 11 use the third line from the edge (index 2), 12 to 14 the fourth; 9 gives
			// corners at 2 and 6 and centre 4.
			d2 = (sz >= 12) ? 3 : 2;
			int far = sz - d2 - 1;
			int i = 0;
			if (sz % 2 == 1)
			{
				_hoshiPtsM = new int[10];
			}
			else
			{
				_hoshiPtsM = new int[8];
			}
			_hoshiPtsM[i++] = far; 
			_hoshiPtsM[i++] = d2; 
			_hoshiPtsM[i++] = d2; 
			_hoshiPtsM[i++] = far; 
			_hoshiPtsM[i++] = d2; 
			_hoshiPtsM[i++] = d2; 
			_hoshiPtsM[i++] = far; 
			_hoshiPtsM[i++] = far; 
			if (sz % 2 == 1)
			{
				_hoshiPtsM[i++] = sz / 2; 
				_hoshiPtsM[i++] = sz / 2; 
			}
		}
		else
		{
			// Larger boards use the fourth line; odd sizes add the centre and the four side
			// midpoints, nine points in all, even sizes only the corners.
			d2 = 3;
			int far = sz - d2 - 1;
			int mid = sz / 2;
			int i = 0;
			if (sz % 2 == 1)
			{
				_hoshiPtsM = new int[8 + 10];
			}
			else
			{
				_hoshiPtsM = new int[8];
			}
			_hoshiPtsM[i++] = far; 
			_hoshiPtsM[i++] = d2; 
			_hoshiPtsM[i++] = d2; 
			_hoshiPtsM[i++] = far; 
			_hoshiPtsM[i++] = d2; 
			_hoshiPtsM[i++] = d2; 
			_hoshiPtsM[i++] = far; 
			_hoshiPtsM[i++] = far; 
			if (sz % 2 == 1)
			{
				_hoshiPtsM[i++] = mid; 
				_hoshiPtsM[i++] = mid; 
				_hoshiPtsM[i++] = d2; 
				_hoshiPtsM[i++] = mid; 
				_hoshiPtsM[i++] = far; 
				_hoshiPtsM[i++] = mid; 
				_hoshiPtsM[i++] = mid; 
				_hoshiPtsM[i++] = d2; 
				_hoshiPtsM[i++] = mid; 
				_hoshiPtsM[i++] = far; 
			}
		}
	}

	/**
	 * The first sz * 4 floats are horizontal lines as (x0, y, x1, y), the rest vertical lines as
	 * (x, y0, x, y1), in the layout drawLines expects.
	 */
	public void calcGridP()
	{
		int i;
		int sz = model.goban.size;
		_gridLinesP = new float[sz * 2 * 4];
		int ixh = 0;
		int ixv = sz * 2 * 2;
		
		for (i = 0; i < sz; i++)
		{
			_gridLinesP[ixh++] = 0;
			_gridLinesP[ixh++] = i;
			_gridLinesP[ixh++] = sz - 1;
			_gridLinesP[ixh++] = i;
			_gridLinesP[ixv++] = i;
			_gridLinesP[ixv++] = 0;
			_gridLinesP[ixv++] = i;
			_gridLinesP[ixv++] = sz - 1;
		}
		
		// Converted from board points to pixels in place, so this must run after _dPdM and _oP are
		// set.
		for (i = 0; i < _gridLinesP.length; i++)
		{
			_gridLinesP[i] = _gridLinesP[i] * _dPdM + _oP;
		}
		
		// Hoshi points are recomputed because the board size may have changed.
		calcHoshiM();
		_hoshiPtsP = null;
		if (_hoshiPtsM != null)
		{
			_hoshiPtsP = new float[_hoshiPtsM.length];
			for (i = 0; i < _hoshiPtsM.length; i++)
			{
				_hoshiPtsP[i] = _dPdM * _hoshiPtsM[i] + _oP;
			}
		}
	}

	private void _drawGrid(Canvas canvasP)
	{
		// Line width is 4% of a cell and hoshi dots 30%, so both scale with the board.
		paint.setStrokeWidth(0.04f * _dPdM);
		paint.setColor(Color.BLACK);
		canvasP.drawLines(_gridLinesP, paint);
		
		paint.setStrokeWidth(0.30f * _dPdM);
		// A round cap makes each drawn point a dot; the cap stays set on the shared paint
		// afterwards.
		paint.setStrokeCap(Paint.Cap.ROUND);
		
		if (_hoshiPtsP != null)
		{
			canvasP.drawPoints(_hoshiPtsP, paint);
		}
	}

	private void _drawCoords(Canvas canvasP)
	{
		for (int xM = 0; xM < model.goban.size; xM++)
		{
			char c = (char)('A' + xM); 
			// Column letters skip I, so index 8 prints J.
			if (c >= 'I') c++; // skip I
			String txt = String.valueOf(c);
			paint.getTextBounds(txt, 0, txt.length(), _textBoundsP);
		
			float x0P = _dPdM * xM + _oP - _textBoundsP.width() / 2;
			// One cell before the first line, which lies inside the view only because calcCoordSys
			// moved _oP a cell when coordinates are shown.
			float y0P = -_dPdM + _oP + _textOffsYP;
			
			canvasP.drawText(txt, x0P, y0P, paint);
		}

		for (int yM = 0; yM < model.goban.size; yM++)
		{
			// Row labels count down, so the top row shows the board size and the bottom row 1.
			String txt = String.valueOf(model.goban.size - yM);
			paint.getTextBounds(txt, 0, txt.length(), _textBoundsP);
			
			float x0P = -_dPdM + _oP - _textBoundsP.width() / 2;
			float y0P = _dPdM * yM + _oP + _textOffsYP;
			
			canvasP.drawText(txt, x0P, y0P, paint);
		}
	}

	/**
	 * Side of the square filled with the plain background color in drawGobanF.
	 */
	public void setWidthP(int measWP)
	{
		_measWP = measWP;
	}
	
	/**
	 * Sets all scale fields from the view size szP and the background bitmap size szBx by szBy,
	 * then rebuilds the grid. Needs model and mbBlack set. Showing coordinates adds one cell for
	 * the labels.
	 */
	public void calcCoordSys(int szP, int szBx, int szBy)
	{
		_dCdM = mbBlack.getWidth(); 
		int n = model.goban.size;

		if (_showCoords) n++;
		
		int dPdM = szP / n;
		int overP = szP - dPdM * n;
		
		// adjust cell size and leftover pixels so that their parities differ
		
		if (overP == 0 && dPdM % 2 == 0)
		{
			dPdM--;
			overP = szP - dPdM * n;
		}
		
		// With parities unlike, half a cell plus half the leftover always ends in .5; 500 pixels
		// over 19 gives cell 26 and leftover 6, cut to 5, so _oP = 13 + 2.5 = 15.5.
		if ((overP % 2 == 0) == (dPdM % 2 == 0)) overP--;
		
		_dPdM = dPdM;
		_oP = _dPdM * 0.5f + overP * 0.5f;
		if (_showCoords) _oP += _dPdM;
		// Pixels per canvas unit; _oC is the same offset expressed in canvas units so the canvas
		// transform lines up with _oP.
		_dPdC = dPdM / _dCdM;
		_oC = _oP / _dPdC;

		_dPdBx = (float)szP / szBx;
		_dPdBy = (float)szP / szBy;
		
		// Text is three quarters of a cell; the capital A sets the vertical centring offset used
		// by all labels.
		paint.setTextSize(_dPdM * 3.0f / 4.0f);
		paint.getTextBounds("A", 0, 1, _textBoundsP);
		
		_textOffsYP = _textBoundsP.height() / 2 - 1;
		
		calcGridP();
	}

	/**
	 * Later layers cover earlier ones: stones over hint and setup marks, markup and markers over
	 * stones, text last.
	 */
	public void drawGobanF(Canvas canvas)
	{
		if (mbBkg == null)
		{
			paint.setColor(mcBkg);
			canvas.drawRect(0.0f, 0.0f, _measWP, _measWP, paint);
		}
		else
		{
			canvas.save();
			canvas.scale(_dPdBx, _dPdBy);
			canvas.drawBitmap(mbBkg, 0.0f, 0.0f, paint);
			canvas.restore();
		}
		
		_drawGrid(canvas);
		
		if (_showCoords) _drawCoords(canvas);
		
		canvas.save();
		canvas.scale(_dPdC, _dPdC);
		canvas.translate(_oC, _oC);
		
		// The hint is drawn only while the node it was chosen for is still the next node, so
		// stepping through moves hides a stale hint.
		if (_showHint && _xHint >= 0 && _hintNode != null && _hintNode == model.game.cur.next())
		{
			_drawHintF(_xHint, _yHint, _xHint + _hintSz - 1, _yHint + _hintSz - 1, canvas);
		}

		if (_showLastSetup)
		{
			// Setup marks are shown only on nodes that are not moves.
			if (!model.game.cur.isMove())
			{
				int x, y, xs, ys;
				for (String xy: model.game.cur.getSetupCoords())
				{
					x = Sgf.x0(xy);
					y = Sgf.y0(xy);
					xs = g2sx(x, y);
					ys = g2sy(x, y);
					drawMoku(mbLastSetup, xs, ys, canvas);
				}
			}
		}
		
		for (int x = 0; x < model.goban.size; x++)
		{
			for (int y = 0; y < model.goban.size; y++)
			{
				int xf = g2sx(x, y);
				int yf = g2sy(x, y);
				
				switch (model.goban.moku[x][y])
				{
				case Goban.M_WHITE:
					drawMoku(_flipBW ? mbBlack : mbWhite, xf, yf, canvas);
					break;
				case Goban.M_BLACK:
					drawMoku(_flipBW ? mbWhite : mbBlack, xf, yf, canvas);
					break;
				default:
					break;
				}
				
				// Territory marks, when present, go on top of the stone at the same point.
				if (model.goban.terr != null)
				{
					switch (model.goban.terr[x][y])
					{
					case Goban.M_WHITE:
						drawMoku(mbScWhite, xf, yf, canvas);
						break;
					case Goban.M_BLACK:
						drawMoku(mbScBlack, xf, yf, canvas);
						break;
					case Goban.M_SEKI:
						drawMoku(mbScSeki, xf, yf, canvas);
						break;
					default:
						break;
					}
				}
			}
		}
		
		// draw non-text markup
		
		if (!_suppressMarkup)
		{
			for (Markup mark: model.goban.markup())
			{
				if (mark.type != Markup.T.TEXT)
				{
					int xf = g2sx(mark.x, mark.y);
					int yf = g2sy(mark.x, mark.y);
					drawNonTextMarkup(mark.type, xf, yf, model.goban.moku[mark.x][mark.y], canvas);
				}
			}
		}
		
		if (_showLastMove && !_suppressLastMove)
		{
			if (model.game.cur.isMove() && !model.game.cur.isPassMove())
			{
				int xf = g2sx(model.game.cur.xMv(), model.game.cur.yMv());
				int yf = g2sy(model.game.cur.xMv(), model.game.cur.yMv());
				drawMoku(mbLastMv, xf, yf, canvas);
			}
		}
		
		if (_xSel >= 0)
		{
			int xf = g2sx(_xSel, _ySel);
			int yf = g2sy(_xSel, _ySel);
			drawMoku(mbMoveSel, xf, yf, canvas);
		}
		
		// Ghost stones are bitmaps, so they are drawn before the canvas transform is removed.
		if (_svWhat != 0 && _svHow == 1) // ie ghost
		{
			_drawShowVarsGhostF(canvas);
		}
		
		// Restored here because letters, text markup and move numbers are placed in pixels.
		canvas.restore();
		
		if (_svWhat != 0 && _svHow == 0) // ie cap
		{
			_drawShowVarsCaps(canvas);
		}
		
		// text markup is drawn in pixel co-ordinates, after the canvas transform has been restored
		
		if (!_suppressMarkup)
		{
			for (Markup mark: model.goban.markup())
			{
				if (mark.type == Markup.T.TEXT)
				{
					drawTextMarkupF(mark, canvas, true, false);
				}
			}
		}

		if (_numNum > 0)
		{
			_drawNumF(canvas);
		}
	}

	/**
	 * Letters a, b, c follow the position in the sibling chain; with _svWhat 1 the chain starts at
	 * the first child of the previous node, so it holds the current node and its siblings.
	 */
	private void _drawShowVarsCaps(Canvas canvasP)
	{
		Node n = model.game.cur;
		
		if (_svWhat == 1) // prev
		{
			n = n.prev();
			if (n == null) return;
		}
		
		Node p = n.next();
		int iVar = 0;
		Markup mark = new Markup(0, 0, "");
		
		while (p != null)
		{
			// The current node is skipped but still counted, so the other variations keep their
			// letters; non-moves and passes are counted too.
			if (p != model.game.cur)
			{
				if (p.isMove() && !p.isPassMove())
				{
					mark.x = p.xMv();
					mark.y = p.yMv();
					mark.text = "" + (char)('a' + iVar);
					
					drawTextMarkupF(mark, canvasP, true, true);
				}
			}
			
			iVar++;
			p = p.nextSib();
		}
	}

	/**
	 * Walks the same chain as _drawShowVarsCaps, drawing each move as a faint stone of the mover's
	 * color.
	 */
	private void _drawShowVarsGhostF(Canvas canvasC)
	{
		Node n = model.game.cur;
		
		if (_svWhat == 1) // prev
		{
			n = n.prev();
			if (n == null) return;
		}
		
		Node p = n.next();
		
		while (p != null)
		{
			if (p != model.game.cur)
			{
				if (p.isMove() && !p.isPassMove())
				{
					int xf = g2sx(p.xMv(), p.yMv());
					int yf = g2sy(p.xMv(), p.yMv());
					drawMokuOverlay((_flipBW ^ p.isBlackMv()) ? mbBlack : mbWhite, xf, yf, canvasC);
				}
			}
			
			p = p.nextSib();
		}
	}
	
	/**
	 * Labels up to _numNum earlier moves, starting at the node before the current one. Not
	 * reversed and absolute, at curMoveNo 50 with three moves: 49, 48, 47. Reversed and relative
	 * labels count up from 1.
	 */
	private void _drawNumF(Canvas canvasP)
	{
		int m, dm;
		
		if (_numRel)
		{
			m = _numRev ? 1 : _numNum;
		}
		else
		{
			m = model.game.curMoveNo;
		}

		if (_numRev) dm = 1; else dm = -1;
		
		Markup mark = new Markup(0, 0, "");
		
		Node n = model.game.cur.prev();
		
		// The first label is capped at curMoveNo - 1.
		if (!_numRev && m > model.game.curMoveNo - 1)
		{
			m = model.game.curMoveNo - 1;
		}

		for (int i = 0; i < _numNum; i++)
		{
			// Non-move nodes are passed over without using up a number; the walk stops at the
			// start of the game.
			while (n != null && !n.isMove())
			{
				n = n.prev();
			}

			if (n == null) return;

			mark.x = n.xMv();
			mark.y = n.yMv();

			// Moves with negative x or points already carrying markup use up a number but show no
			// label.
			if (mark.x >= 0 && !model.goban.hasMarkup(mark.x, mark.y))
			{
				mark.text = String.valueOf(m);
				drawTextMarkupF(mark, canvasP, true, false);
			}
			
			n = n.prev();
			m += dm;
		}
	}

	// -------------------------------------------------------------

	public void setHandi(int handi)
	{
		// Puts black stones on the first handi hoshi points and clears the rest, writing straight
		// into the board; hoshi points must already be computed.
		if (_hoshiPtsM != null)
		{
			for (int i = 0; i < _hoshiPtsM.length; i += 2)
			{
				if (i < handi * 2) // on
				{
					model.goban.moku[_hoshiPtsM[i]][_hoshiPtsM[i + 1]] = Goban.M_BLACK;
				}
				else // off
				{
					model.goban.moku[_hoshiPtsM[i]][_hoshiPtsM[i + 1]] = Goban.M_EMPTY;
				}
			}
			
			// Nine points exist only for odd boards of 15 or more; 6 swaps the centre for the side
			// point at index 6, leaving corners plus two sides, and 8 swaps it for index 8,
			// leaving corners plus four sides.
			if (_hoshiPtsM.length == 18) // ie odd size of 15 or more
			{
				if (handi == 6)
				{
					model.goban.moku[_hoshiPtsM[12]][_hoshiPtsM[13]] = Goban.M_BLACK;
					model.goban.moku[_hoshiPtsM[8]][_hoshiPtsM[9]] = Goban.M_EMPTY; 
				}
				else
				if (handi == 8)
				{
					model.goban.moku[_hoshiPtsM[16]][_hoshiPtsM[17]] = Goban.M_BLACK;
					model.goban.moku[_hoshiPtsM[8]][_hoshiPtsM[9]] = Goban.M_EMPTY;
				}
			}
			
			model.goban.markChanged();
		}
	}
	
	public int getHoshiCount()
	{
		return (_hoshiPtsM == null) ? 0 : _hoshiPtsM.length / 2;
	}

	/**
	 * Fills x and y with handicap points, their length being the handicap count. For even counts
	 * of six or more one extra point is walked and the centre (index 4) skipped, so 6 yields
	 * corners plus indices 5 and 6; this needs the nine-point layout.
	 */
	public void getHandiCoords(int[] x, int[] y)
	{
		if (_hoshiPtsM != null)
		{
			int h = x.length;
			if (h > 5 && h % 2 == 0) h++;
			for (int i = 0, j = 0; i < h; i++)
			{
				if (i != 4 || x.length < 6 || x.length % 2 == 1) // skip the centre point for an even handicap of six or more
				{
					x[j] = _hoshiPtsM[i * 2];
					y[j] = _hoshiPtsM[i * 2 + 1];
					j++;
				}
			}
		}
	}
	
	public void drawLastMove(boolean enable)
	{
		_showLastMove = enable;
	}

	public void suppressLastMove(boolean enable)
	{
		_suppressLastMove = enable;
	}

	public void suppressMarkup(boolean enable)
	{
		_suppressMarkup = enable;
	}

	public void drawLastSetup(boolean enable)
	{
		_showLastSetup = enable;
	}
	
	public void showCoords(boolean enable)
	{
		_showCoords = enable;
	}
	
	/**
	 * Screen point of the selection marker; an x of -1 hides it.
	 */
	public void setSel(int x, int y)
	{
		_xSel = x;
		_ySel = y;
	}
	
	/**
	 * Takes a square in game points, flips both corners, orders them and shades each empty point
	 * with a faint blue stone.
	 */
	private void _drawHintF(int x0, int y0, int x1, int y1, Canvas canvasC)
	{
		int x, y, yMin;
		paint.setAlpha(_overlayAlpha);
		
		int fx0 = g2sx(x0, y0);
		int fy0 = g2sy(x0, y0);
		int fx1 = g2sx(x1, y1);
		int fy1 = g2sy(x1, y1);
		
		// After this, x and fx0 hold the smaller and larger screen x; yMin and fy1 do the same for
		// y.
		if (fx0 > fx1)
		{
			x = fx1;
		}
		else
		{
			x = fx0;
			fx0 = fx1;
		}
		if (fy0 > fy1)
		{
			yMin = fy1;
			fy1 = fy0;
		}
		else
		{
			yMin = fy0;
		}
		
		while (x <= fx0 && x < model.goban.size)
		{
			y = yMin;
			while (y <= fy1 && y < model.goban.size)
			{
				// Emptiness is read by game point, so the screen point is mapped back first.
				if (model.goban.moku[s2gx(x, y)][s2gy(x, y)] == Goban.M_EMPTY)
				{
					drawMoku(mbBlue, x, y, canvasC); // transparency
				}
				y++;
			}
			x++;
		}
		
		paint.setAlpha(0xff);
	}

	/**
	 * Resetting forces a new square of the new size to be chosen.
	 */
	public void setHintSize(int hintSz)
	{
		_hintSz = hintSz;
		resetHint();
		showHint(_showHint);
	}

	/**
	 * The hint is shown only when the next node is a non-pass move. A new square is chosen only
	 * for a new next node, so redraws keep the same area.
	 */
	public void showHint(boolean show)
	{
		Node n = model.game.cur.next();

		_showHint = show && n != null && n.isMove() && !n.isPassMove();
		
		if (_showHint && n != _hintNode)
		{
			// The square always contains the move; with size 5 and move x 2 the left edge is 2 + r
			// - 4 for r in 0..4, so -2..2, then clamped to 0..board size - 5.
			_xHint = n.xMv() + _rand.nextInt(_hintSz) - _hintSz + 1; // random area that contains the next move
			_yHint = n.yMv() + _rand.nextInt(_hintSz) - _hintSz + 1;
			
			if (_xHint > model.goban.size - _hintSz) _xHint = model.goban.size - _hintSz;
			if (_yHint > model.goban.size - _hintSz) _yHint = model.goban.size - _hintSz;
			if (_xHint < 0) _xHint = 0;
			if (_yHint < 0) _yHint = 0;
			
			_hintNode = n;
		}
	}

	public void toggleHint()
	{
		showHint(! _showHint);
	}

	public void resetHint()
	{
		_hintNode = null;
	}

	/**
	 * num is the count for _drawNumF; rel picks labels counted from the numbered range instead of
	 * curMoveNo, rev makes them count up.
	 */
	public void setMoveNumbering(int num, boolean rel, boolean rev)
	{
		_numNum = num;
		_numRel = rel;
		_numRev  = rev;
	}

	/**
	 * See _svWhat and _svHow for the meaning of the values.
	 */
	public void setShowVars(int what, int how)
	{
		_svWhat = what;
		_svHow = how;
	}

	/**
	 * Each flip toggles its flag and returns the new state; the flags are combined in g2sx, g2sy,
	 * s2gx and s2gy.
	 */
	public boolean flipH()
	{
		_flipH = !_flipH;
		return _flipH;
	}
	
	public boolean flipV()
	{
		_flipV = !_flipV;
		return _flipV;
	}
	
	public boolean flipD()
	{
		_flipD = !_flipD;
		return _flipD;
	}
	
	public boolean flipBW()
	{
		_flipBW = !_flipBW;
		return _flipBW;
	}

	/**
	 * True when exactly one of the horizontal and vertical mirrors is on.
	 */
	public boolean dFlipMainDiag()
	{
		return _flipH ^ _flipV;
	}

	/**
	 * The diagonal flip maps (x, y) to (size-1-y, size-1-x) before the mirrors; on 19 with
	 * diagonal and horizontal flips, game (2, 5) becomes screen (5, 16).
	 */
	private int g2sx(int x, int y)
	{
		if (_flipD) x = model.goban.size - y - 1;
		if (_flipH) x = model.goban.size - x - 1;
		return x;
	}

	private int g2sy(int x, int y)
	{
		if (_flipD) y = model.goban.size - x - 1;
		if (_flipV) y = model.goban.size - y - 1;
		return y;
	}

	/**
	 * Undoes g2sx by removing the mirrors first and the diagonal flip last; screen (5, 16) from
	 * the example maps back to game x 2, and s2gy to game y 5.
	 */
	public int s2gx(int xs, int ys)
	{
		int xr, yr;
		
		if (_flipH) xr = model.goban.size - xs - 1; else xr = xs;
		if (_flipV) yr = model.goban.size - ys - 1; else yr = ys;
		if (_flipD) xr = model.goban.size - yr - 1;
		
		return xr;
	}

	public int s2gy(int xs, int ys)
	{
		int yr, xr;
		
		if (_flipV) yr = model.goban.size - ys - 1; else yr = ys;
		if (_flipH) xr = model.goban.size - xs - 1; else xr = xs;
		if (_flipD) yr = model.goban.size - xr - 1;
		
		return yr;
	}

	public boolean flippedH()
	{
		return _flipH;
	}
	
	public boolean flippedV()
	{
		return _flipV;
	}
	
	public boolean flippedD()
	{
		return _flipD;
	}
	
	public boolean flippedBW()
	{
		return _flipBW;
	}
}
