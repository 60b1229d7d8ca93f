package belsatec.imodule;

import valroro.types.CWorklistEntry;

/**
 * A module of the 2D imaging group (the X-ray module and its viewer variant).
 */
public interface IRxImagingModule extends IRxModule
{
	/** Opens the entry's patient and keeps the entry for the exposure and its MPPS report. */
	void setWorklistEntry(CWorklistEntry worklistEntry);
}
