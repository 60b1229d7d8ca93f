package norrevia;

/**
* This class is used to contain recorded data acquisition parameters. Job Parameters
* are stored using follwing structure. These parameters can be retrieved using 
* NorreVia.getParams interface after a new image is availible.
*/
public class P3DParam {
	public int paramTag;		     ///< Tag indicating which paramter that is stored
	public double doubleValue;  	 ///< This variable contains the value for doule or float parameters
	public String stringValue;  	 ///< This variable contains the value for string parameters
	
	/**
	 * Only one of the two value fields is meaningful for a given tag; the constructor stores both
	 * as given without checking which one applies.
	 */
	public P3DParam( int tag, double dval, String sval )
	{
		paramTag 	= tag;
		doubleValue = dval;
		stringValue = sval;
	}
}
