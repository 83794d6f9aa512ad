/*
 * Ties the list of Games to a Goban that shows the position at the current game's `cur` node.
 * `line` is a stack of earlier board positions. Each forward step pushes the board and plays the
 * node on a copy, and each backward step pops the board back, so Game and Goban must always be
 * moved together. The validation helpers walk the subtree below the cursor by these same steps and
 * then return. `_sgf` caches loaded text until `invalidate` runs.
 */
package mco.prj.app.bwkjd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public final class Model
{
  static Model main;

  public Goban                goban = null;
  public Game                 game = null;
  /**
   * Holds one board per step from the root to `game.cur`, and the root's board is never pushed.
   */
  public Stack<Goban>         line = new Stack<Goban>();
  public List<Game>           games = null;
  private boolean             _changed = false;
  private boolean             _persisted = false;
  public String               filePath = null;
  /**
   * Loaded text, returned by `sgfString` until `invalidate` clears it.
   */
  private String              _sgf = null;

  public Model(int gobanSize)
  {
    goban = new Goban(gobanSize);
    games = new ArrayList<Game>();
    game = new Game(this, gobanSize);
    games.add(game);
    filePath = null;
    markUnchanged();
  }

  public Model(String sgf) throws SgfException
  {
    buildGames(sgf);
    startGame(game);
    _sgf = sgf;
  }

  public void clearGames()
  {
    games = null;
    game = null;
  }

  public void addGame(Game gm)
  {
    if(games == null)
      games = new ArrayList<Game>();
    games.add(gm);
  }

  public void startGame(Game gm) throws SgfException
  {
    // The board is sized from the game and the root is played onto it so root setup stones show.
    // Clearing `line` keeps the invariant at depth zero.
    goban = new Goban(gm.size());
    game = gm;
    game.curMoveNo = 0;
    line.clear();
    goban.play(game.root);
    game.play(game.root);
  }

  public void play(Node n)
  {
    goban.play(n);
    game.play(n);
  }

  public void playBlack(int x, int y)
  {
    line.push(goban);
    // The board is copied before changing so the pushed board stays the previous position.
    goban = goban.copy();
    goban.playBlack(x, y);
    game.playBlack(x, y);
  }

  public void playWhite(int x, int y)
  {
    line.push(goban);
    goban = goban.copy();
    goban.playWhite(x, y);
    game.playWhite(x, y);
  }

  /**
   * Follows an existing child node instead of adding a new one.
   */
  public void replayMove(Node mv)
  {
    game.play(mv);
    line.push(goban);
    goban = goban.copy();
    goban.play(game.cur);
  }

  public boolean playOrReplay(boolean blacksTurn, int x, int y)
  {
    // A child with the same colour at the same point is followed rather than duplicated. Otherwise
    // the move is checked for legality, and an illegal one returns false with nothing changed.
    for(Node mv = game.cur.next(); mv != null; mv = game.cur.nextChild(mv))
    {
      String coords = mv.get(blacksTurn ? "B" : "W");
      if(coords != null && Sgf.x0(coords) == x && Sgf.y0(coords) == y)
      {
        replayMove(mv);
        return true;
      }
    }
    if(blacksTurn)
    {
      if(!goban.isLegalBlack(x, y))
        return false;
      playBlack(x, y);
    }
    else
    {
      if(!goban.isLegalWhite(x, y))
        return false;
      playWhite(x, y);
    }
    return true;
  }

  public void replayCurMoveOnGoban()
  {
    // Rebuilds the board from the parent's position, or from an empty board of the same size at
    // the root.
    if(line.size() > 0)
      goban = line.peek().copy();
    else
      goban = new Goban(goban.size);
    goban.play(game.cur);
  }

  public void putMarkup(Markup mk)
  {
    // Keeps one markup per point: an existing one is replaced on both board and node, and a new
    // one is appended.
    List<Markup> markup = goban.markup();
    for (int i = 0; i < markup.size(); i++)
    {
      if (markup.get(i).x == mk.x && markup.get(i).y == mk.y)
      {
        // Update goban markup
        markup.set(i, mk);
        goban.markChanged();
        // Update game
        game.replaceMarkupBy(mk);
        return;
      }
    }

    // New markup
    String key = Sgf.getMarkupKey(mk);
    String val = Sgf.getMarkupVal(mk);
    markup.add(mk);
    goban.markChanged();
    // `set` creates the property when it is absent, and `add` appends another value to it.
    if(game.cur.get(key) == null)
      game.cur.set(key, val);
    else
      game.cur.add(key, val);
  }

  public void delMarkup(int x, int y)
  {
    // Update goban
    goban.delMarkupAt(x, y);
    // Update game
    game.delMarkupAt(x, y);
    // Done
    goban.markChanged();
  }

  /**
   * On a move node, a new setup node is added with its own board pushed. On a setup node, the
   * point's earlier setup is replaced in place and the subtree below is replayed; if a later move
   * becomes illegal, the change is rolled back and false is returned.
   */
  public boolean setupStone(int x, int y, int col)
  {
    String key = _setupKey(col);
    String xy = Sgf.coords(x, y);
    boolean ok = true;
    if(game.cur.isMove())
    {
      // need a setup node
      line.push(goban);
      goban = goban.copy();
      game.addSetupNode(key, xy);
      goban.moku[x][y] = col;
    }
    else
    {
      // only one action allowed per coords in a setup node
      boolean hadSetup = game.cur.hasStone(x, y);
      game.cur.clearSetupAt(xy);
      // The old colour is kept so the board and setup entry can be restored.
      int prevCol = goban.moku[x][y];
      goban.moku[x][y] = col;      
      game.cur.add(key, xy);
      // Later moves must stay legal, otherwise the added value, the cleared entry and the point
      // are reverted.
      ok = _checkCurValid();
      if(!ok)
      {
        game.cur.delVal(key, xy);
        if(hadSetup)
          game.cur.add(_setupKey(prevCol), xy);
        goban.moku[x][y] = prevCol;
      }
    }
    if(ok)
      goban.markChanged();
    return ok;
  }

  /**
   * Black maps to AB, White to AW, and any other value to AE.
   */
  private static String _setupKey(int col)
  {
    if(col == Goban.M_BLACK)
      return "AB";
    else if(col == Goban.M_WHITE)
      return "AW";
    else
      return "AE";
  }

  private boolean _checkCurValid()
  {
    Node m = game.cur;
    boolean res = _checkChildrenValid();
    // `_checkChildrenValid` may stop deep in the subtree, so this steps back to the start node,
    // and `bwd` restores boards from `line` on the way.
    while(game.cur != m)
      bwd();
    return res;
  }

  public void bwd_end()
  {
    game.bwd_end();
    // Popping every board leaves the oldest, which is the root's board.
    while(line.size() > 0)
      goban = line.pop();
    goban.markChanged();
  }

  public void bwd()
  {
    game.bwd();
    goban = line.pop();
    goban.markChanged();
  }

  public void fwd()
  {
    line.push(goban);
    goban = goban.copy();
    game.fwd();
    goban.play(game.cur);
  }

  /**
   * Follows first children until a node has none.
   */
  public void fwd_end()
  {
    while(game.cur.next() != null)
    {
      line.push(goban);
      goban = goban.copy();
      game.fwd();
      goban.play(game.cur);
    }
  }

  public void bwd_del()
  {
    game.bwd_del();
    goban = line.pop();
    goban.markChanged();
  }

  public void bwd_start_var()
  {
    // Steps back at least once, then stops at the root or at a node where `isVarStart` holds.
    do
      {
        game.bwd();
        goban = line.pop();
      }
    while(game.cur != game.root && !game.cur.isVarStart());
    goban.markChanged();
  }

  public void next_sib()
  {
    // A sibling shares the parent, so the parent's board on top of `line` is copied and the
    // sibling played on it, with `line` unchanged.
    goban = line.peek().copy();
    game.next_sib();
    goban.play(game.cur);
  }

  public void prev_sib()
  {
    goban = line.peek().copy();
    game.prev_sib();
    goban.play(game.cur);
  }
  
  /**
   * Builds "game index, root's variation index, ..., cur's variation index". Game 0 with a second
   * variation below the root gives "0,0,1". `playLineFromStart` skips the root's entry and calls
   * `fwd` once for each later entry.
   */
  public String curLine()
  {
    Node m = game.cur;
    StringBuilder sb = new StringBuilder(String.valueOf(m.getVarIdx()));
    while(m != game.root)
    {
      m = m.prev();
      sb.insert(0, ',');
      sb.insert(0, m.getVarIdx());
    }
    sb.insert(0, ',');
    sb.insert(0, games.indexOf(game));
    return sb.toString();
  }

  public void playLineFromStart(int[] playLine) throws SgfException
  {
    startGame(games.get(playLine[0]));
    for(int i = 2; i < playLine.length; ++i)
    {
      line.push(goban);
      goban = goban.copy();
      game.fwd(playLine[i]);
      goban.play(game.cur);
    }
  }

  public void toggleTurn()
  {
    // PL is set to the side opposite the current turn, on a new setup node when `cur` is a move.
    boolean tB = game.nextTurnBlack();
    if(game.cur.isMove())
    {
      // need a setup node
      line.push(goban);
      goban = goban.copy();
      game.addSetupNode("PL", tB ? "W" : "B");
    }
    else
      game.cur.set("PL", tB ? "W" : "B");
    goban.markChanged();
  }

  // assumes xy have valid values
  public boolean moveStone(int xFrom, int yFrom, int xTo, int yTo)
  {
    // Finds the nearest node at or above `cur` holding a stone at the source point, and changes
    // that node.
    Node nChg = game.cur;
    while(nChg != null && !nChg.hasStone(xFrom, yFrom))
      nChg = nChg.prev();
    if(nChg == null)
      return false;
    boolean res = true;
    // The current line is saved before any change so the cursor can be rebuilt afterwards.
    String buLine = curLine();
    nChg.moveStone(xFrom, yFrom, xTo, yTo);
    while(game.cur != nChg)
    {
      game.bwd();
      goban = line.pop();
    }
    if(nChg == game.root)
    {
      // The root has no board before it, so its board is edited directly.
      goban.moku[xTo][yTo] = goban.moku[xFrom][yFrom];
      goban.moku[xFrom][yFrom] = Goban.M_EMPTY;
    }
    else
    {
      goban = line.peek().copy();
      goban.play(nChg);
    }
    if(nChg.isMove() && nChg != game.root)
    {
      // `line.peek()` is the board before `nChg`, so a moved move is checked against the position
      // it was played on.
      if(nChg.isBlackMv() && !line.peek().isLegalBlack(xTo, yTo))
        res = false;
      else if(!nChg.isBlackMv() && !line.peek().isLegalWhite(xTo, yTo))
        res = false;
    }
    if(res)
      res = _checkChildrenValid();
    // On any failure the stone is moved back before the position is rebuilt.
    if(!res)
      nChg.moveStone(xTo, yTo, xFrom, yFrom);
    // Replays the saved line from the start so board and cursor return to the node the user was
    // on.
    try { playLineFromStart(G.intArrFromString(buLine)); }
    catch(SgfException e) { res = false; }
    if(res)
      goban.markChanged();
    return res;
  }

  /**
   * Visits every node below `cur` in depth-first order, stepping forward with push, copy and play,
   * and back with `bwd` and pop. At a leaf it climbs while there is no next sibling, then steps
   * back to the parent before playing that sibling. Each move is checked on the board before it,
   * and the first illegal move returns false with the cursor left inside the subtree.
   */
  private boolean _checkChildrenValid()
  {
    Node m0 = game.cur;
    for(;;)
    {
      Node m;
      if(game.cur.allNext() != null)
        m = game.cur.next();
      else
      {
        while(game.cur != m0 && game.cur.nextSib() == null)
        {
          game.bwd();
          goban = line.pop();
        }
        if(game.cur == m0)
          break;
        m = game.cur.nextSib();
        game.bwd();
        goban = line.pop();
      }
      if(m.isMove())
      {
        if(m.isBlackMv() && !goban.isLegalBlack(m.xMv(), m.yMv()))
          return false;
        if(!m.isBlackMv() && !goban.isLegalWhite(m.xMv(), m.yMv()))
          return false;
      }
      line.push(goban);
      goban = goban.copy();
      game.play(m);
      goban.play(m);
    }
    return true;
  }

  public void storeScore()
  {
    float komi = 0;
    String sKomi = game.root.get("KM");
    if(sKomi != null)
      komi = Float.parseFloat(sKomi);
    // White total minus Black total, with dead stones counted twice and komi added to White. With
    // W territory 10, B territory 12 and komi 5.5, the result is 3.5, written as "W+3.5".
    float result = goban.scTerritoryW + goban.scDeadW*2 + goban.capturedW + komi
      - goban.scTerritoryB - goban.scDeadB*2 - goban.capturedB;
    if(result == 0)
      game.root.set("RE", "0");
    else if(result > 0)
      game.root.set("RE", "W+" + String.format(Locale.US, "%.1f", result));
    else
      game.root.set("RE", "B+" + String.format(Locale.US, "%.1f", -result));
    // The node's territory is replaced by the board's territory map, and `updateSgf` is called
    // afterwards.
    game.cur.clearTerritory();
    for(int x = 0; x < goban.size; ++x)
      for(int y = 0; y < goban.size; ++y)
        switch(goban.terr[x][y])
        {
        case Goban.M_BLACK:
          game.cur.addTerritory(true, x, y);
          break;
        case Goban.M_WHITE:
          game.cur.addTerritory(false, x, y);
          break;
        default:
          break;
        }
    game.cur.updateSgf();
  }

  private void buildGames(String sgf) throws SgfException
  {
    List<Game> lg = new ArrayList<Game>();
    Sgf.PSgf psgf = new Sgf.PSgf(sgf);
    // An error in the first game fails the load. After it, games are parsed until the first
    // SgfException, which ends the list.
    lg.add(new Game(this, psgf));
    games = lg;
    game = lg.get(0);
    for(;;)
      try { lg.add(new Game(this, psgf)); }
      catch(SgfException e) { break; }
  }

  public void markChanged() { _changed = true; }
  public void markUnchanged() { _changed = false; }
  public boolean isChanged() { return _changed; }

  public void markPersisted() { _persisted = true; }
  public void markUnpersisted() { _persisted = false; }
  public boolean isPersisted() { return _persisted; }

  public String sgfString()
  {
    // Loaded text is returned unchanged until `invalidate`, and otherwise each game writes its own
    // text.
    if(_sgf != null)
      return _sgf;
    StringBuilder sb = new StringBuilder(4096);
    for(Game gm : games)
      gm.appendSgf(sb);
    return sb.toString();
  }

  public int nextGame()
  {
    // Returns the new index, returns `games.size()` unchanged at the last game, and returns -1 if
    // the start fails.
    int i = games.indexOf(game) + 1;
    if(i < games.size())
      try
        {
          startGame(games.get(i));
        }
      catch(SgfException e)
      {
        i = -1;
      }
    return i;
  }

  public int prevGame()
  {
    // Returns -1 both at the first game and when the start fails.
    int i = games.indexOf(game) - 1;
    if(i >= 0)
      try
        {
          startGame(games.get(i));
        }
      catch(SgfException e)
      {
        i = -1;
      }
    return i;
  }

  /**
   * `Game.invalidate` calls this, so any tree edit marks the model changed and not persisted.
   */
  public void invalidate()
  {
    _sgf = null;
    _changed = true;
    _persisted = false;
  }
}
