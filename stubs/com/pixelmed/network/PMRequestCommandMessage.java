package com.pixelmed.network;

/**
 * Stands in for the maker's patched DICOM toolkit, in which RequestCommandMessage was public and
 * handed out message IDs statically. The served toolkit (pixelmed 20220618) keeps that class
 * package-private, so the project's own request messages (valroro.pmdicom) extend this public one.
 * Message IDs come from the toolkit's own counter, shared with its own requests.
 */
public abstract class PMRequestCommandMessage implements CommandMessage {

	private static final RequestCommandMessage idSource = new RequestCommandMessage() {
		public byte[] getBytes() { return null; }
	};

	public static int getNextAvailableMessageID() {
		return idSource.getNextAvailableMessageID();
	}
}
