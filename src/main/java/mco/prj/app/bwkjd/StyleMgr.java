/*
 * Keeps one of three display styles and derives four colors and three color filters from it.
 * setStyle fills all of them together, and the getters return what the last call stored, so before
 * any setStyle the colors are 0 and the filters null. The static filter method draws a bitmap
 * through a given filter into a new ARGB_8888 bitmap of the same size.
 */
package mco.prj.app.bwkjd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class StyleMgr {
	static final int GRAY=0;
	static final int BW=1;
	static final int NIGHT=2;
	
	private int _style=GRAY;

	private int _colBkgr=0;
	private int _colText=0;
	private int _colLine=0;
	private int _colSel=0;
	
	private ColorFilter _cfEnabled=null;
	private ColorFilter _cfDisabled=null;
	private ColorFilter _cfActionBar=null;
	
	/**
	 * Maps each RGB channel c in 0..255 to c*(pW-pB)+255*pB, so black lands at pB*255 and white at
	 * pW*255, and scales alpha by the given factor. Example: pB=.2, pW=.95 sends 0 to 51 and 255
	 * to about 242, while pB=.7, pW=0 sends 0 to about 178 and 255 to 0, inverting the image.
	 */
	private ColorFilter _createColFilter(float pB, float pW, float alpha) {
		ColorMatrix cm=new ColorMatrix(new float[] {
				pW-pB,0,0,0,255*pB,
				0,pW-pB,0,0,255*pB,
				0,0,pW-pB,0,255*pB,
				0,0,0,alpha,0
		});
		return new ColorMatrixColorFilter(cm);
	}
	public int curStyle() {
		return _style;
	}
	public void setStyle(int style) {
		_style=style;
		switch(_style) {
		case GRAY:
			_colBkgr=Color.argb(0xff, 0xf3, 0xf3, 0xf3);
			_colText=Color.argb(0xff, 0x33, 0x33, 0x33); 
			_colLine=Color.argb(0xff, 0xd2, 0xd2, 0xd2);
			_colSel=Color.argb(0xff, 0x77, 0xc5, 0xe1);
			
			_cfActionBar=_createColFilter(.2f,  .95f,  .6f);
			_cfEnabled=_createColFilter(.2f,  .95f,  .9f);
			_cfDisabled=_createColFilter(.7f,  .95f,  .9f);
			break;
		case BW:
		// default shares the BW branch, so an unknown style gets BW colors while _style keeps the
		// unknown value.
		default:
			_colBkgr=Color.argb(0xff, 0xff, 0xff, 0xff); 
			_colText=Color.argb(0xff, 0x00, 0x00, 0x00); 
			_colLine=Color.argb(0xff, 0x00, 0x00, 0x00);
			_colSel=Color.argb(0xff, 0x77, 0xc5, 0xe1);
			
			_cfActionBar=_createColFilter(.2f,  .95f,  .6f);
			// An identity matrix leaves enabled images unchanged.
			_cfEnabled=new ColorMatrixColorFilter(new ColorMatrix());
			_cfDisabled=_createColFilter(.7f,  1f,  1f); 
			break;
		case NIGHT:
			_colBkgr=Color.argb(0xff, 0x00, 0x00, 0x00);
			_colText=Color.argb(0xff, 0xb4, 0xb4, 0xb4); 
			_colLine=Color.argb(0xff, 0x4d, 0x4d, 0x4d);
			_colSel=Color.argb(0xff, 0x77, 0xc5, 0xe1);

			_cfActionBar=_createColFilter(.2f,  .95f,  .6f);
			_cfEnabled= _createColFilter(.7f,  0f,  1f);	
			_cfDisabled=_createColFilter(.2f,  0f,  1f);
			break;
		}
	}	
	public int colBkgr() {
		return _colBkgr;
	}
	public int colLine() {
		return _colLine;
	}
	public int colText() {
		return _colText;
	}
	public ColorFilter cfEnabled() {
		return _cfEnabled;
	}
	public ColorFilter cfActionBar() {
		return _cfActionBar;
	}
	public ColorFilter cfDisabled() {
		return _cfDisabled;
	}
	public static Bitmap filter(Bitmap src, ColorFilter cf) {
		Bitmap bmResult=Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasResult=new Canvas(bmResult);
		Paint paint=new Paint();
		paint.setColorFilter(cf);
		canvasResult.drawBitmap(src, 0, 0, paint);
		return bmResult;
	}
	public int colSelection() {
		return _colSel;
	}
}
