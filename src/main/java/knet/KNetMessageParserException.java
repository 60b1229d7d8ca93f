/*
 * Checked exception giving the reason a frame failed to parse.
 */
package knet;

public class KNetMessageParserException extends Exception {
	public KNetMessageParserException (String e) { super(e); }
	@Override
	public String getMessage() {
		return super.getMessage();
	}	
}
