package com.pixelmed.network;

import java.io.IOException;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;

/**
 * Stands in for the maker's patched DICOM toolkit, in which IdentifierMessage was public: the
 * served toolkit (pixelmed 20220618) keeps it package-private. Encodes the data set in the given
 * transfer syntax with the toolkit's own IdentifierMessage.
 */
public class PMIdentifierMessage extends IdentifierMessage {

	public PMIdentifierMessage(AttributeList list, String transferSyntaxUID) throws DicomException, IOException {
		super(list, transferSyntaxUID);
	}
}
