package com.pixelmed.network;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Stands in for the maker's patched DICOM toolkit, whose PresentationContextListFactory also took
 * the transfer syntaxes an AE is restricted to. Without a restriction (null) the served toolkit's
 * own list is used; with one, each SOP class is offered with only those transfer syntaxes: in one
 * context for the peer's choice, and in one context per syntax for ours.
 */
public class PMPresentationContextListFactory extends PresentationContextListFactory {

	public static LinkedList createNewPresentationContextList(Set setOfSOPClassUIDs, int compressionLevel,
			boolean theirChoice, boolean ourChoice, boolean asEncoded, String[] transferSyntaxes) throws DicomNetworkException {
		if (transferSyntaxes == null) {
			return createNewPresentationContextList(setOfSOPClassUIDs, compressionLevel, theirChoice, ourChoice);
		}
		LinkedList presentationContexts = new LinkedList();
		byte presentationContextID = 0x01;
		Iterator i = setOfSOPClassUIDs.iterator();
		while (i.hasNext()) {
			String sopClassUID = (String) i.next();
			if (theirChoice) {
				LinkedList tslist = new LinkedList();
				for (String ts : transferSyntaxes) {
					tslist.add(ts);
				}
				presentationContexts.add(new PresentationContext(presentationContextID, sopClassUID, tslist));
				presentationContextID += 2;
			}
			if (ourChoice) {
				for (String ts : transferSyntaxes) {
					presentationContexts.add(new PresentationContext(presentationContextID, sopClassUID, ts));
					presentationContextID += 2;
				}
			}
		}
		return presentationContexts;
	}
}
