/*
 * Checked exception with a message; Node's SGF parsing catches it and keeps properties already
 * read.
 */
package mco.prj.app.bwkjd;

public class SgfException extends Exception {
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -5872823852422715495L;
	
	
	public SgfException (String msg) {
		super(msg);
	}
	

}
