/*
 * Holds a patient's decoded images sorted into one list per image type, together with the
 * patient's studies, and keeps them selectable, searchable and sorted. addImage routes each image
 * into a list by its type code. The selection, counting and sorting loops walk the six display
 * lists through m_ImageLists, while removeImage also covers the binary list through
 * m_ImageListsAll. addCStudy ignores duplicate study IDs and re-sorts everything, and
 * attachStudyImages links each study's image references to decoded images already held in the
 * lists. Adding images or studies sets the dirty flag, which stays set until setClean.
 */
package sellemex.types;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import sellemex.tools.ImageTools;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.types.CPatient;

/**
 * @(#) ImgContext.java
 */

/**
 * Abstract parent class to either linked images (shows sorted per study) or all images
 */
public abstract class ImgContext {
	protected CPatient m_CPatient;

	private final int m_InitialCapacity = 20;
	private final int m_InitialCapacityIntra = 100;


	// Each image type has its own list
	// Intra may contain more images
	private final ArrayList<CDecodedImage> m_ListPanImages = new ArrayList<CDecodedImage>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListCephImages = new ArrayList<CDecodedImage>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListIntraImages = new ArrayList<CDecodedImage>(m_InitialCapacityIntra);
	private final ArrayList<CDecodedImage> m_ListPhotoImages = new ArrayList<CDecodedImage>(m_InitialCapacityIntra);
	private final ArrayList<CDecodedImage> m_ListOtherImages = new ArrayList<CDecodedImage>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListCBCTImages = new ArrayList<CDecodedImage>(m_InitialCapacity);

	// Stacked binary images are not intended for displaying in GUIs but can be accessed as context.
	// They are excluded from selection, counting, sorting and the combined image list
	private final ArrayList<CDecodedImage> m_ListBinaryImages = new ArrayList<CDecodedImage>(m_InitialCapacity);


	// Keep an array with all lists for easy sorting
	private final ArrayList[] m_ImageLists = { m_ListPanImages, m_ListCephImages, m_ListIntraImages, m_ListPhotoImages, m_ListOtherImages, m_ListCBCTImages };

	/**
	 * Used only by removeImage, so an image is removed from whichever of the seven lists holds it.
	 */
	private final ArrayList[] m_ImageListsAll = { m_ListPanImages, m_ListCephImages, m_ListIntraImages, m_ListPhotoImages, m_ListOtherImages, m_ListCBCTImages, m_ListBinaryImages };

	/**
	 * Null until the first addCStudy or setCStudies; the methods here check for null before
	 * walking it.
	 */
	protected ArrayList<CStudy> m_CStudies;

	/**
	 * Set by addImage, addCStudy and setCStudies, and cleared only by setClean.
	 */
	protected boolean m_bIsDirty = false;

	protected boolean m_bImagesLoaded = false;

	/**
	 * Passed to the image comparator by sortData: modes 0 and 1 order by image date and time,
	 * other modes by updated date and time; modes 0 and 2 sort ascending, all others descending.
	 */
	protected int m_SortMode = 0;
	
	protected ImgContext(CPatient patient) {
		m_CPatient = patient;
	}

	public CPatient getPatient() {
		return m_CPatient;
	}

	public int getPatientID() {
		return m_CPatient.getPersonID();
	}

	protected String getName() {
		return m_CPatient.getName(0);
	}
	
	/**
	 * Takes effect only at the next sortData call and does not re-sort by itself.
	 */
	public void setSortMode(int value) {
		m_SortMode = value;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}
	public void setClean() {
		m_bIsDirty = false;
	}
	
	public boolean imagesLoaded() {
		return m_bImagesLoaded;
	}

	/**
	 * Returns the CImage of each selected image from the six display lists, in the order pan,
	 * ceph, intra, photo, other, CBCT.
	 */
	public LinkedList<CImage> getImageSelection() {
		LinkedList<CImage> selection = new LinkedList<CImage>();
		updateSelection(m_ListPanImages, selection);
		updateSelection(m_ListCephImages, selection);
		updateSelection(m_ListIntraImages, selection);
		updateSelection(m_ListPhotoImages, selection);
		updateSelection(m_ListOtherImages, selection);
		updateSelection(m_ListCBCTImages, selection);
		return selection;
	}

	
	private void updateSelection(ArrayList<CDecodedImage> images, LinkedList<CImage> selection) {
		if (images != null) {
			int size = images.size();
			for (int n = 0; n < size; ++n) {
				CDecodedImage cdimage = images.get(n);
				if (cdimage.isSelected())
					selection.add(cdimage.getCImage());
			}
		}
	}

	/**
	 * Single selection: all selections are cleared first, then the first image with this ID is
	 * marked, searching in list order. Returns false, leaving nothing selected, if no image
	 * matches.
	 */
	public boolean setImageSelected(int imageID) {
		boolean selected = false;
		deselectAll();
		for (int n = 0; n < m_ImageLists.length && !selected; ++n) {
			ArrayList<CDecodedImage> images = m_ImageLists[n];
			int size = images.size();
			for (int i = 0; i < size && !selected; ++i) {
				CDecodedImage cdimage = images.get(i);
				if (cdimage.getImageID() == imageID) {
					cdimage.setSelected(true);
					selected = true;
				}
			}
		}
		return selected;
	}

	public int getImageCount() {
		int count = 0;
		for (int n = 0; n < m_ImageLists.length; ++n) {
			ArrayList<CDecodedImage> images = m_ImageLists[n];
			int size = images.size();
			count += size;
		}
		return count;
	}

	/**
	 * Each list is scanned fully before anything is removed, so removal does not disturb the loop;
	 * at most one image per list goes, and if an ID occurs twice in a list, only the last match is
	 * removed.
	 */
	public boolean removeImage(int imageID) {
		boolean removed = false;
		for (int n = 0; n < m_ImageListsAll.length; ++n) {
			ArrayList<CDecodedImage> images = m_ImageListsAll[n];
			int size = images.size();
			CDecodedImage cdimageToBeRemoved = null;
			for (int i = 0; i < size; ++i) {
				CDecodedImage cdimage = images.get(i);
				if (cdimage.getImageID() == imageID) {
					cdimageToBeRemoved = cdimage;
				}
			}
			if (cdimageToBeRemoved != null) {
				images.remove(cdimageToBeRemoved);
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Finds the last study with this ID and removes it by index; returns false when there are no
	 * studies or no match.
	 */
	public boolean removeStudy(int studyID) {
		int index = -1;
		if (m_CStudies != null) {
			int size = m_CStudies.size();
			for (int n = 0; n < size; ++n) {
				CStudy cstudy = m_CStudies.get(n);
				if (cstudy.getStudy().getStudyID() == studyID) {
					index = n;
				}
			}
		}
		if (index >= 0)
			return (m_CStudies.remove(index) != null);
		return false;
	}

	/**
	 * Like getImageSelection, but returns the decoded images themselves and skips null entries.
	 */
	public LinkedList<CDecodedImage> getSelectedImages() {
		LinkedList<CDecodedImage> selectedImages = new LinkedList<CDecodedImage>();
		for (int n = 0; n < m_ImageLists.length; ++n) {
			ArrayList<CDecodedImage> images = (ArrayList<CDecodedImage>) m_ImageLists[n];
			int size = images.size();
			for (int i = 0; i < size; ++i) {
				CDecodedImage cdimage = images.get(i);
				if (cdimage != null && cdimage.isSelected())
					selectedImages.add(cdimage);
			}
		}
		return selectedImages;
	}

	/**
	 * With deselect true, every image in the six display lists is deselected.
	 */
	public void resetThumbnails(boolean deselect) {
		for (int n = 0; n < m_ImageLists.length; ++n) {
			ArrayList<CDecodedImage> images = (ArrayList<CDecodedImage>) m_ImageLists[n];
			resetThumbnails(images, deselect);
		}
	}

	private void resetThumbnails(ArrayList<CDecodedImage> images, boolean deselect) {
		if (images != null) {
			int size = images.size();
			for (int n = 0; n < size; ++n) {
				CDecodedImage cdimage = images.get(n);
				if (deselect)
					cdimage.setSelected(false);
			}
		}
	}

	public void deselectAll() {
		for (int n = 0; n < m_ImageLists.length; ++n) {
			ArrayList<CDecodedImage> images = m_ImageLists[n];
			int size = images.size();
			for (int i = 0; i < size; ++i) {
				CDecodedImage cdimage = images.get(i);
				cdimage.setSelected(false);
			}
		}
	}


	/**
	 * Studies stay unique by study ID; after adding, both the images and the studies are
	 * re-sorted, so the new study takes its place in date order.
	 */
	public void addCStudy(CStudy cstudy) {
		// Discard already existing Studies
		int id = cstudy.getStudy().getStudyID();
		CStudy cs = getCStudy(id);
		if (cs != null)
			return;
		
		if (m_CStudies == null) {
			m_CStudies = new ArrayList<CStudy>(m_InitialCapacity);
		}

		m_CStudies.add(cstudy);

		m_bIsDirty = true;
		
		sortData();
	}


	/**
	 * Replaces the list reference without sorting or attaching images, so the order stays as given
	 * until sortData runs.
	 */
	protected void setCStudies(ArrayList<CStudy> cstudies) {
		m_CStudies = cstudies;
		m_bIsDirty = true;
	}

	/**
	 * Marks the context dirty on every add; the list keeps insertion order until sortData runs.
	 */
	private void addImage(CDecodedImage cdimage, ArrayList<CDecodedImage> list) {
		int size = list.size();
		list.add(cdimage);
		if (size == 0)
			resetThumbnails(false);
		
		m_bIsDirty = true;
	}


	/**
	 * Routes by type code: 1 pan, 2 ceph, 3 intra or other, 4 photo, 5 CBCT, 9 binary. Only type 3
	 * images without a tooth mask reach the other list, which getImages and findImage address with
	 * code 7.
	 */
	public void addImage(CDecodedImage cdimage) {
		int nImageType = cdimage.getImageInfo().getImageType();
		if (nImageType == 1)
			addImage(cdimage, m_ListPanImages);
		else if (nImageType == 5)
			addImage(cdimage, m_ListCBCTImages);
		else if (nImageType == 2)
			addImage(cdimage, m_ListCephImages);
		else if (nImageType == 3) {
			if (cdimage.getImageInfo().getToothMask() != 0)
				addImage(cdimage, m_ListIntraImages);	
			else // No tooth mask set, so it goes to the other images
				addImage(cdimage, m_ListOtherImages);	
		}
		else if (nImageType == 4)
			addImage(cdimage, m_ListPhotoImages);
		else if (nImageType == 9)
			addImage(cdimage, m_ListBinaryImages);
		// else ignore
	}


	/**
	 * Null entries are skipped, and no sorting happens here, so the lists keep insertion order
	 * until sortData.
	 */
	public void addImages(AbstractList<CDecodedImage> cdimages) {
		for (CDecodedImage cdimage : cdimages) {
			if (cdimage != null)
				addImage(cdimage);
		}
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this context; codes with no
	 * list, such as 6 or 8, give null.
	 */
	public ArrayList<CDecodedImage> getImages(int nImageType) {
		ArrayList<CDecodedImage> list = null;
		if (nImageType == 1)
			list = m_ListPanImages;
		else if (nImageType == 2)
			list = m_ListCephImages;
		else if (nImageType == 3)
			list = m_ListIntraImages;
		else if (nImageType == 4)
			list = m_ListPhotoImages;
		else if (nImageType == 7)
			list = m_ListOtherImages;
		else if (nImageType == 5)
			list = m_ListCBCTImages;
		else if (nImageType == 9)
			list = m_ListBinaryImages;
		return list;
	}

	/**
	 * A new list filled in a fixed type order; removing from it leaves the stored lists alone,
	 * though the image objects are shared.
	 */
	public ArrayList<CDecodedImage> getImages() {
		ArrayList<CDecodedImage> list = new ArrayList<CDecodedImage>();
		list.addAll(m_ListPanImages);
		list.addAll(m_ListCephImages);
		list.addAll(m_ListIntraImages);
		list.addAll(m_ListPhotoImages);
		list.addAll(m_ListOtherImages);
		list.addAll(m_ListCBCTImages);

		return list;
	}

	public ArrayList<CStudy> getCStudies() {
		return m_CStudies;
	}

	/**
	 * Linear search by study ID; returns null when no studies exist or none matches.
	 */
	public CStudy getCStudy(int studyID) {
		if (m_CStudies == null)
			return null;
		int size = m_CStudies.size();
		CStudy cstudy = null;
		for (int n = 0; n < size; ++n) {
			cstudy = m_CStudies.get(n);
			if (cstudy.getStudy().getStudyID() == studyID) {
				return cstudy;
			}
		}
		return null;
	}


	public CDecodedImage findImage(int imageType, int imageID) {
		ArrayList<CDecodedImage> list = getImages(imageType);
		if (list == null)
			return null;
		for (CDecodedImage cdimage : list) {
			if (cdimage.getImageID() == imageID)
				return cdimage;
		}
		return null;
	}

	
	/**
	 * Searches all seven lists in the order intra, other, pan, ceph, photo, CBCT, binary, and
	 * returns the first match.
	 */
	public CDecodedImage findImage(int imageID) {
		CDecodedImage cdimage = findImage(3, imageID);
		if (cdimage == null)
			cdimage = findImage(7, imageID);
		if (cdimage == null)
			cdimage = findImage(1, imageID);
		if (cdimage == null)
			cdimage = findImage(2, imageID);
		if (cdimage == null)
			cdimage = findImage(4, imageID);
		if (cdimage == null)
			cdimage = findImage(5, imageID);
		if (cdimage == null)
			cdimage = findImage(9, imageID);
		
		return cdimage;
	}

	
	/**
	 * Groups the pan images into stacks with ImageTools and returns the decoded images of the
	 * stack keyed by smartpanUID, each found by ID across all lists. Returns null for a null UID
	 * or when no stack has that key, and leaves out stack members that findImage does not locate.
	 */
	public ArrayList<CDecodedImage> findSmartpanStack(String smartpanUID) {
		ArrayList<CDecodedImage> panImages = getImages(1);
		if (panImages != null && smartpanUID != null) {
			LinkedList<CImage> cimages = ImageTools.extractCImagesFromCDecodedImage(panImages);
			HashMap<String, ArrayList<CImage>> stacksPerUID = ImageTools.groupStackImages(cimages, "notStacked");
			ArrayList<CImage> stack = stacksPerUID.get(smartpanUID);
			ArrayList<CDecodedImage> cdStack = null;
			if (stack != null) {
				cdStack = new ArrayList<CDecodedImage>();
				for (CImage cimage : stack) {
					CDecodedImage cdimage = findImage(cimage.getImageID());
					if (cdimage != null)
						cdStack.add(cdimage);
				}
			}
			return cdStack;
		}
		return null;
	}


	/*
	 * In case a study list context is used after an image list context has been filled 
	 */
	public void addImagesToStudies() {
		// Does nothing until studies are set; otherwise each study's references are relinked to
		// the images now loaded.
		if (m_CStudies == null)
			return;
		int size = m_CStudies.size();
		CStudy cstudy = null;
		for (int n = 0; n < size; ++n) {
			cstudy = m_CStudies.get(n);
			attachStudyImages(cstudy);
		}
	}

	
	/*
	 * Each link study is represented by CStudy and has a template - each 
	 * template images has a link CTemplateImage <--> CStudyImage (= StudyImage)
	 * in this case the image ID in StudyImage is searched in the list of the
	 * template image's type (intra images also in the other images).
	 */
	protected void attachStudyImages(CStudy cstudy) {
		// Expects the study to have a template; a template with no image entries leaves the study
		// untouched.
		CTemplate ctemplate = cstudy.getCTemplate();
		
		LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
		if (ctemplateImages == null)
			return;
		for (CTemplateImage ctimage : ctemplateImages) {
			LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
			if (cstudyImages != null) { // Study has STUDY_IMAGE references
				for (CStudyImage csimage : cstudyImages) {
					StudyImage simage = csimage.getStudyImage();
					int id = simage.getImageID();
					// The template image's type selects the list to search; intra types also try
					// the other list (code 7), because addImage puts intra images without a tooth
					// mask there.
					int type = ctimage.getImageType();
					CDecodedImage cdimage = null;
					cdimage = findImage(type, id);
					if (cdimage == null && type == 3)
						cdimage = findImage(7, id);
					
					// References with no loaded image keep whatever decoded image they held
					// before.
					if (cdimage != null)
						csimage.setCDecodedImage(cdimage);
				}
			}
		}
	}


	public void sortData() {
		
		// Studies are always sorted newest first, whatever m_SortMode is, while each image list
		// uses the comparator for the current mode.
		boolean bSortAsc = false;
		for (int n = 0; n < m_ImageLists.length; ++n) {
			@SuppressWarnings("unchecked")
			ArrayList<CDecodedImage> images = (ArrayList<CDecodedImage>) m_ImageLists[n];
			if (images != null && images.size() > 0)
				Collections.sort(images, new CDecodedImageComparator(m_SortMode));
		}

		// Sort studies
		if (m_CStudies != null && m_CStudies.size() > 0)
			Collections.sort(m_CStudies, new CStudyComparator(bSortAsc));
	}

	
	private class CDecodedImageComparator implements Comparator {
		protected boolean m_bSortAsc;
		protected int m_Mode;

		public CDecodedImageComparator(int mode) {
			// Ascending for modes 0 and 2, and descending for mode 1 or any other value.
			m_bSortAsc = (mode == 0 || mode == 2);
			m_Mode = mode;
		}

		public int compare(Object o1, Object o2) {

			if (o1 instanceof CDecodedImage &&
			    o2 instanceof CDecodedImage) {
				CDecodedImage cdimage1 = (CDecodedImage) o1;
				CDecodedImage cdimage2 = (CDecodedImage) o2;
				
				int date1, date2;
				if (m_Mode == 0 || m_Mode == 1) {
					date1 = cdimage1.getImageInfo().getImageDate();
					date2 = cdimage2.getImageInfo().getImageDate();
				}
				else {
					date1 = cdimage1.getCImage().getUpdatedDate();
					date2 = cdimage2.getCImage().getUpdatedDate();
				}
				// Dates compare by subtraction, and ties fall back to times; e.g. in mode 1, dates
				// 20 and 10 give 10, which is negated to -10, so the later image sorts first.
				int result = date1 - date2;
				if (result == 0) { // Same date
					int time1, time2;
					if (m_Mode == 0 || m_Mode == 1) {
						time1 = cdimage1.getImageInfo().getImageTime();
						time2 = cdimage2.getImageInfo().getImageTime();
					}
					else {
						time1 = cdimage1.getCImage().getUpdatedTime();
						time2 = cdimage2.getCImage().getUpdatedTime();
					}
					result = time1 - time2;
				}
				if (!m_bSortAsc)
					result = -result;
				return result;
			}
			// Objects of any other type compare as equal.
			return 0;
		}
	}

	
	private class CStudyComparator implements Comparator {
		protected boolean m_bSortAsc;

		public CStudyComparator(boolean bSortAsc) {
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2) {

			if (o1 instanceof CStudy &&
			    o2 instanceof CStudy) {
				Study study1 = ((CStudy)o1).getStudy();
				Study study2 = ((CStudy)o2).getStudy();
				// Same date-then-time subtraction as the image comparator, applied to each study's
				// own date and time.
				int result = study1.getStudyDate() - study2.getStudyDate();
				if (result == 0) { // Same date
					result = study1.getStudyTime() - study2.getStudyTime();
				}
				if (!m_bSortAsc)
					result = -result;
				return result;
			}
			return 0;
		}
	}

}
