/*
 * Stand-in for CkByteData of the commercial Chilkat Java library (JNI; not served by any
 * registry). Holds a growable byte buffer, with only the members that
 * ralradex.tools.CloudEncryptAndZip calls.
 */
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;

public class CkByteData {

	private final ByteArrayOutputStream m_Data = new ByteArrayOutputStream();

	public void appendByteArray(byte[] bytes) {
		m_Data.write(bytes, 0, bytes.length);
	}

	public byte[] toByteArray() {
		return m_Data.toByteArray();
	}

	/** replaces the content (used by CkCrypt2 to hand back its output) */
	void set(byte[] bytes) {
		m_Data.reset();
		appendByteArray(bytes);
	}
}
