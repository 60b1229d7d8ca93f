/*
 * Lets other modules read and steer the dental record's imaging view: patient image data, the
 * overview, image and study selection, evaluation abbreviations, template lookups and whether an
 * image is open.
 */
package sellemex.iclient;

import sellemex.types.CDecodedImage;
import solmetra.types.CPatient;

/**
 * Services of the imaging view inside the dental record, reached through
 * IRxApplication.getServiceProvider.
 */
public interface IDRImagingServices
{
	public Object getImageInfos(CPatient cpatient);

	public Object getOverview();

	/**
	 * Listeners receive IImageSelectionListener.selectionChanged with the images now selected.
	 */
	public void addImageSelectionListener(IImageSelectionListener listener);

	public void clearImageSelection();

	public boolean setImageSelected(int imageID);

	public boolean setStudySelected(int studyID);

	public void setImageEvaluationAbbrevation(int imageID, String text);

	public void setStudyEvaluationAbbrevation(int studyID, String text);

	public String getTemplateName(int templateID);

	public int getTemplateImageCount(int templateID);

	public boolean isImageOpen(CDecodedImage cdimage);
}
