package belsatec.imodule;

import sellemex.types.CImage;
import solmetra.types.CPatient;

/**
 * The standalone viewer application as its modules and its importer see it.
 */
public interface IRxViewer
{
	public int insertImage(CImage cimage, CPatient cpatient);

	public CPatient createPatient(CPatient pat);

	public void showOpenDcmDialog();

	public void showOpenDicomDirDialog();
}
