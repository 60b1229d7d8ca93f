package com.pixelmed.network;

/**
 * Stands in for the maker's patched DICOM toolkit, in which CommandMessage was public: the
 * served toolkit (pixelmed 20220618) keeps it package-private.
 */
public interface PMCommandMessage extends CommandMessage {
}
