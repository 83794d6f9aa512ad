/*
 * Describes one board annotation at point (x, y): a shape type, or TEXT with a label string.
 */
package mco.prj.app.bwkjd;

public final class Markup
{
  public static enum T { TRIANGLE, SQUARE, CIRCLE, X, TEXT };

  public int                x;
  public int                y;
  public T                  type;
  /**
   * Set only by the TEXT constructor.
   */
  public String             text = null;

  public Markup(int pX, int pY, String pText)
  {
    type = T.TEXT;
    text = pText;
    x = pX;
    y = pY;
  }

  public Markup(int pX, int pY, T pType)
  {
    type = pType;
    x = pX;
    y = pY;
  }
}
