package renvitec.axceph;

/**
 * An integration file exchanged with the ceph-analysis program, written out by AxCephXMLHandler.
 */
public interface IIntegrationXML {

	/** @return the complete XML text of this file */
	String generateXML();
}
