/*
 * Holds a navigator's filter and selection state: 32 tooth flags, two placement visibility flags,
 * a date index and an ordered list of selected images. getPlacementFilter turns the flags into a
 * code, and the two-argument updateSelection rebuilds the image list from the ticked teeth using
 * that code and a date filter.
 */
package renvitec.ui;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public class IntraNavigatorState {
	final boolean[] m_ToothSelection = new boolean[32];
	
	boolean m_bShowPeriapicals;
	boolean m_bShowBitewings;
	
	int m_nDateSelectionIndex;
	private final LinkedList<CDecodedImage> m_ImageSelection= new LinkedList<>();
	
	public void initState() {
		m_bShowPeriapicals= true;
		m_bShowBitewings= true;
		clearSelection(false);
	
		for (int n= 0; n<m_ToothSelection.length; ++n)
			m_ToothSelection[n]= false;
	
		m_ImageSelection.clear();
	}
	
	public LinkedList<CDecodedImage> getImageSelection() {
		return m_ImageSelection;
	}
	
	public void clearSelection(boolean imagesonly) {
		if (!imagesonly)
			for (int n= 0; n<m_ToothSelection.length; ++n)
				m_ToothSelection[n]= false;
	
		m_ImageSelection.clear();
	}

	private void includeIfMatch(final CDecodedImage image, int nTooth, int dateFilter, int placementFilter) {
		if (image.getCImage().isIncluded(nTooth, dateFilter, placementFilter)) {
			// indexOf compares with equals, so an image matching several ticked teeth is listed
			// once.
			final int idx= m_ImageSelection.indexOf(image);
			if (idx >= 0)
				return; //do not duplicate
			m_ImageSelection.add(image);
		}
	}
	
	public int getPlacementFilter() {
		int placementFilter= 0;
		// Both shown or both hidden gives 0; only bitewings gives 3, only periapicals 4.
		if (m_bShowBitewings && !m_bShowPeriapicals)
			placementFilter= 3;
		else if (!m_bShowBitewings && m_bShowPeriapicals)
			placementFilter= 4;
		return placementFilter;
	}

	
	/**
	 * Rebuilds the list from each image's own selected flag, in array order.
	 */
	public void updateSelection(final ArrayList<CDecodedImage> arrImages) {
		m_ImageSelection.clear();
		for (final CDecodedImage image: arrImages)
			if (image.isSelected())
				m_ImageSelection.add(image);
	}
	
	public void updateSelection(final ArrayList<CDecodedImage> arrImages, int dateFilter) {
		m_ImageSelection.clear();

		int placementFilter= getPlacementFilter();

		// Clears every image's selected flag before matching.
		for (final CDecodedImage image: arrImages) 
			image.setSelected(false);
		
		// Scans teeth 1 to 16 upward, then 32 down to 17, so list order follows that sweep; index
		// n is passed as tooth n + 1.
		for (int n= 0; n<16; ++n)
			if (m_ToothSelection[ n ]) 
				for (final CDecodedImage image: arrImages)
					includeIfMatch(image, n + 1, dateFilter, placementFilter);
		
		for (int n= 31; n>15; --n)
			if (m_ToothSelection[ n ])
				for (final CDecodedImage image: arrImages)
					includeIfMatch(image, n + 1, dateFilter, placementFilter);
	}

}
