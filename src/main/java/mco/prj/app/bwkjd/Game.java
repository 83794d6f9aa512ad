/*
 * Holds one game tree of Nodes, either built fresh with a root setup node or parsed from SGF text,
 * plus a cursor `cur` and a count of move nodes from the root to it. `_build` turns the text into
 * linked Nodes, and `appendSgf` writes them back, reusing the parsed text slice until something
 * edits the tree. Play and navigation methods move `cur` and keep `curMoveNo` in step by counting
 * only nodes where `isMove()` holds. Structural edits call `invalidate`, which drops the cached
 * text and tells the owning Model.
 */
package mco.prj.app.bwkjd;

import java.util.List;
import java.util.Stack;

public class Game
{
  /**
   * Zero means the size is read from the root's SZ property in `size()`.
   */
  private int     _size = 0;
  private Model   _parent = null; // containing model
  public Node     root = null;
  public Node     cur = null;
  public int      curMoveNo = 0;
  /**
   * Source text and the span [_sgfP0, _sgfP1) of this game in it; `appendSgf` copies that span
   * while `_sgf` is non-null.
   */
  private String  _sgf = null;
  private int     _sgfP0 = 0;
  private int     _sgfP1 = 0;

  public Game(Model parent, int size)
  {
    _parent = parent;
    _size = size;
    // For size 19 the root starts as "FF[4]GM[1]SZ[19]".
    root = new Node(this, String.format("FF[4]GM[1]SZ[%d]", size));
    setAppVer(Sgf.getAppVer());
    root.set("KM", "5.5");
    cur = root;
    curMoveNo = 0;
  }

  public Game(Model parent, Sgf.PSgf psgf) throws SgfException
  {
    _parent = parent;
    // `_build` returns the index just past this game's closing ')', and moving `psgf.p` there lets
    // the next constructor call parse the following game in the same text.
    int pEnd = _build(psgf.sgf, psgf.p);
    _sgf = psgf.sgf;
    _sgfP0 = psgf.p;
    _sgfP1 = pEnd;
    psgf.p = pEnd;
    cur = root;
    curMoveNo = 0;
    // A handicap game with no PL gets White to play first.
    if(root.get("HA") != null && root.get("PL") == null)
      root.set("PL", "W");
  }

  public int size() throws SgfException
  {
    // The size given to the first constructor wins; parsed games use SZ.
    if(_size > 0)
      return _size;
    String gobanSz = root.get("SZ");
    if(gobanSz == null)
    {
      // A missing SZ falls back to 19 and is written into the root so later reads agree.
      root.set("SZ", "19");
      return 19;
    }
    int sz;
    try
    {
      sz = Integer.parseInt(gobanSz);
    }
    catch(NumberFormatException e)
    {
      throw new SgfException(String.format(Toaster.context().getString(R.string.sgf_illegal_size_fmt),
        gobanSz));
    }
    if(sz < 5 || sz > 25)
      throw new SgfException(String.format(Toaster.context().getString(R.string.sgf_err_size_range_fmt),
        sz));
    return sz;
  }

  /**
   * The message is null when there is no context to format it.
   */
  SgfException _sgfErr(int errno)
  {
    return new SgfException(
      Toaster.context() == null ? null : String.format(Toaster.context().getString(R.string.sgf_err_fmt),
        errno));
  }

  /**
   * Scans from the first '(' and returns the index after the matching ')'. `n` is the start of
   * pending node text after ';', or -1, and a node is cut from [n, p) at the next ';', '(' or ')'.
   * A '(' saves the enclosing sequence's root and last node on the two stacks, and a ')' attaches
   * the variation's root to that saved node. For "(;A;B(;C)(;D))", B ends at the inner '(', then C
   * and D both become children of B, and the last ')' finds empty stacks and makes A the root.
   */
  public int _build(String sgf, int pStart) throws SgfException
  {
    Stack<Node> stRoot = new Stack<Node>();
    Stack<Node> stCur = new Stack<Node>();
    Node locRoot = null;
    Node locCur = null;
    int n = -1;
    boolean varClosed = false; // if variation just closed
    int p = sgf.indexOf('(', pStart);
    if(p < 0)
      throw _sgfErr(1);
    try
    {
      for(;;)
        switch(sgf.charAt(++p))
        {
        case '(':
          if(n >= 0)
          {
            Node mv = new Node(this, sgf, n, p);
            if(locRoot == null)
              locRoot = mv;
            else
              locCur.addNext(mv);
            locCur = mv;
          }
          n = -1;
          stRoot.push(locRoot);
          stCur.push(locCur);
          // Nesting deeper than 100 variations is rejected.
          if(stCur.size() > 100)
            throw _sgfErr(4);
          locRoot = null;
          locCur = null;
          varClosed = false;
          break;

        case ')':
          if(n >= 0)
          {
            Node mv = new Node(this, sgf, n, p);
            if(locRoot == null)
              locRoot = mv;
            else
              locCur.addNext(mv);
          }
          n = -1;
          if(locRoot == null)
            throw _sgfErr(5);
          if(stCur.size() == 0)
          {
            root = locRoot;
            return p + 1;
          }
          locCur = stCur.pop();
          locCur.addNext(locRoot);
          locRoot = stRoot.pop();
          varClosed = true;
          break;

        case ';':
          // A ';' straight after a closed variation would have no node to attach to.
          if(varClosed)
            throw _sgfErr(3);
          if(n >= 0)
          {
            Node mv = new Node(this, sgf, n, p);
            if(locRoot == null)
              locRoot = mv;
            else
              locCur.addNext(mv);
            locCur = mv;
          }
          n = p + 1;
          break;

        // Skips a bracketed value up to a ']' not preceded by a backslash, so '(', ')' or ';'
        // inside values are ignored.
        case '[':
          do
          {
            p = sgf.indexOf(']', p + 1);
            if(p < 0)
              throw _sgfErr(2);
          }
          while(sgf.charAt(p - 1) == '\\');
          break;
        }
    }
    catch(IndexOutOfBoundsException e)
    {
      // Running off the end of the text means unbalanced input.
      throw _sgfErr(6);
    }
  }

  /**
   * Without cached text, walks the tree depth first. A node with several children opens '(' and
   * pushes its first child. At a leaf it writes ')' for the branch, then one more ')' for each
   * stacked variation with no further sibling, and reopens '(' at the next sibling. A root with
   * leaf children C1 and C2 gives "(;R(;C1)(;C2))".
   */
  public void appendSgf(StringBuilder sb)
  {
    if(_sgf == null)
    {
      sb.append('(');
      Stack<Node> st = new Stack<Node>();
      Node m = root;
      for(;;)
      {
        sb.append(';');
        m.appendSgf(sb);
        List<Node> l = m.allNext();
        if(l == null)
        {
          // append closing ')' and closing all ')' at fork-ends
          sb.append(')');
          while(st.size() > 0 && st.peek().nextSib() == null)
          {
            sb.append(')');
            st.pop();
          }
          if(st.size() == 0)
            break;
          sb.append('(');
          m = st.pop().nextSib();
          st.push(m);
        }
        else
        {
          m = l.get(0);
          if(l.size() > 1)
          {
            sb.append('(');
            st.push(m);
          }
        }
      }
    }
    else
      sb.append(_sgf, _sgfP0, _sgfP1);
  }

  public void setAppVer(String ver)
  {
    root.set("AP", String.format("BW-Go:%s", ver));
  }

  // playing moves
  public void playBlack(int x, int y)
  {
    // A negative x writes an empty value, and `cur` moves onto the node that `addNext` returns.
    cur = cur.addNext(new Node(this, "B", x >= 0 ? Sgf.coords(x, y) : ""));
    ++curMoveNo;
  }

  public void playWhite(int x, int y)
  {
    cur = cur.addNext(new Node(this, "W", x >= 0 ? Sgf.coords(x, y) : ""));
    ++curMoveNo;
  }

  public void addSetupNode(String key, String val)
  {
    // Setup nodes are not moves, so `curMoveNo` is left alone.
    cur = cur.addNext(new Node(this, key, val));
  }

  // line navigation
  public void bwd_end()
  {
    cur = root;
    curMoveNo = 0;
  }

  public void bwd()
  {
    // The count is taken from the node being left, before `cur` moves.
    if(cur.isMove())
      --curMoveNo;
    cur = cur.prev();
  }

  public void fwd()
  {
    cur = cur.next();
    if(cur.isMove())
      ++curMoveNo;
  }

  public void fwd(int varNo)
  {
    cur = cur.next(varNo);
    if(cur.isMove())
      ++curMoveNo;
  }

  public void bwd_del()
  {
    if(cur.isMove())
      --curMoveNo;
    // Detaches `cur` from its parent, and `invalidate` runs because the tree changed.
    Node prev = cur.prev();
    prev.delNext(cur);
    cur = prev;
    invalidate();
  }

  // variation navigation
  public void next_sib()
  {
    // Uncounts the node being left and counts the sibling reached.
    if(cur.isMove())
      --curMoveNo;
    cur = cur.nextSib();
    if(cur.isMove())
      ++curMoveNo;
  }

  public void prev_sib()
  {
    if(cur.isMove())
      --curMoveNo;
    cur = cur.prevSib();
    if(cur.isMove())
      ++curMoveNo;
  }

  // markup modifications - assumes at most one item per coords
  public void replaceMarkupBy(Markup mk)
  {
    // Every markup kind at the point is removed before the new one is added. LB uses the
    // three-argument `delVal` with the coordinate length, because a label value carries text after
    // the point.
    String c = Sgf.coords(mk.x, mk.y);
    cur.delVal("CR", c);
    cur.delVal("SQ", c);
    cur.delVal("TR", c);
    cur.delVal("MA", c);
    cur.delVal("LB", c, c.length());
    String key = Sgf.getMarkupKey(mk);
    String val = Sgf.getMarkupVal(mk);
    cur.add(key, val);
  }

  public void delMarkupAt(int x, int y)
  {
    String c = Sgf.coords(x, y);
    cur.delVal("CR", c);
    cur.delVal("SQ", c);
    cur.delVal("TR", c);
    cur.delVal("MA", c);
    cur.delVal("LB", c, c.length());
  }

  // misc game modifications / structural navigation
  public boolean nextTurnBlack()
  {
    Node n = cur;
    // Walks back to the nearest node whose turn is decided, stopping at the root. Only a decided
    // WHITE turn gives false, so an undecided root means Black.
    while(n.nextTurn() == Node.Turn.UNDECIDED && n != root)
      n = n.prev();
    return n.nextTurn() != Node.Turn.WHITE;
  }

  public void play(Node n)
  {
    cur = n;
    if(cur.isMove())
      ++curMoveNo;
  }

  public void promoteCurVar()
  {
    Node n = cur;
    // Climbs to the nearest node that is not its parent's first variation and promotes it there.
    // If there is none, nothing is promoted, but `invalidate` still runs.
    while(n != null && n.getVarIdx() == 0)
      n = n.prev();
    if(n != null)
      n.prev().promoteToMain(n.getVarIdx());
    invalidate();
  }

  public void invalidate()
  {
    // Clearing `_sgf` makes `appendSgf` rebuild the text from the tree.
    _sgf = null;
    _parent.invalidate();
  }
}
