package com.pixelmed.dicom;

/**
 * Stands in for the maker's addition to the DICOM toolkit: 16-bit multi-frame Pixel Data kept as
 * one short array per frame. Built on the served toolkit's OtherWordAttributeMultipleFrameArrays,
 * which writes the frames one after another as OW.
 */
public class PixelDataAttribute extends OtherWordAttributeMultipleFrameArrays {

	public PixelDataAttribute(AttributeTag t) {
		super(t);
	}

	public void setValues(short[][] v) throws DicomException {
		setValuesPerFrame(v);
	}

	public short[][] getPixelValues() throws DicomException {
		return getShortValuesPerFrame();
	}
}
