/*
 * Checked exception whose only constructor passes its message to Exception.
 */
package solmetra.types;

public class ChangePasswordException extends Exception{

	public ChangePasswordException(String msg){
		super(msg);
	}
	
		
} 	// ChangePasswordException
