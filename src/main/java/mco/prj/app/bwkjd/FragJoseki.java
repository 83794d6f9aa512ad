/*
 * Shows the joseki tree read-only on a goban view, with a VCR toolbar for moving through it, a
 * status bar and a comment pane. Views are found once the host activity exists. Toolbar actions
 * and goban actions move the one model held by the application, then refresh the board, status bar
 * and comment. Horizontal, vertical, diagonal and colour flips are kept in shared preferences and
 * reapplied on start, and the comment text is rewritten so that colour and side words match the
 * flipped board.
 */
package mco.prj.app.bwkjd;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FragJoseki extends Fragment {
	
    private static final String K_FLIP_BW = "BW";
    private static final String K_FLIP_V = "V";
    private static final String K_FLIP_H = "H";
    private static final String K_FLIP_D = "D";
    /**
     * Placeholders for _transposeComment, one for each replaced word; there are twelve, so one
     * call can swap at most twelve words.
     */
    private static final String[] repl = {"aaaa","bbbb","cccc","dddd","eeee","ffff","gggg","hhhh","iiii","jjjj","kkkk","llll"};

	private ScrollView _scComment;
	private TextView _etComment;
	private TextView _moveScore;
	private ViewTbxVcr _vcrView;
	private ViewGoban _viewGoban;
	private View _statusBar;

	private View _contentView = null;
	private TextView _blackCap;
	private TextView _whiteCap;
	private View _sbTurnB;
	private View _sbTurnW;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_contentView = inflater.inflate(R.layout.frag_joseki, container, false);
		return _contentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.frag_joseki, menu);
	}
	
	/**
	 * The diagonal-flip icon comes from the goban's dFlipMainDiag state; this is skipped before
	 * onActivityCreated has found the goban view.
	 */
	@Override public void onPrepareOptionsMenu(Menu menu) {
		
		if(_viewGoban != null) {
			MenuItem m = menu.findItem(R.id.action_flip_d);
			m.setIcon(_viewGoban.dFlipMainDiag() ? R.drawable.action_flip_d1 : R.drawable.action_flip_d2);
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onAttach(Activity activity) {
		activity.setTitle(getString(R.string.frag_joseki_ttl));
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up in the activity rather than in this fragment's view, so they must
		// exist by the time the activity is created.
		_vcrView = (ViewTbxVcr) getActivity().findViewById(R.id.vcrTbxView);
		_viewGoban = (ViewGoban) getActivity().findViewById(R.id.gobanView);
		_statusBar = getActivity().findViewById(R.id.statusBar);
		_blackCap = (TextView) getActivity().findViewById(R.id.sbCapBlack);
		_whiteCap = (TextView) getActivity().findViewById(R.id.sbCapWhite);
		_moveScore = (TextView) getActivity().findViewById(R.id.sbMoveNoScore);
		_scComment = (ScrollView) getActivity().findViewById(R.id.scComment);
		_etComment = (TextView) getActivity().findViewById(R.id.etComment);
		_sbTurnB = getActivity().findViewById(R.id.sbTurnBlack);
		_sbTurnW = getActivity().findViewById(R.id.sbTurnWhite);

		_viewGoban.setOnFingerDownListener(new ViewGoban.OnFingerDownListener() {
			@Override
			public boolean onTouch() {
				// A touch cancels any toast, unless the current tool wants its toast kept until
				// the finger lifts.
				if (_viewGoban.tool() != null && !_viewGoban.tool().needsFingerUpToast())
					Toaster.cancel();
				return true;
			}
		});
		_viewGoban.setOnGobanActionListener(new ViewGoban.OnGobanActionListener() {
			@Override
			public void onActionDone() {
				_vcrView.invalidate();
				updStatusBarAndComment();
			}
		});
		_statusBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toaster.cancel();
			}
		});

		// Only in portrait does tapping the comment toggle the toolbar and status bar, both with
		// the same roll animation. Visibility changes at the animation's end, so views that are
		// leaving stay visible while they animate.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			_etComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation animVcr = AnimationUtils.loadAnimation(getActivity(), _vcrView
							.getVisibility() == View.GONE ? R.anim.rolldn_from_top
							: R.anim.rollup_from_bottom);
					animVcr.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							_vcrView.setVisibility(_vcrView.getVisibility() == View.GONE ? View.VISIBLE
									: View.GONE);
							_statusBar
									.setVisibility(_statusBar.getVisibility() != View.GONE ? View.GONE
											: View.VISIBLE);
						}
					});
					_vcrView.startAnimation(animVcr);
					_statusBar.startAnimation(animVcr);
					Toaster.cancel();
				}
			});
		}

		_defineVcrListener();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// All four flip keys are written together, so if the horizontal key is present, the others
		// are too.
		if (!settings.contains(K_FLIP_H)) {
			settings.edit().putBoolean(K_FLIP_H, false).putBoolean(K_FLIP_V, false)
					.putBoolean(K_FLIP_D, false).putBoolean(K_FLIP_BW, false).apply();
		}
		
		_vcrView.setBtnBmp(ViewTbxVcr.ID_TENUKI,
				BitmapFactory.decodeResource(getResources(), R.drawable.btn_tenuki));
		_vcrView.activateTenuki();
		// The board takes a read-only tool. The board and the toolbar share the application's
		// single model, so navigation through either is seen by both.
		_viewGoban.setTool(new ToolRdOnly());
		_viewGoban.setModel(BwKjdApp.jodic());
		// Saved flips are replayed through the same calls the menu uses, so the board comes back
		// in its stored orientation.
		if (settings.getBoolean(K_FLIP_H, false))
			_viewGoban.flipH();
		if (settings.getBoolean(K_FLIP_V, false))
			_viewGoban.flipV();
		if (settings.getBoolean(K_FLIP_D, false))
			_viewGoban.flipD();
		if (settings.getBoolean(K_FLIP_BW, false))
			_viewGoban.flipBW();
		_viewGoban.env().setShowVars(2, 0);
		_vcrView.setModel(BwKjdApp.jodic());
		// Settings are applied after the model is set, because _applySettings marks that model's
		// goban changed.
		_applySettings();
		_updAllViews();
	}
	
	/**
	 * Each toolbar action resets the goban tool first, moves the shared model, then redraws
	 * through _updAllViews. The two jumps to an end also cancel any toast.
	 */
	private void _defineVcrListener() {
		_vcrView
				.setOnActionPickedListener(new ViewTbx.OnActionPickedListener() {
					@Override
					public void onActionPicked(int actionId) {
						_viewGoban.resetTool();
						switch (actionId) {
						case ViewTbxVcr.ID_BWD_END:
							Toaster.cancel();
							BwKjdApp.jodic().bwd_start_var();
							_updAllViews();
							break;
						case ViewTbxVcr.ID_BWD:
							BwKjdApp.jodic().bwd();
							_updAllViews();
							break;
						case ViewTbxVcr.ID_FWD:
							BwKjdApp.jodic().fwd();
							_updAllViews();
							break;
						case ViewTbxVcr.ID_FWD_END:
							Toaster.cancel();
							BwKjdApp.jodic().fwd_end();
							_updAllViews();
							break;
						case ViewTbxVcr.ID_UP:
							BwKjdApp.jodic().prev_sib();
							_updAllViews();
							break;
						case ViewTbxVcr.ID_DN:
							BwKjdApp.jodic().next_sib();
							_updAllViews();
							break;
						case ViewTbxVcr.ID_TENUKI:
							{
								// play the tenuki (pass) child, if any
								for (Node mv = BwKjdApp.jodic().game.cur.next(); mv != null; mv = BwKjdApp.jodic().game.cur
										.nextChild(mv)) {
									if (mv.isPassMove()) {
										BwKjdApp.jodic().replayMove(mv);
										break;
									}
								}
							}
							_updAllViews();
							break;
						default:
							break;
						}
					}
				});
	}
	
	private void _updAllViews() {
		_viewGoban.invalidate();
		updStatusBarAndComment();
	}

	/**
	 * Reads the display preferences, with defaults where a key is missing, and pushes them to the
	 * goban view, the window and the layout.
	 */
	private void _applySettings() {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean fullScreen = settings.getBoolean(G.S_FULLSCREEN, false);
		boolean vcrBottom = settings.getBoolean(G.S_VCRBOTTOM, false);
		boolean showLastMv = settings.getBoolean(G.S_SHOWLASTMOVE, true);
		boolean showLastSu = settings
				.getBoolean(G.S_SHOWLASTSETUP, false);
		boolean showCoords = settings.getBoolean(G.S_SHOWCOORDS, false);
		boolean stones3D = settings.getBoolean(G.S_STONES3D, true);
		boolean gobanKaya = settings.getBoolean(G.S_GOBANKAYA,
				true);

		_viewGoban.loadVarBitmaps(getResources(), stones3D, gobanKaya);
		_viewGoban.drawLastMove(showLastMv);
		_viewGoban.drawLastSetup(showLastSu);
		_viewGoban.showCoords(showCoords);
		BwKjdApp.jodic().goban.markChanged();
		_viewGoban.invalidate();

		// The full-screen and force-not-full-screen flags are set as a pair, one added and the
		// other cleared, so the window ends in one mode.
		if (fullScreen) {
			getActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getActivity()
					.getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// In portrait, the order is set by moving one child to the end of the linear layout. When
		// the toolbar belongs at the bottom, the toolbar moves; otherwise the comment pane moves,
		// which leaves the toolbar above it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout lo = (LinearLayout) _contentView;
			if (vcrBottom) {
				lo.removeView(_vcrView);
				lo.addView(_vcrView);
			} else {
				lo.removeView(_scComment);
				lo.addView(_scComment);
			}
		}
		_contentView.requestLayout();
	}
	/** replaces in[i] by out[i] in comment, going through placeholders so swapped words don't clash */
	private String _transposeComment(String comment,String[] in,String[] out) {
		// Works in two passes: every source word becomes its placeholder, then each placeholder
		// becomes its target. Swapping Black and White in "Black cuts White" gives "aaaa cuts
		// bbbb", then "White cuts Black"; a single pass would turn both words into the same
		// colour. Matching is case-sensitive and by substring, so "leftmost" changes too.
		for(int i=0;i<in.length;i++) {
			comment = comment.replace(in[i],repl[i]);
		}
		for(int i=0;i<in.length;i++) {
			comment = comment.replace(repl[i],out[i]);
		}
		return comment;
	}
	
	/**
	 * When colours are flipped, the turn marker and the capture counts are swapped so they
	 * describe the stones as drawn. For example, with the colour flip on and Black to move, the
	 * White marker shows and the black label shows the white capture count.
	 */
	private void updStatusBarAndComment() {
		boolean turnB = BwKjdApp.jodic().game.nextTurnBlack();
		boolean flippedC = _viewGoban.flippedBW();
		boolean flippedH = _viewGoban.flippedH();
		boolean flippedV = _viewGoban.flippedV();
		boolean flippedD = _viewGoban.flippedD();
		
		if(flippedC) {
			turnB = !turnB;
		}
		
		_sbTurnB.setVisibility(turnB ? View.VISIBLE : View.GONE);
		_sbTurnW.setVisibility(turnB ? View.GONE : View.VISIBLE);
		// At the root no number is shown. Otherwise the label reads as a move, a tenuki (a pass
		// move) or a setup, followed by the current move number.
		if (BwKjdApp.jodic().game.cur == BwKjdApp.jodic().game.root) {
			_moveScore.setText("");
		} else {
			String s = BwKjdApp.jodic().game.cur.isMove() ? String.format(
					getString(BwKjdApp.jodic().game.cur.isPassMove() ? R.string.tenuki_no_fmt
							: R.string.move_no_fmt), BwKjdApp.jodic().game.curMoveNo)
							: String.format(getString(R.string.setup_no_fmt),
									BwKjdApp.jodic().game.curMoveNo);
			_moveScore.setText(s);
			_moveScore.setTypeface(null, Typeface.NORMAL);
		}
		_blackCap.setText(String.format("%d ", flippedC ? BwKjdApp.jodic().goban.capturedW : BwKjdApp.jodic().goban.capturedB));
		_whiteCap.setText(String.valueOf(flippedC ? BwKjdApp.jodic().goban.capturedB : BwKjdApp.jodic().goban.capturedW));
		// The "C" property is the node's comment; when it is null, the pane is left empty. The
		// nested branches pick one word mapping for each of the sixteen flip combinations. Colour
		// words swap under the colour flip, and side words follow the geometric flips: horizontal
		// alone swaps left and right, vertical alone swaps top and bottom.
		String c = BwKjdApp.jodic().game.cur.get("C");
		if(c != null) {
			if( flippedC ) {
				if( flippedH ) {
					if( flippedV ) {
						if( flippedD ) {
							c = _transposeComment(c,new String[]{"Black","White","left","right","top","bottom"},new String[]{"White","Black","top","bottom","left","right"});
						} else {
							c = _transposeComment(c,new String[]{"Black","White","left","right","top","bottom"},new String[]{"White","Black","right","left","bottom","top"});
						}
					} else {
						if( flippedD ) {
							c = _transposeComment(c,new String[]{"Black","White","left","right","top","bottom"},new String[]{"White","Black","bottom","top","left","right"});
						} else {
							c = _transposeComment(c,new String[]{"Black","White","left","right"},new String[]{"White","Black","right","left"});
						}
					}
				} else {
					if( flippedV ) {
						if( flippedD ) {
							c = _transposeComment(c,new String[]{"Black","White","left","right","top","bottom"},new String[]{"White","Black","top","bottom","right","left"});
						} else {
							c = _transposeComment(c,new String[]{"Black","White","top","bottom"},new String[]{"White","Black","bottom","top"});
						}
					} else {
						if( flippedD ) {
							c = _transposeComment(c,new String[]{"Black","White","left","right","top","bottom"},new String[]{"White","Black","bottom","top","right","left"});
						} else {
							c = _transposeComment(c,new String[]{"Black","White"},new String[]{"White","Black"});
						}
					}
				}
			} else {
				if( flippedH ) {
					if( flippedV ) {
						if( flippedD ) {
							c = _transposeComment(c,new String[]{"left","right","top","bottom"},new String[]{"top","bottom","left","right"});
						} else {
							c = _transposeComment(c,new String[]{"left","right","top","bottom"},new String[]{"right","left","bottom","top"});
						}
					} else {
						if( flippedD ) {
							c = _transposeComment(c,new String[]{"left","right","top","bottom"},new String[]{"bottom","top","left","right"});
						} else {
							c = _transposeComment(c,new String[]{"left","right"},new String[]{"right","left"});
						}
					}
				} else {
					if( flippedV ) {
						if( flippedD ) {
							c = _transposeComment(c,new String[]{"left","right","top","bottom"},new String[]{"top","bottom","right","left"});
						} else {
							c = _transposeComment(c,new String[]{"top","bottom"},new String[]{"bottom","top"});
						}
					} else {
						// With no flip at all, none of these branches rewrites the comment.
						if( flippedD ) {
							c = _transposeComment(c,new String[]{"left","right","top","bottom"},new String[]{"bottom","top","right","left"});
						}
					}
				}
			}
		}
		
		_etComment.setText(c);
		// Every refresh scrolls the pane back to the top, so a new comment is read from its start.
		_scComment.scrollTo(0, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean f,rc=true;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Each flip changes the goban and redoes the status bar and comment for the new
		// orientation. It then stores the returned state so that onActivityCreated can restore it.
		// Horizontal and vertical flips also rebuild the menu, so onPrepareOptionsMenu picks the
		// diagonal icon again.
		switch (item.getItemId()) {
		case R.id.action_flip_h:
			f = _viewGoban.flipH();
			updStatusBarAndComment();
			settings.edit().putBoolean(K_FLIP_H, f).apply();
			getActivity().invalidateOptionsMenu();
			break;
		case R.id.action_flip_v:
			f = _viewGoban.flipV();
			updStatusBarAndComment();
			settings.edit().putBoolean(K_FLIP_V, f).apply();
			getActivity().invalidateOptionsMenu();
			break;
		case R.id.action_flip_d:
			f = _viewGoban.flipD();
			updStatusBarAndComment();
			settings.edit().putBoolean(K_FLIP_D, f).apply();
			break;
		case R.id.action_flip_bw:
			f = _viewGoban.flipBW();
			updStatusBarAndComment();
			settings.edit().putBoolean(K_FLIP_BW, f).apply();
			break;
		default:
			// Items not handled here go to the superclass, and its result is returned.
			rc = super.onOptionsItemSelected(item);
			break;
		}
		return rc;
	}
}
