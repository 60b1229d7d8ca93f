package evronia.iclient;

import java.util.ArrayList;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import solmetra.types.CUser;

/** Provides the dental record functions to the imaging modules. */
public interface IDentalRecordServices {

	/** the dental record panel; the callers cast it */
	Object getDentalRecord();

	void setSelectedWith(CImage image);

	void insertImageExportedCaseHistoryNote(CImage image, CUser au);

	void insertImagePrintedCaseHistoryNote(CImage image, CUser au);

	String getImageEvaluationAbbreviation(int imageID, ArrayList<CStudy> studies);

	boolean isPatientPregnant();

	int getPrimaryTeethMask();
}
