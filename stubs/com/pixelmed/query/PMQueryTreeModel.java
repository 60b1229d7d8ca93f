package com.pixelmed.query;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;

/**
 * Stands in for the maker's addition to the DICOM toolkit: the tree of a query's results, on the
 * served toolkit's QueryTreeModel.
 */
public class PMQueryTreeModel extends QueryTreeModel {

	public PMQueryTreeModel(QueryInformationModel q, AttributeList filter, int debugLevel) throws DicomException {
		super(q, filter, debugLevel);
	}
}
