/*
 * Keeps the charted state of a mouth for its owning DentalRecord: one Tooth per tooth site,
 * mouth-level custom conditions, the tooth and area selection with its frozen initial copy, the
 * perio display modes and the active perio entry. Notes arrive through addNote, which splits each
 * note's selection into site and area pairs and calls applyAction for each pair. applyAction
 * changes the Tooth through a dispatch on ActionType and then passes the note's attributes to
 * handleCCs. handleCCs stores them through handleCustomCondition in the mouth, tooth or surface
 * table that the clinical content description names. Static tables translate sites to FDI codes,
 * root counts, neighbours and eruption ages. Views learn of changes when single teeth are
 * invalidated and when the model, perio and selection-mode listener lists fire; failures while
 * applying notes are recorded in m_NotesOk and m_NoteError and are not rethrown.
 */
package sytavio.model;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sytavio.auxs.ToothConstArray;
import sytavio.auxs.ToothMapArray;
import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.CariesType;
import sytavio.enums.ConditionLocationType;
import sytavio.enums.CrownKindType;
import sytavio.enums.DefectType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.FillingType;
import sytavio.enums.MeasurementType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.OverdentureAbutmentType;
import sytavio.enums.OverhangType;
import sytavio.enums.PerioLocType;
import sytavio.enums.RootFillingType;
import sytavio.enums.SelectionMode;
import sytavio.enums.SensitivityType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;
import sytavio.notes.AttributeValue;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;
import sytavio.ui.Selection;
import sytavio.ui.SelectionListener;
import sytavio.ui.SelectionModeListener;
import sytavio.view.View;

import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;

import sellemex.types.CImage;

/**
 * Implements DentalNoteListener so a stream of notes can rebuild the chart: clearNotes resets it,
 * addNote applies each note in turn, and addedLastNote derives the perio measurement type from the
 * sites that the notes recorded.
 */
public class Mouth implements DentalNoteListener {

	private DentalRecord m_DR; // owning dental record
	private View m_View;
	/**
	 * Mouth-level custom conditions keyed by condition name. handleCustomCondition writes here for
	 * descriptions whose location is neither SURFACE, TOOTH nor TOOTH_IR, and clear() empties the
	 * table.
	 */
	@SuppressWarnings("unchecked")
	private Hashtable<String, CustomCondition> m_CustomConditions = new Hashtable<>();
	/**
	 * Indexed by ToothSiteType.intValue(). The constructor fills one slot for each site from FIRST
	 * up to END, so getTooth can index straight into it.
	 */
	private Tooth[] m_Teeth = new Tooth[ToothSiteType.size]; // Teeth contain all notes applied
																// directly to tooth as a whole or
																// to its parts
	private ToothSiteType m_ActivePerioToothNo = ToothSiteType.NONE; // NONE for
																		// no-active-tooth
	private PerioLocType m_ActivePerioLocation = null;
	/**
	 * Per-site flags indexed by intValue(). showRootSurfaces can also return true without this
	 * flag being set.
	 */
	private boolean[] m_ShowRootSurfaces = new boolean[ToothSiteType.size]; // user
																			// decided
																			// to
																			// show
																			// root
																			// surfaces?
	private boolean[] m_ShowSoftTissue = new boolean[ToothSiteType.size]; // user
																			// decided
																			// to
																			// show
																			// soft
																			// tissue?
	private LinkedList<CImage> m_ImageSelection = new LinkedList<CImage>(); // selected
																			// images
	private Selection m_Selection = new Selection(); // currently selected teeth
														// and areas
	private PlainSelection m_InitialSelection; // selection before smart
												// framework was activated
	private boolean m_ShowRecession; // refresh dental map with perio notes
	/**
	 * This flag is only stored: setPerioEditMode does not invalidate any tooth, unlike the
	 * recession and delta flags.
	 */
	private boolean m_PerioEditMode; // allow to edit/remove perio notes
	/**
	 * Toggling it invalidates every tooth so the whole map redraws.
	 */
	private boolean m_PerioDeltaMode; // compare measurements before and after
										// treatment
	@SuppressWarnings("unchecked")
	private LinkedList m_ModelListeners = new LinkedList();
	/**
	 * ChangeListeners told by firePerioChange, which setActivePerioEntry calls after it moves the
	 * active entry.
	 */
	@SuppressWarnings("unchecked")
	private LinkedList m_PerioListeners = new LinkedList();
	/**
	 * Set when an additional 'what' selection starts; while it is true, restoreInitialSelection
	 * puts the frozen initial selection back.
	 */
	private boolean m_InAdditionSelectionMode;
	/**
	 * True from freezeInitialSelection until unfreezeInitialSelection.
	 */
	private boolean m_InitialSelectionFrozen;
	private boolean m_InWhatWhereMode;

	/**
	 * Built from a table that lists FDI codes 11 to 48, one row per quadrant. toFDICode,
	 * getQuadrant, onUpperJaw, onRightSide and fromFDICode all read it.
	 */
	private static final ToothConstArray m_ToothToFDI; // fdi tooth number of the
														// tooth site
	private static final ToothConstArray m_NumberOfRoots; // number of roots the
															// site can have
	private SelectionMode m_SelectionMode = SelectionMode.SURFACE; // active
																	// selection
																	// mode (area
																	// or
																	// tooth)
	@SuppressWarnings("unchecked")
	private LinkedList m_SelectionModeListener = new LinkedList(); // object
																	// requesting
																	// update
																	// on
																	// selection
																	// mode
																	// changes
	private static final ToothMapArray m_NextRight; // hop to the next tooth from
													// the right side
	private static final ToothMapArray m_NextLeft; // hop to the next tooth from
													// the left side

	private static void setEruption(int q, int t, int m, int y) {
		// Each call covers the same tooth position in quadrant q and quadrant q+1, so calls with q
		// = 1 and q = 3 fill all four quadrants. For example, setEruption(1, 3, 10, 11) gives
		// sites 13 and 23 a primary age of 10 months and a permanent age of 132 months.
		ToothSiteType t1 = fromFDICode(q * 10 + t);
		ToothSiteType t2 = fromFDICode((q + 1) * 10 + t);
		// The primary age is stored as given, in months, while the permanent age is converted from
		// years to months, so resetTeeth can compare both with one age in months.
		m_PrimaryErupts.put(t1, new Integer(m));
		m_PermanentErupts.put(t1, new Integer(y * 12));
		m_PrimaryErupts.put(t2, new Integer(m));
		m_PermanentErupts.put(t2, new Integer(y * 12));

	}

	static {
		// Neighbour table for nextRight, laid out like the FDI table below as four rows of eight;
		// positions that hold null have no neighbour on that side.
		ToothSiteType[][] table = {
				{ ToothSiteType.TOOTH_12, ToothSiteType.TOOTH_13, ToothSiteType.TOOTH_14, ToothSiteType.TOOTH_15,
						ToothSiteType.TOOTH_16, ToothSiteType.TOOTH_17, ToothSiteType.TOOTH_18, null },
				{ ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_21, ToothSiteType.TOOTH_22, ToothSiteType.TOOTH_23,
						ToothSiteType.TOOTH_24, ToothSiteType.TOOTH_25, ToothSiteType.TOOTH_26, ToothSiteType.TOOTH_27 },
				{ ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_31, ToothSiteType.TOOTH_32, ToothSiteType.TOOTH_33,
						ToothSiteType.TOOTH_34, ToothSiteType.TOOTH_35, ToothSiteType.TOOTH_36, ToothSiteType.TOOTH_37 },
				{ ToothSiteType.TOOTH_42, ToothSiteType.TOOTH_43, ToothSiteType.TOOTH_44, ToothSiteType.TOOTH_45,
						ToothSiteType.TOOTH_46, ToothSiteType.TOOTH_47, ToothSiteType.TOOTH_48, null } };
		m_NextRight = new ToothMapArray(table);
	}

	static {
		// Neighbour table for nextLeft in the same layout, with its own targets and null where no
		// tooth follows.
		ToothSiteType[][] table = {
				{ ToothSiteType.TOOTH_21, ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_12, ToothSiteType.TOOTH_13,
						ToothSiteType.TOOTH_14, ToothSiteType.TOOTH_15, ToothSiteType.TOOTH_16, ToothSiteType.TOOTH_17 },
				{ ToothSiteType.TOOTH_22, ToothSiteType.TOOTH_23, ToothSiteType.TOOTH_24, ToothSiteType.TOOTH_25,
						ToothSiteType.TOOTH_26, ToothSiteType.TOOTH_27, ToothSiteType.TOOTH_28, null },
				{ ToothSiteType.TOOTH_32, ToothSiteType.TOOTH_33, ToothSiteType.TOOTH_34, ToothSiteType.TOOTH_35,
						ToothSiteType.TOOTH_36, ToothSiteType.TOOTH_37, ToothSiteType.TOOTH_38, null },
				{ ToothSiteType.TOOTH_31, ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_42, ToothSiteType.TOOTH_43,
						ToothSiteType.TOOTH_44, ToothSiteType.TOOTH_45, ToothSiteType.TOOTH_46, ToothSiteType.TOOTH_47 } };
		m_NextLeft = new ToothMapArray(table);
	}

	static {
		// Each row lists one quadrant's FDI codes, from position 1 to position 8.
		int[][] table = { { 11, 12, 13, 14, 15, 16, 17, 18 }, { 21, 22, 23, 24, 25, 26, 27, 28 },
				{ 31, 32, 33, 34, 35, 36, 37, 38 }, { 41, 42, 43, 44, 45, 46, 47, 48 }, };
		m_ToothToFDI = new ToothConstArray(table);
	}

	static {
		// Root counts per position in the same layout. Upper quadrants give 2 at position 4 and 3
		// for positions 6 to 8, lower quadrants give 2 for positions 6 to 8, and every other
		// position gives 1.
		int[][] table = { { 1, 1, 1, 2, 1, 3, 3, 3 }, { 1, 1, 1, 2, 1, 3, 3, 3 }, { 1, 1, 1, 1, 1, 2, 2, 2 },
				{ 1, 1, 1, 1, 1, 2, 2, 2 }, };
		m_NumberOfRoots = new ToothConstArray(table);
	}

	/**
	 * Declared after the neighbour, FDI and root blocks but before the eruption block. Static
	 * initialisers run in text order, so both maps and m_ToothToFDI already exist when setEruption
	 * runs; moving this declaration below that block would leave the maps null there.
	 */
	private static final Hashtable<ToothSiteType, Integer> m_PrimaryErupts = new Hashtable<ToothSiteType, Integer>();
	private static final Hashtable<ToothSiteType, Integer> m_PermanentErupts = new Hashtable<ToothSiteType, Integer>();

	// eruption age of primary teeth in months, of permanent teeth in years
	static {
		// Positions 6 to 8 get a primary age of 0, which resetTeeth reads as having no primary
		// tooth, so those sites stay missing until their permanent age.
		setEruption(1, 1, 8, 7);
		setEruption(1, 2, 9, 8);
		setEruption(1, 3, 10, 11);
		setEruption(1, 4, 13, 10);
		setEruption(1, 5, 25, 10);
		setEruption(1, 6, 0, 6);
		setEruption(1, 7, 0, 12);
		setEruption(1, 8, 0, 17);
		setEruption(3, 1, 6, 6);
		setEruption(3, 2, 10, 7);
		setEruption(3, 3, 17, 9);
		setEruption(3, 4, 14, 10);
		setEruption(3, 5, 23, 11);
		setEruption(3, 6, 0, 6);
		setEruption(3, 7, 0, 11);
		setEruption(3, 8, 0, 17);
	}

	/**
	 * Reads the root table through the same site mapping as the FDI table, so site 16 gives 3 and
	 * site 36 gives 2.
	 */
	public static int numberOfRoots(ToothSiteType ts) {
		return m_NumberOfRoots.get(ts);
	}

	public static ToothSiteType nextLeft(ToothSiteType i) {
		return m_NextLeft.get(i);
	}

	public static ToothSiteType nextRight(ToothSiteType i) {
		return m_NextRight.get(i);
	}

	public static int toFDICode(ToothSiteType i) {
		return m_ToothToFDI.get(i);
	}

	public static int getQuadrant(ToothSiteType t) {
		// Integer division drops the tooth digit, so FDI 36 gives quadrant 3.
		return toFDICode(t) / 10;
	}

	public static boolean onUpperJaw(ToothSiteType t) {
		// Quadrants 1 and 2 are upper: 24 / 10 = 2 is upper and 31 / 10 = 3 is lower.
		return (toFDICode(t) / 10 <= 2);
	}

	/**
	 * Quadrants 1 and 4 count as the right side here.
	 */
	public static boolean onRightSide(ToothSiteType t) {
		int q = getQuadrant(t);
		return (q == 1 || q == 4);
	}

	public static ToothSiteType fromFDICode(int fdi) {
		// Linear scan over every site from FIRST to END, and the first site whose code matches is
		// returned. A code that no site maps to ends in IllegalArgumentException.
		for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next())
			if (m_ToothToFDI.get(i) == fdi)
				return i;

		throw new IllegalArgumentException("fdi=" + fdi);
	}

	@SuppressWarnings("unchecked")
	public void addListener(SelectionModeListener listener) {
		m_SelectionModeListener.add(listener);
		// The new listener is called at once so it can sync with the current mode before any
		// change is broadcast.
		listener.selectionModeChanged();
	}

	@SuppressWarnings("unchecked")
	private void broadcastSelectionModeChange() {
		// Listeners are called in registration order on every setSelectionMode call, even when the
		// mode does not change.
		ListIterator i = m_SelectionModeListener.listIterator();
		while (i.hasNext()) {
			SelectionModeListener listener = (SelectionModeListener) i.next();
			listener.selectionModeChanged();
		}
	}

	// Inform listeners of the Selection Mode change.
	public void setSelectionMode(SelectionMode mode) {
		m_SelectionMode = mode;
		broadcastSelectionModeChange();
	}

	public SelectionMode getSelectionMode() {
		return m_SelectionMode;
	}

	public Perio getActivePerio() {
		// NONE means no tooth is active, so there is no perio entry to return.
		if (m_ActivePerioToothNo == ToothSiteType.NONE)
			return null;
		return getTooth(m_ActivePerioToothNo).Perio();
	}

	public Perio getActivePerio(ToothSiteType tooth) {
		// Only the NONE test uses the active site. The result comes from the tooth passed in, so
		// while any perio entry is active, any tooth's Perio can be returned.
		if (m_ActivePerioToothNo == ToothSiteType.NONE)
			return null;
		return getTooth(tooth).Perio();
	}

	@SuppressWarnings("unchecked")
	public void addPerioListener(ChangeListener cl) {
		m_PerioListeners.add(cl);
	}

	@SuppressWarnings("unchecked")
	public void addModelListener(ChangeListener cl) {
		m_ModelListeners.add(cl);
	}

	// Repaint the dental map in all views
	public void fireModelChange() {
		// Each listener gets its own ChangeEvent with this Mouth as source; requestRepaint also
		// goes through here.
		ListIterator li = m_ModelListeners.listIterator();
		while (li.hasNext())
			((ChangeListener) li.next()).stateChanged(new ChangeEvent(this));
	}

	public void firePerioChange() {
		// Same pattern as fireModelChange, but for the perio listener list.
		ListIterator li = m_PerioListeners.listIterator();
		while (li.hasNext())
			((ChangeListener) li.next()).stateChanged(new ChangeEvent(this));
	}

	public int countRootCanalsLeft(ToothSiteType i) {
		return getTooth(i).rootCanalsLeft();
	}

	public void setView(View view) {
		m_View = view;
	}

	public void requestRepaint() {
		fireModelChange();
	}

	// De-selects all teeth and their parts. Inform all
	// listeners about that.
	public void clearSelection() {
		// Only teeth that are marked are reset.
		for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
			if (getTooth(i).isMarked())
				getTooth(i).setMarked(false);
		}
		// Tooth marks and the Selection are separate state, so both must be cleared here.
		getSelection().clear();
	}

	public void setSelection(PlainSelection s) {
		m_Selection.setSelection(s);
	}

	// Used by smart framework to memorize the initial selection (all teeth
	// initially selected) and mark it to allow additional 'what' selection of
	// teeth and areas
	public void freezeInitialSelection() {
		// Cloned so that later edits of the live selection leave the frozen copy as it was.
		// Addition mode is reset so the next pick starts a new 'what' selection.
		m_InitialSelection = (PlainSelection) m_Selection.getPlainSelection().clone();
		m_InAdditionSelectionMode = false;
		m_InitialSelectionFrozen = true;
		// Marking the frozen teeth lets isBackgroundMarked report them while further selections
		// are made.
		markSelection(m_InitialSelection, true);
	}

	public void markSelection(PlainSelection selection, boolean mark) {
		// Entries whose site is null or NONE carry no Tooth to mark and are skipped.
		for (SelectionEntry se : m_InitialSelection)
			if (se.getToothSite() != null && se.getToothSite() != ToothSiteType.NONE)
				getTooth(se.getToothSite()).setMarked(mark);
	}

	private void clearMarks() {
		// clear any existing marks from before
		for (ToothSiteType site = ToothSiteType.FIRST; site != ToothSiteType.END; site = (ToothSiteType) site.next()) {
			Tooth tooth = getTooth(site);
			if (tooth.isMarked()) {
				tooth.setMarked(false);
			}
		}
	}

	// User is making an additional 'what' selection?
	public boolean isInAdditionSelectionMode() {
		return m_InAdditionSelectionMode;
	}

	public boolean isInitialSelectionFrozen() {
		return m_InitialSelectionFrozen;
	}

	public void setAdditionSelectionMode(boolean mode) {
		m_InAdditionSelectionMode = mode;
	}

	// User starts an additional 'what' selection - must clear active selection
	public void activateAdditionSelectionMode() {
		// Guarded so that repeated calls keep the additional selection made so far; only the first
		// call clears it.
		if (!m_InAdditionSelectionMode) {
			m_InAdditionSelectionMode = true;
			// clear active selection, so next selection becomes initial
			m_Selection.clear();
		}
	}

	// set/get parent stack including progress menu
	ProgressMenuView m_CurrentMenu;

	public void setCurrentMenu(ProgressMenuView pmv) {
		m_CurrentMenu = pmv;
	}

	public ProgressMenuView getCurrentMenu() {
		return m_CurrentMenu;
	}

	// set/get the menuviewitem that called the menu currently active
	MenuViewItem m_CurrentMenuViewItem;

	public void setCurrentMenuViewItem(MenuViewItem mvi) {
		m_CurrentMenuViewItem = mvi;
	}

	public MenuViewItem getCurrentMenuViewItem() {
		return m_CurrentMenuViewItem;
	}

	public boolean isInWhatWhereMode() {
		return m_InWhatWhereMode;
	}

	public void setWhatWhereMode(boolean mode) {
		m_InWhatWhereMode = mode;
	}

	public void setInitialSelection(PlainSelection newsel) {
		// Cloned for the same reason as in freezeInitialSelection. Old marks are cleared first, so
		// teeth dropped from the selection lose their mark.
		m_InitialSelection = (PlainSelection) newsel.clone();
		clearMarks();
		markSelection(m_InitialSelection, true);
	}

	public PlainSelection m_StoredInitial;

	public void storeInitialSelection() {
		// Requires an initial selection to exist, since it clones m_InitialSelection directly into
		// m_StoredInitial.
		m_StoredInitial = (PlainSelection) m_InitialSelection.clone();
	}

	public void restoreInitialSelection() {
		// Does nothing outside addition mode. Otherwise the frozen selection becomes the live one,
		// the mode ends and selection listeners are told.
		if (m_InAdditionSelectionMode) {
			setSelection(m_InitialSelection);
			m_InAdditionSelectionMode = false;
			m_Selection.broadcastChange();
		}
	}

	public void restoreInitialSelection(boolean force) {
		// force applies the restore even when no additional selection is in progress.
		if (m_InAdditionSelectionMode || force) {
			setSelection(m_InitialSelection);
			m_InAdditionSelectionMode = false;
			m_Selection.broadcastChange();
		}
	}

	// Called when the additional selection ends
	public void unfreezeInitialSelection() {
		// The null test covers a call made before any freeze or set; the initial selection is then
		// emptied in place and all marks are dropped.
		if (m_InitialSelection != null)
			m_InitialSelection.clear();
		m_Selection.clear();
		m_InitialSelectionFrozen = false;
		clearMarks();
	}

	/**
	 * Never returns null: the result is either a clone of the initial selection or a new empty
	 * one.
	 */
	public PlainSelection getInitialSelection() {
		// makes sense to return even when empty!
		if (m_InitialSelection == null)
			return new PlainSelection();
		else
			return (PlainSelection) m_InitialSelection.clone();
	}

	public PlainSelection getCurrentSelection() {
		// Returns a clone of the live plain selection, not the Selection object that getSelection
		// exposes.
		return (PlainSelection) m_Selection.getPlainSelection().clone();
	}

	public Selection getSelection() {
		return m_Selection;
	}

	public void setImageSelection(LinkedList<CImage> lst) {
		// Stores the caller's list itself and broadcasts through the tooth Selection, so selection
		// listeners also hear of image selection changes.
		m_ImageSelection = lst;
		m_Selection.broadcastChange();
	}

	public LinkedList<CImage> getImageSelection() {
		return m_ImageSelection;
	}

	public void invalidate() {
		// Invalidates every tooth; used when a display mode changes how the whole mouth is drawn.
		for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
			getTooth(i).invalidateTooth();
		}
	}

	public void setShowRecession(boolean b) {
		// Teeth are invalidated only on a real change, so repeated calls with the same value do no
		// work.
		if (b != m_ShowRecession) {
			m_ShowRecession = b;
			invalidate();
		}
	}

	public void setPerioEditMode(boolean b) {
		if (b != m_PerioEditMode) {
			m_PerioEditMode = b;
		}

	}

	public void setPerioDeltaMode(boolean b) {
		if (b != m_PerioDeltaMode) {
			m_PerioDeltaMode = b;
			invalidate();
		}
	}

	public void setPerioDeltaMeasurements(@SuppressWarnings("unchecked") LinkedList<ADentalNote> notes,
			boolean isStartMeasure) {
		// A null or empty list leaves every tooth as it is.
		if (notes == null || notes.size() == 0) {
			return;
		}

		for (ADentalNote note : notes) {
			// Each selected entry's tooth receives the note's values. isStartMeasure is passed
			// through to say whether they fill the before or the after side of the comparison.
			PlainSelection selection = note.getSelection();
			for (@SuppressWarnings("unchecked")
			Iterator i = selection.iterator(); i.hasNext();) {
				SelectionEntry e = (SelectionEntry) i.next();
				ToothSiteType toothSite = e.getToothSite();
				Tooth tooth = getTooth(toothSite);
				note.applyPerioDeltaMeasurements(tooth, isStartMeasure);
			}
		}

	}

	public void setPerioMeasurements(@SuppressWarnings("unchecked") LinkedList<ADentalNote> notes) {
		// Only null returns early; an empty list is simply iterated.
		if (notes == null) {
			return;
		}

		for (ADentalNote note : notes) {
			PlainSelection selection = note.getSelection();
			for (@SuppressWarnings("unchecked")
			Iterator i = selection.iterator(); i.hasNext();) {
				SelectionEntry e = (SelectionEntry) i.next();
				ToothSiteType toothSite = e.getToothSite();
				Tooth tooth = getTooth(toothSite);
				note.applyPerioMeasurements(tooth);
			}
		}

	}

	public void setActivePerioEntry(ToothSiteType toothno, PerioLocType location) {

		// The old active tooth is invalidated before the change and the new one after it, so both
		// redraw for the new active entry.
		if (m_ActivePerioToothNo != ToothSiteType.NONE) {
			getTooth(m_ActivePerioToothNo).invalidateTooth();
		}

		m_ActivePerioToothNo = toothno;
		m_ActivePerioLocation = location;

		if (m_ActivePerioToothNo != ToothSiteType.NONE) {
			getTooth(m_ActivePerioToothNo).invalidateTooth();
		}

		firePerioChange();
	}

	public boolean PerioMode() {
		return m_ShowRecession;
	}

	public boolean PerioEditMode() {
		return m_PerioEditMode;
	}

	public boolean isPerioDeltaMode() {
		return m_PerioDeltaMode;
	}

	public void setActivePerioEntry(ToothSiteType toothno) {
		// Keeps the current location and moves only the tooth.
		setActivePerioEntry(toothno, m_ActivePerioLocation);
	}

	public boolean showRootSurfaces(ToothSiteType i) {
		// The user flag can only add root surfaces: root caries or a root surface filling on the
		// tooth shows them whatever the flag says. A null site shows none.
		if (i != null)
			return (m_ShowRootSurfaces[i.intValue()] || getTooth(i).hasRootCaries2()
					|| getTooth(i).hasRootSurfaceFilling());
		else
			return false;
	}

	public void setShowRootSurfaces(ToothSiteType i, boolean b) {
		if (i != null)
			if (m_ShowRootSurfaces[i.intValue()] != b) {
				m_ShowRootSurfaces[i.intValue()] = b;
				getTooth(i).invalidateTooth();
			}
	}

	public boolean showSoftTissue(ToothSiteType i) {
		// A null site counts as not showing soft tissue.
		if (i != null)
			return m_ShowSoftTissue[i.intValue()];
		else
			return false;
	}

	public void setShowSoftTissue(ToothSiteType i, boolean b) {
		if (i != null)
			if (m_ShowSoftTissue[i.intValue()] != b) {
				m_ShowSoftTissue[i.intValue()] = b;
				getTooth(i).invalidateTooth();
			}
	}

	public boolean isBackgroundSelected(ToothSiteType i, AreaType area) {
		// is this tooth or area illuminated?
		return getTooth(i).isIlluminated(area);
	}

	public boolean isBackgroundMarked(ToothSiteType i) {
		// is the tooth marked? ie. included in currently active intial selection
		return getTooth(i).isMarked();
	}

	public void clear() {
		// Every tooth is cleared and invalidated, the collected perio sites are dropped and the
		// mouth-level custom conditions are emptied; the selection and the display flags are kept.
		for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
			getTooth(i).clear(true);
		}
		invalidate();
		m_ActivePerioSites = new LinkedList<boolean[]>();
		m_CustomConditions.clear();
	}

	public Mouth(DentalRecord DR) {
		m_DR = DR;

		for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
			// Each site gets its own Tooth tied to this Mouth and the record, and getTooth relies
			// on every slot from FIRST to END being filled here.
			m_Teeth[i.intValue()] = new Tooth(DR, this, i);
		}

		// Invalidate the teeth whose selection state changed since the last notification
		m_Selection.addListener(new SelectionListener() {
			// Copy of the selection seen at the last notification; null until the first one.
			PlainSelection ops = null;

			public void selectionChanged(Selection s) {
				// Builds t as the symmetric difference of the old and new selections: starting
				// from the new one, old entries still present are removed and old entries now gone
				// are added. With old {11, 12} and new {12, 13}, 12 is removed and 11 is added,
				// which leaves {13, 11}, the only teeth whose selection state changed. On the
				// first call every selected tooth counts as changed.
				PlainSelection cps = s.getPlainSelection();
				PlainSelection t = (PlainSelection) cps.clone();
				if (ops != null)
					for (@SuppressWarnings("unchecked")
					Iterator i = ops.iterator(); i.hasNext();) {
						SelectionEntry se = (SelectionEntry) i.next();
						if (t.contains(se))
							t.remove(se);
						else
							t.add(se);
					}

				for (@SuppressWarnings("unchecked")
				Iterator i = t.iterator(); i.hasNext();) {
					SelectionEntry se = (SelectionEntry) i.next();
					// Only those teeth are invalidated; entries without a real site are skipped.
					if (se.getToothSite() != null && se.getToothSite() != ToothSiteType.NONE)
						getTooth(se.getToothSite()).invalidateTooth();
				}
				// Cloned so that later in-place edits of the live selection cannot alter the
				// remembered copy.
				ops = (PlainSelection) cps.clone();
			}
		});
	}

	public boolean showRecession() {
		return m_ShowRecession;
	}

	public Tooth getTooth(ToothSiteType i) {
		// Indexes directly by intValue(); a null site ends in NullPointerException.
		return m_Teeth[i.intValue()];
	}

	public ToothSiteType getActivePerioTootNo() {
		return m_ActivePerioToothNo;
	}

	public PerioLocType getActivePerioLocation() {
		return m_ActivePerioLocation;
	}

	void setFullDenture(Tooth tooth, AreaType area) {
		// The jaw follows the tooth's quadrant, 1 or 2 for upper and 3 or 4 for lower, and a jaw
		// area adds its jaw even without a tooth. With no tooth and an area that is not a jaw,
		// nothing changes.
		boolean upper = false;
		boolean lower = false;
		if (tooth != null) {
			upper = ((tooth.quadrantNumber() == 1) || (tooth.quadrantNumber() == 2));
			lower = ((tooth.quadrantNumber() == 4) || (tooth.quadrantNumber() == 3));
		}

		// is there area associated with the event?
		if (area == AreaType.LOWER_JAW)
			lower = true;
		if (area == AreaType.UPPER_JAW)
			upper = true;

		if (upper) {
			// Sites 18 and 28 become missing. The sites from 11 up to but not including 18, and
			// from 21 up to but not including 28, become denture teeth with their roots marked
			// missing.
			getTooth(ToothSiteType.TOOTH_18).beMissing(AreaType.TOOTH);
			// The loop walks next() and stops on reaching TOOTH_18, so it relies on that site
			// following TOOTH_11 in the enumeration order.
			for (ToothSiteType i = ToothSiteType.TOOTH_11; i != ToothSiteType.TOOTH_18; i = (ToothSiteType) i.next()) {
				getTooth(i).beDenture();
				getTooth(i).getRoot().m_Missing = true;
			}
			for (ToothSiteType i = ToothSiteType.TOOTH_21; i != ToothSiteType.TOOTH_28; i = (ToothSiteType) i.next()) {
				getTooth(i).beDenture();
				getTooth(i).getRoot().m_Missing = true;
			}
			getTooth(ToothSiteType.TOOTH_28).beMissing(AreaType.TOOTH);
		}
		if (lower) {
			// The lower jaw is handled the same way: 38 and 48 become missing and the sites from
			// 31 and from 41 up to them become denture teeth.
			getTooth(ToothSiteType.TOOTH_38).beMissing(AreaType.TOOTH);
			for (ToothSiteType i = ToothSiteType.TOOTH_31; i != ToothSiteType.TOOTH_38; i = (ToothSiteType) i.next()) {
				getTooth(i).beDenture();
				getTooth(i).getRoot().m_Missing = true;
			}
			for (ToothSiteType i = ToothSiteType.TOOTH_41; i != ToothSiteType.TOOTH_48; i = (ToothSiteType) i.next()) {
				getTooth(i).beDenture();
				getTooth(i).getRoot().m_Missing = true;
			}
			getTooth(ToothSiteType.TOOTH_48).beMissing(AreaType.TOOTH);
		}
	}

	private void clearAllTeeth(boolean primary) {
		for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
			Tooth t = getTooth(i);
			// Every tooth is cleared first. With primary false that clear is the whole effect;
			// with primary true, each site that can carry a primary tooth gets one and the rest
			// become missing.
			t.clear(true);
			if (primary) {
				if (Tooth.canBePrim(i)) {
					t.beExistingPrimary();
				} else {
					t.beMissing(AreaType.TOOTH);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private LinkedList<boolean[]> m_ActivePerioSites = new LinkedList<boolean[]>();
	// true: age groups decide the teeth shown, false: eruption tables decide
	boolean ubc = true;

	private void resetTeeth(ADentalNote note) {
		// The note's integer value is taken as the age in months.
		int age = note.getValueAsInt();
		resetTeeth(age);
	}

	// age in months
	public void resetTeeth(int age) {
		for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
			Tooth t = getTooth(i);
			ToothSiteType ts = t.toothnumber();
			// Each tooth is cleared before its new state is set, so earlier notes on it are lost.
			t.clear(true);
			// under 6 years
			if (ubc) {
				// Age-group mode: under 72 months, primary teeth where possible; from 72 to 179
				// months, every tooth missing; at 180 months and over, every tooth permanent.
				if (age < (6 * 12)) {
					if (Tooth.canBePrim(ts)) {
						t.beExistingPrimary();
					} else {
						t.beMissing(AreaType.TOOTH);
					}
				} else // 6..15 years
				if (age >= (6 * 12) && age < (15 * 12)) {
					t.beMissing(AreaType.TOOTH);
				} // 15 years and older
				else {
					t.beExistingPermanent();
				}

			} else {
				// Table mode, for example site 13 at 60 months: 60 is below its permanent age of
				// 132, and its primary age of 10 is above zero and reached, so the tooth is
				// primary. Site 16 at 60 months is below 72 and has primary age 0, so it is
				// missing.
				int pe = m_PrimaryErupts.get(ts).intValue();
				if (age >= m_PermanentErupts.get(ts).intValue()) {
					t.beExistingPermanent();
				} else {
					if (pe > 0 && age >= pe)
						t.beExistingPrimary();
					else
						t.beMissing(AreaType.TOOTH);
				}
			}
		}
	}

	/**
	 * Name of the custom condition that is looked up in the clinical content for furcation
	 * results.
	 */
	public static String m_FurcationInvolvementCC = "furcation_involvement";

	/**
	 * The four arguments are grades for sides B, L, D and M, in that order. Grades 1 to 3 are
	 * written as I, II or III followed by the side letter and joined by commas, so fb = 2, fl = 0,
	 * fd = 1, fm = 0 gives "II B, I D".
	 */
	public void updateFurcationConditions(int fb, int fl, int fd, int fm, Tooth tooth) {

		AttributeType at = AttributeType.CUSTOM;

		String val = "";
		// I..III
		if (fb > 0) {
			if (fb == 1)
				val += "I B";
			if (fb == 2)
				val += "II B";
			if (fb == 3)
				val += "III B";
		}

		if (fl > 0) {
			if (val.length() > 0)
				val += ", ";
			if (fl == 1)
				val += "I L";
			if (fl == 2)
				val += "II L";
			if (fl == 3)
				val += "III L";
		}
		if (fd > 0) {
			if (val.length() > 0)
				val += ", ";
			if (fd == 1)
				val += "I D";
			if (fd == 2)
				val += "II D";
			if (fd == 3)
				val += "III D";
		}
		if (fm > 0) {
			if (val.length() > 0)
				val += ", ";
			if (fm == 1)
				val += "I M";
			if (fm == 2)
				val += "II M";
			if (fm == 3)
				val += "III M";
		}
		// HAS_CONDITION is on when any grade is positive. A grade above 3 sets it without adding
		// text, which leaves val null.
		boolean hasit = true;
		if (fb < 1 && fl < 1 && fd < 1 && fm < 1)
			hasit = false; // attribute YES/NO: off when no val is given

		if (val.length() < 1)
			val = null; // attribute Val off, erased from screen when value
						// erased

		ADentalNote adn = new ADentalNote(m_DR, null, new DentalNote(), new LinkedList<DentalNoteAttr>(),
				null, null, 0, 0, 0);
		// A note built here with no selection carries both attributes, so the furcation result
		// takes the same handleCCs path as a charted note, at the tooth's own site with area
		// TOOTH.
		AttributeValue av1 = new AttributeValue(m_FurcationInvolvementCC, AttributeType.HAS_CONDITION,
				hasit ? Boolean.TRUE : Boolean.FALSE);
		AttributeValue av2 = new AttributeValue(m_FurcationInvolvementCC, AttributeType.CUSTOM, val);

		LinkedList<AttributeValue> attrs = new LinkedList<AttributeValue>();
		attrs.add(av1);
		attrs.add(av2);
		adn.setAttributeValues(attrs);
		handleCCs(adn, tooth.toothnumber(), AreaType.TOOTH, tooth);

	}

	@SuppressWarnings("unchecked")
	private void handleCustomCondition(ADentalNote note, String name, Tooth tooth, AreaType site, AttributeType type,
			Object value) {

		// Demand for "name" condition to be found in the description database
		ClinicalConditionDesc description = m_DR.getClinicalContent().getClinicalConditionRoot()
				.getClinicalCondition(name);
		// A condition missing from the clinical content, or one without a location, is only
		// logged; nothing is stored and m_NotesOk stays as it is.
		if (description == null) {
			// Unknown custom condition - log this event
			System.out.println("Mouth:handleCustomCondition:No description in CC for CustomCondition:" + name);
			return;
		}

		// Validate the description location
		if (description.getLocation() == null) {
			// Unknown description location - log this event
			System.out.println("Mouth:handleCustomCondition:No location in CCDesc for CustomCondition:" + name);
			return;
		}

		// SURFACE conditions go to the tooth's table for the given area, TOOTH and TOOTH_IR
		// conditions to the whole-tooth table, and any other location to the mouth table. Surface
		// and tooth locations need a tooth; without one the note is flagged as failed. Each branch
		// adds exactly one table or returns, so the loop below runs once.
		LinkedList<Hashtable<String, CustomCondition>> conditionss = new LinkedList<Hashtable<String, CustomCondition>>();
		// Pick the condition table matching the description location
		if (description.getLocation() == ConditionLocationType.SURFACE) {
			if (tooth == null) {
				// Surface level CC selection list is not associated with any
				// tooth and its surfaces
				// It cannot be stored in either of below lists
				m_NoteError = note.generateText(-1) + "\n" + "Attempt to set custom conditon=" + name
						+ " when selection contains no tooth";
				System.out.println(m_NoteError);
				m_NotesOk = false;
				return;

			}
			conditionss.add(tooth.getCustomConditions(site));
		} else if (description.getLocation() != ConditionLocationType.TOOTH
				&& description.getLocation() != ConditionLocationType.TOOTH_IR) {
			conditionss.add(getCustomConditions());
		} else {
			if (tooth == null) {
				// Tooth level CC selection list is not associated with any
				// tooth
				// It cannot be stored in either of below lists
				m_NoteError = note.generateText(-1) + "\n" + "Attempt to set custom conditon=" + name
						+ " when selection contains no tooth";
				System.out.println(m_NoteError);
				m_NotesOk = false;
				return;

			}
			conditionss.add(tooth.getCustomConditions());
		}

		for (Hashtable<String, CustomCondition> conditions : conditionss) {
			// Locate or create the given custom condition
			CustomCondition condition = conditions.get(name);
			// A missing condition is created on first use.
			if (condition == null)
				conditions.put(name, condition = new CustomCondition(name, m_DR.getClinicalContent()));

			// Push the given attribute in the custom condition
			condition.setAttribute(type, value);
			// The note that last touched the condition is kept with it.
			condition.setNote(note);

			// Set new custom condition description
			// If description is part of some mutually exclusive category switch
			// off all other descriptions from the category
			if (description.getCategory().isMutuallyExclusive() && type == AttributeType.HAS_CONDITION
					&& value instanceof Boolean) {
				// Setting one member of a mutually exclusive category sets every other member of
				// the category to the opposite value, creating them if needed. For example,
				// setting a to true in a category of a, b and c sets b and c to false.
				Boolean ovalue = (Boolean) value;

				for (@SuppressWarnings("rawtypes")
				Iterator i = description.getCategory().iterator(); i.hasNext();) {
					Object o = i.next();
					if (o instanceof ClinicalConditionDesc) {
						ClinicalConditionDesc ccd = (ClinicalConditionDesc) o;
						if (!ccd.getName().equals(name)) {
							// Switch off a distinct custom condition within the
							// same mutually exclusive category
							CustomCondition conditionm = conditions.get(ccd.getName());
							if (conditionm == null)
								conditions.put(ccd.getName(), conditionm = new CustomCondition(ccd.getName(),
										m_DR.getClinicalContent()));
							conditionm.setAttribute(type, !ovalue);
						}
					}
				}
				// The update of the custom condition description in case of
				// containers with attribute values postponed till this point
				if (description.getCategory().isAttributeContainer()
						&& condition.getAttribute(AttributeType.CUSTOM) == null) {
					// Still inside the mutually exclusive case, and only for attribute containers
					// whose condition has no CUSTOM text yet. The description template is filled
					// with the condition's attribute values and, when the note has a selection,
					// with its tooth range, and is then stored as the CUSTOM attribute.
					String svalue = description.getConditionDescription();
					svalue = ADentalNote.plugInAttributes(svalue, condition.getAttributeValues(null));
					if (note != null) // guard
					{
						if (note.getSelection() != null) {
							String range = ADentalNote.getToothRangeString(note.getSelection());
							svalue = ADentalNote.plugInTootRange(svalue, range);
						}
					}
					condition.setAttribute(AttributeType.CUSTOM, svalue);
				}

			}
		}

	}

	// Applies the note's action to the given tooth site and area
	public void applyAction(ADentalNote note, ToothSiteType tht, AreaType area, boolean spot, ActionType action) {
		// Actions below that use tooth while no site was given end in the catch block, which flags
		// the note.
		Tooth tooth = null;
		try {
			if (tht != null) {
				tooth = getTooth(tht);
				if (tooth == null) {
					handleCCs(note, tht, area, tooth);
				} else {
					// Pontics, abutments and notes of group 0 leave the tooth's group unchanged.
					// Any other note passes its group to the whole tooth, even when it targets a
					// single part.
					if (tooth.isPontic() || tooth.isAbutment() || note.getGroup() == 0) {
						;// no change
					} else {
						tooth.setGroup(note.getGroup()); // note on tooth-part
															// applies to
															// complete tooth
					}

					tooth.invalidateTooth();
				}
			} else {
				// no tooth - lets try CCs anyway, then
				handleCCs(note, tht, area, null);
			}
			// These tests are independent ifs, not else-ifs, so an action that matches two of them
			// runs both.
			if (action == ActionType.RESET_TEETH) {
				// The whole-mouth actions here ignore tht and area and rebuild every tooth.
				resetTeeth(note);
			}
			if (action == ActionType.ALL_PRIMARY_TEETH) {
				clearAllTeeth(true);
			}
			if (action == ActionType.ALL_PERMANENT_TEETH) {
				clearAllTeeth(false);
			}
			if (action == ActionType.PERIO_MEASUREMENT) {
				// The site flags returned for this tooth are kept so setPerioMeasurementsType can
				// pick the measurement type once all notes are in.
				m_ActivePerioSites.add(note.applyPerioMeasurements(tooth));
			}
			if (action == ActionType.MISSING) {
				tooth.beMissing(area);
			}
			if (action == ActionType.MESIAL_DRIFT) {
				tooth.haveMesialDrift();
			}
			if (action == ActionType.EXISTS_PERMANENT) {
				tooth.beExistingPermanent();
			}
			if (action == ActionType.EXISTS_PRIMARY) {
				tooth.beExistingPrimary();
			}
			if (action == ActionType.ERUPTING_PRIMARY) {
				tooth.beEruptingPrimary();
			}
			if (action == ActionType.ERUPTING_PERMANENT) {
				tooth.beEruptingPermanent();
			}
			if (action == ActionType.IMPACTED) {
				tooth.beImpacted();
			}
			if (action == ActionType.ABRASION) {
				// Abrasion is charted as a nonspecific overhang on the area.
				tooth.haveOverhang(area, OverhangType.NONSPECIFIC);
			}
			if (action == ActionType.ROOT_TIP) {
				tooth.haveJustRootTip();
			}
			if (action == ActionType.ROOT_RESECTION) {
				tooth.setRootResection(area);
			}
			if (action == ActionType.CARIES) {
				tooth.setCaries(area, CariesType.CARIES);
			}

			if (action == ActionType.CARIES_INCIPIENT_1) {
				tooth.setCaries(area, CariesType.CARIES_INCIPIENT_1);
			}
			if (action == ActionType.CARIES_INCIPIENT_2) {
				tooth.setCaries(area, CariesType.CARIES_INCIPIENT_2);
			}
			if (action == ActionType.CARIES_SICCA) {
				tooth.setCaries(area, CariesType.CARIES_SICCA);
			}
			if (action == ActionType.CARIES_ARRESTED) {
				tooth.setCaries(area, CariesType.CARIES_ARRESTED);
			}
			if (action == ActionType.CARIES_ENAMEL) {
				tooth.setCaries(area, CariesType.CARIES_ENAMEL);
			}
			if (action == ActionType.CARIES_DENTIN) {
				tooth.setCaries(area, CariesType.CARIES_DENTIN);
			}
			if (action == ActionType.CARIES_RESTORABLE) {
				tooth.setCaries(area, CariesType.CARIES_RESTORABLE);
			}
			if (action == ActionType.CARIES_PULPAL) {
				tooth.setCaries(area, CariesType.CARIES_PULPAL);
			}

			if (action == ActionType.RECURRING_ARRESTED) {
				tooth.haveRecurringCaries(area, CariesType.CARIES_ARRESTED);
			}

			if (action == ActionType.RECURRING_ENAMEL) {
				tooth.haveRecurringCaries(area, CariesType.CARIES_ENAMEL);
			}
			if (action == ActionType.RECURRING_DENTIN) {
				tooth.haveRecurringCaries(area, CariesType.CARIES_DENTIN);
			}
			if (action == ActionType.RECURRING_RESTORABLE) {
				tooth.haveRecurringCaries(area, CariesType.CARIES_RESTORABLE);
			}
			if (action == ActionType.RECURRING_PULPAL) {
				tooth.haveRecurringCaries(area, CariesType.CARIES_PULPAL);
			}
			if (action == ActionType.RECURRING) {
				tooth.haveRecurringCaries(area, CariesType.CARIES);
			}
			if (action == ActionType.ROOT_CARIES) {
				// Root caries is stored with the CARIES_INCIPIENT_1 grade.
				tooth.setRootCaries(area, CariesType.CARIES_INCIPIENT_1);
			}
			if (action == ActionType.FILLING_TEMPORARY) {
				// spot comes from addNote: it is true when the note selects several crown surfaces
				// of this tooth.
				tooth.setFilling(area, FillingType.TEMPORARY, spot);
			}
			if (action == ActionType.FILLING_COMPOSITE) {
				tooth.setFilling(area, FillingType.COMPOSITE, spot);
			}
			if (action == ActionType.FILLING_PREVENTIVE_RESIN) {
				tooth.setFilling(area, FillingType.PREVENTIVE_RESIN, spot);
			}
			if (action == ActionType.FILLING_GLASIONOMER) {
				tooth.setFilling(area, FillingType.GLASIONOMER, spot);
			}
			if (action == ActionType.FILLING_AMALGAM) {
				tooth.setFilling(area, FillingType.AMALGAM, spot);
			}
			if (action == ActionType.FILLING_INLAY) {
				tooth.setFilling(area, FillingType.INLAY, spot);
			}
			if (action == ActionType.FILLING_ONLAY) {
				tooth.setFilling(area, FillingType.ONLAY, spot);
			}
			if (action == ActionType.FILLING_RESIN_COMPOSITE_INLAY) {
				tooth.setFilling(area, FillingType.RESIN_COMPOSITE_INLAY, spot);
			}
			if (action == ActionType.FILLING_RESIN_COMPOSITE_ONLAY) {
				tooth.setFilling(area, FillingType.RESIN_COMPOSITE_ONLAY, spot);
			}
			if (action == ActionType.FILLING_CERAMIC_INLAY) {
				tooth.setFilling(area, FillingType.CERAMIC_INLAY, spot);
			}
			if (action == ActionType.FILLING_CERAMIC_ONLAY) {
				tooth.setFilling(area, FillingType.CERAMIC_ONLAY, spot);
			}
			if (action == ActionType.CROWN_METAL_CERAMIC) {
				tooth.setCrown(CrownKindType.METAL_CERAMIC);
			}
			if (action == ActionType.CROWN_RESIN_BONDED) {
				tooth.setCrown(CrownKindType.RESIN_BONDED);
			}
			if (action == ActionType.CROWN_FULL_CAST) {
				tooth.setCrown(CrownKindType.FULL_CAST);
			}
			if (action == ActionType.CROWN_CERAMIC) {
				tooth.setCrown(CrownKindType.CERAMIC);
			}
			if (action == ActionType.CROWN_TELESCOPIC) {
				tooth.setCrown(CrownKindType.TELESCOPIC);
			}
			if (action == ActionType.CROWN_QUARTER) {
				tooth.setCrown(CrownKindType.QUARTER);
			}
			if (action == ActionType.CROWN_VENEER) {
				tooth.setCrown(CrownKindType.VENEER);
			}
			if (action == ActionType.CROWN_RESIN_COMPOSITE) {
				tooth.setCrown(CrownKindType.RESIN_COMPOSITE);
			}
			if (action == ActionType.CROWN_RESIN_VENEER) {
				tooth.setCrown(CrownKindType.RESIN_VENEER);
			}
			if (action == ActionType.CROWN_TEMPORARY) {
				tooth.setCrown(CrownKindType.TEMPORARY);
			}
			if (action == ActionType.CROWN_PREFABRICATED_METAL) {
				tooth.setCrown(CrownKindType.PREFABRICATED_METAL);
			}

			if (action == ActionType.DENTURE_PARTIAL) {
				tooth.beDenture();
			}
			if (action == ActionType.DENTURE_OVERDENTURE) {
				tooth.beDenture();
			}
			if (action == ActionType.DENTURE_OVERDENTURE_ABUTMENT_AMALGAM) {
				tooth.beDenture(OverdentureAbutmentType.AMALGAM);
			}
			if (action == ActionType.DENTURE_OVERDENTURE_ABUTMENT_RESIN_COMPOSITE) {
				tooth.beDenture(OverdentureAbutmentType.RESIN_COMPOSITE);
			}
			if (action == ActionType.DENTURE_OVERDENTURE_ABUTMENT_TELESCOPIC) {
				tooth.beDenture(OverdentureAbutmentType.TELESCOPIC);
			}
			if (action == ActionType.DENTURE_OVERDENTURE) {
				tooth.beDenture();
			}
			if (action == ActionType.DENTURE_FULL) {
				// A full denture works on a whole jaw, picked from the tooth or from a jaw area,
				// not on the tooth alone.
				setFullDenture(tooth, area);
			}
			if (action == ActionType.FISSURE_SEALING) {
				tooth.haveFissureSealing();
			}
			if (action == ActionType.IMPLANT) {
				tooth.beImplant();
			}
			if (action == ActionType.DEFECT) {
				tooth.haveDefect(area, DefectType.NONSPECIFIC);
			}
			if (action == ActionType.DEFECT_MARGINAL) {
				tooth.haveDefect(area, DefectType.MARGINAL);
			}
			if (action == ActionType.DEFECT_PROFYCLACTIC) {
				tooth.haveDefect(area, DefectType.PROFYLACTIC);
			}
			if (action == ActionType.DEFECT_RESTORABLE) {
				tooth.haveDefect(area, DefectType.NONSPECIFIC);
			}
			if (action == ActionType.OVERHANG) {
				tooth.haveOverhang(area, OverhangType.RESTORABLE);
			}
			if (action == ActionType.OVERHANG_MARGINAL) {
				tooth.haveOverhang(area, OverhangType.MARGINAL);
			}
			if (action == ActionType.OVERHANG_RESTORABLE) {
				tooth.haveOverhang(area, OverhangType.RESTORABLE);
			}
			if (action == ActionType.REMOVE_OVERHANG) {
				tooth.haveOverhang(area, OverhangType.NONE);
			}
			if (action == ActionType.REMOVE_RESTORATION) {
				// On the CROWN area the crown is removed; on any other area, that area's filling
				// is cleared.
				if (area == AreaType.CROWN)
					tooth.removeCrown();
				else
					tooth.setFilling(area, FillingType.NONE, spot);
			}
			if (action == ActionType.SENSITIVITY_PLUS) {
				// Sensitivity and pulp flags are written straight to the fields, so a later note
				// with another sensitivity overwrites the earlier one.
				tooth.m_Sensitivity = SensitivityType.PLUS;
			}
			if (action == ActionType.SENSITIVITY_MINUS) {
				tooth.m_Sensitivity = SensitivityType.MINUS;
			}
			if (action == ActionType.SENSITIVITY_HYPER) {
				tooth.m_Sensitivity = SensitivityType.HYPER;
			}
			if (action == ActionType.PULPITIS) {
				tooth.m_Root.m_Pulpitis = true;
			}
			if (action == ActionType.PULP_NECROSIS) {
				tooth.m_Root.m_PulpNecrosis = true;
			}
			if (action == ActionType.APIC_ACUTE) {
				tooth.setAcuteApic(area, true);
			}
			if (action == ActionType.APIC_CHRONIC) {
				tooth.setChronicApic(area, true);
			}
			if (action == ActionType.APIC_CHRONIC_REMOVE) {
				tooth.setChronicApic(area, false);
			}
			if (action == ActionType.POST_AND_CORE) {
				tooth.setPostAndCore(true);
			}
			if (action == ActionType.ROOT_FILLING_TEMPORARY) {
				tooth.setRootFilling(area, RootFillingType.TEMPORARY);
			}
			if (action == ActionType.ROOT_FILLING_FULL) {
				tooth.setRootFilling(area, RootFillingType.FULL_ROOT_CANAL);
			}
			if (action == ActionType.ROOT_FILLING_HALF) {
				tooth.setRootFilling(area, RootFillingType.HALF_ROOT_CANAL);
			}
			if (action == ActionType.ROOT_FILLING_OVER_APEX) {
				tooth.setRootFilling(area, RootFillingType.OVER_APEX_ROOT_CANAL);
			}
			if (action == ActionType.ROOT_FILLING_REMOVE) {
				tooth.setRootFilling(area, RootFillingType.NONE);
			}
			if (action == ActionType.RETENTION_PINS) {
				// The pin count is the note's integer value.
				tooth.m_RetentionPins = note.getValueAsInt();
			}
			if (action == ActionType.ABUTMENT_METAL_CERAMIC_CONVENTIONAL) {
				tooth.beConventionalAbutment(CrownKindType.METAL_CERAMIC);
			}
			if (action == ActionType.ABUTMENT_CERAMIC_CONVENTIONAL) {
				tooth.beConventionalAbutment(CrownKindType.CERAMIC);
			}
			if (action == ActionType.ABUTMENT_FULL_CAST_CONVENTIONAL) {
				tooth.beConventionalAbutment(CrownKindType.FULL_CAST);
			}
			if (action == ActionType.ABUTMENT_RESIN_BONDED_CONVENTIONAL) {
				tooth.beConventionalAbutment(CrownKindType.RESIN_BONDED);
			}
			if (action == ActionType.ABUTMENT_TELESCOPIC_CONVENTIONAL) {
				tooth.beConventionalAbutment(CrownKindType.TELESCOPIC);
			}
			if (action == ActionType.PONTIC_METAL_CERAMIC) {
				tooth.beConventionalPontic(CrownKindType.METAL_CERAMIC);
			}
			if (action == ActionType.PONTIC_FULL_CAST) {
				tooth.beConventionalPontic(CrownKindType.FULL_CAST);
			}
			if (action == ActionType.PONTIC_CERAMIC) {
				tooth.beConventionalPontic(CrownKindType.CERAMIC);
			}
			if (action == ActionType.PONTIC_RESIN_BONDED) {
				tooth.beConventionalPontic(CrownKindType.RESIN_BONDED);
			}
			if (action == ActionType.PONTIC_PROVISIONAL) {
				tooth.beConventionalPontic(CrownKindType.TEMPORARY);
			}
			if (action == ActionType.TEMPORARY_BRIDGE) {
				tooth.beInBridge(CrownKindType.TEMPORARY);
			}
			if (action == ActionType.ABUTMENT_METAL_CERAMIC_ADHESIVE) {
				tooth.beInBridge(CrownKindType.METAL_CERAMIC);
			}
			if (action == ActionType.ABUTMENT_FULL_CAST_ADHESIVE) {
				tooth.beInBridge(CrownKindType.FULL_CAST);
			}
			if (action == ActionType.ABUTMENT_RESIN_BONDED_ADHESIVE) {
				tooth.beInBridge(CrownKindType.RESIN_BONDED);
			}
			if (action == ActionType.ABUTMENT_PROVISIONAL) {
				// Provisional and partial veneer abutments take the conventional abutment path,
				// while the adhesive ones above go through beInBridge.
				tooth.beConventionalAbutment(CrownKindType.TEMPORARY);
			}
			if (action == ActionType.ABUTMENT_PARTIAL_VENEER) {
				tooth.beConventionalAbutment(CrownKindType.RESIN_VENEER);
			}
			if (action == ActionType.ABUTMENT_INLAY_METAL) {
				// Inlay and onlay abutments join a bridge with a NORMAL crown kind and then put
				// the inlay or onlay filling on the selected area.
				tooth.beInBridge(CrownKindType.NORMAL);
				tooth.setFilling(area, FillingType.INLAY, spot);
			}
			if (action == ActionType.ABUTMENT_INLAY_CERAMIC) {
				tooth.beInBridge(CrownKindType.NORMAL);
				tooth.setFilling(area, FillingType.CERAMIC_INLAY, spot);
			}
			if (action == ActionType.ABUTMENT_ONLAY_METAL) {
				tooth.beInBridge(CrownKindType.NORMAL);
				tooth.setFilling(area, FillingType.ONLAY, spot);
			}
			if (action == ActionType.ABUTMENT_ONLAY_CERAMIC) {
				tooth.beInBridge(CrownKindType.NORMAL);
				tooth.setFilling(area, FillingType.CERAMIC_ONLAY, spot);
			}
			if (action == ActionType.CARIES_EXCAVATION) {
				tooth.excavateCaries(area);
			}
			if (action == ActionType.ALL_CARIES_EXCAVATION) {
				tooth.excavateAllCaries();
			}
			if (action == ActionType.REMOVE_SUB_GINGEVAL) {
				tooth.getPerio().setSubGingeval(false);
			}
			if (action == ActionType.REMOVE_SUPRA_GINGEVAL) {
				tooth.getPerio().setSupraGingeval(false);
			}
			if (action == ActionType.REMOVE_POST_AND_CORE) {
				tooth.setPostAndCore(false);
			}
			if (action == ActionType.REMOVE_INLAY) {
				tooth.removeInlay();
			}
			if (action == ActionType.REMOVE_CROWN) {
				tooth.removeCrown();
			}
			if (action == ActionType.REMOVE_BRIDGE) {
				tooth.removeBridge();
			}
			if (action == ActionType.ROOT_FRACTURE) {
				tooth.haveRootFracture(true);
			}
			if (action == ActionType.CROWN_FRACTURE) {
				tooth.haveCrownFracture(true);
			}
			if (action == ActionType.CROWN_ROOT_FRACTURE) {
				// A crown-root fracture sets both fracture flags.
				tooth.haveCrownFracture(true);
				tooth.haveRootFracture(true);
			}
			if (action == ActionType.MENU_NOTE) {
				// The note's free text becomes the tooth comment.
				tooth.setComment(note.getInputText());
			}
			if (action == ActionType.PERIO_SUBGINGEVAL) {
				tooth.getPerio().setSubGingeval(true);
			}
			if (action == ActionType.PERIO_SUPRAGINGEVAL) {
				tooth.getPerio().setSupraGingeval(true);
			}
			if (action == ActionType.CROWN_MISSING) {
				tooth.setCrownMissing();
			}

		} catch (Exception e) {
			// Diagnostics for the note that caused the failure
			System.out.println("Exception in Mouth.applyAction(): " + e);

			// Catches any failure of the steps above and prints the note, action, site, area and
			// spot for diagnosis. It records the note text in m_NoteError with m_NotesOk false,
			// and addNote goes on with the remaining areas.
			if (note != null) {
				System.out.println("   NoteID      " + note.getNoteID());
			} else {
				System.out.println("   NoteID      null");
			}

			if (action != null) {
				System.out.println("   ModelAction " + action.asString());
			} else {
				System.out.println("   ModelAction null");
			}

			if (tht != null) {
				System.out.println("   ToothSite   " + tht.asString());
			} else {
				System.out.println("   ToothSite   null");
			}

			if (area != null) {
				System.out.println("   Area        " + area.asString());
			} else {
				System.out.println("   Area        null");
			}

			System.out.println("   Spot        " + spot);

			m_NoteError = note.generateText(-1);
			m_NotesOk = false;
		}

		// Custom conditions of a found tooth are handled after its action and outside the try, so
		// a failure here is not caught above. This runs once per applyAction call, so a note
		// covering several areas of one tooth repeats it for each area.
		if (tooth != null) {
			handleCCs(note, tht, area, tooth);
		}

	}

	@SuppressWarnings("unchecked")
	private void handleCCs(ADentalNote note, ToothSiteType tht, AreaType area, Tooth tooth) {
		// Process custom conditions (ccs)
		boolean first = true;
		// Walks every attribute value of the note; a value whose condition is not in the clinical
		// content is only logged.
		for (AttributeValue av : note.getAttributeValues()) {
			ClinicalConditionDesc description = m_DR.getClinicalContent().getClinicalConditionRoot()
					.getClinicalCondition(av.m_CustomCondition);

			if (description != null) {

				// A custom condition has been found in the described structures
				// Perform the standard or desc specific cc handling

				// Compute if this cc contains only HAS_CONDITION attribute in
				// its state
				boolean onlyhascond = false;
				for (AttributeType ca : description.getAttributes()) {

					if (ca == AttributeType.HAS_CONDITION)
						onlyhascond = true;
					else {
						onlyhascond = false;
						break;
					}
				}
				// Apply mutually exclusive scheme for all attributes that act
				// as descriptors of a single condition
				if (description.getCategory().isMutuallyExclusive() && av.m_AttributeType == AttributeType.HAS_CONDITION
						&& av.m_AttributeValue instanceof Boolean) {
					// In mutually exclusive categories only a true HAS_CONDITION is passed on. A
					// false one is dropped, because switching another member on already switches
					// this one off.
					Boolean value = (Boolean) av.m_AttributeValue;
					// only a set condition is applied
					if (value) {
						handleCustomCondition(note, av.m_CustomCondition, tooth, area, av.m_AttributeType,
								av.m_AttributeValue);
					}
				} else if (av.m_AttributeValue != null) {
					// Value attributes replace the stored value instead of adding to it. For the
					// first such attribute of the whole note, the existing condition's attribute
					// of that type is cleared before being set again; later value attributes of
					// the note skip this step.
					if (av.m_AttributeType == AttributeType.CUSTOM || av.m_AttributeType == AttributeType.WIDTH
							|| av.m_AttributeType == AttributeType.LENGTH || av.m_AttributeType == AttributeType.DECIMAL
							|| av.m_AttributeType == AttributeType.HEIGHT) {
						if (first) {
							first = false;
							CustomCondition cc = null;
							// The condition is looked up in the table that matches its location
							// (mouth, tooth or tooth area); if none exists yet, nothing is
							// cleared.
							if (description.getLocation() == ConditionLocationType.MOUTH) {
								cc = getCustomConditions().get(av.m_CustomCondition);
							}
							if (tooth != null) {
								if (description.getLocation() == ConditionLocationType.TOOTH
										|| description.getLocation() == ConditionLocationType.TOOTH_IR) {
									cc = tooth.getCustomConditions().get(av.m_CustomCondition);
								}
							}
							if (tooth != null && area != null) {
								if (description.getLocation() == ConditionLocationType.SURFACE) {
									cc = tooth.getCustomConditions(area).get(av.m_CustomCondition);
								}
							}
							if (cc != null) {
								cc.clearAttribute(av.m_AttributeType);
							}
						}
					}
					// Every other non-null value, of any attribute type, is stored; null values
					// never reach this call.
					handleCustomCondition(note, av.m_CustomCondition, tooth, area, av.m_AttributeType,
							av.m_AttributeValue);
				}
			}

			else
			// A custom condition has not been found in the described
			// structures.
			{

				System.out.println(
						"Mouth:" + "handleCCs" + ":custom condition not found in Clinical Content:" + av.m_CustomCondition);

			}
		}
	}

	/**** DentalNoteListener implementation *******************************************/

	public void addNote(ADentalNote note) {
		// The note's numeric action id selects one ActionType for all of its entries. An empty
		// selection still gives one call with no site and no area, so conditions that need no
		// tooth are applied.
		ActionType action = ActionType.fromInt(note.getActionID());

		for (@SuppressWarnings("unchecked")
		Iterator i = note.getSelection().iterator(); i.hasNext();) {
			SelectionEntry e = (SelectionEntry) i.next();
			// spot is computed once per entry and passed with each of its areas.
			boolean spot = note.getSelection().hasManySurfacesOnCrown(e.getToothSite());

			for (@SuppressWarnings("unchecked")
			Iterator j = e.getAreas().iterator(); j.hasNext();) {
				AreaType area = (AreaType) j.next();
				// applyAction runs once per area, so a note on three surfaces of one tooth applies
				// the action to that tooth three times.
				applyAction(note, e.getToothSite(), area, spot, action);
			}

			for (@SuppressWarnings("unchecked")
			Iterator j = e.getMucosalAreas().iterator(); j.hasNext();) {
				MucosalAreaType area = (MucosalAreaType) j.next();
				// Mucosal and extraoral areas have no AreaType, so each one gives a call with a
				// null area on the entry's site.
				applyAction(note, e.getToothSite(), null, spot, action);
			}

			for (@SuppressWarnings("unchecked")
			Iterator j = e.getExtraoralAreas().iterator(); j.hasNext();) {
				ExtraoralAreaType area = (ExtraoralAreaType) j.next();
				applyAction(note, e.getToothSite(), null, spot, action);
			}
		}

		// Handle empty selection (usually tooth general CC, or custom structures)
		if (note.getSelection().isEmpty())
			applyAction(note, null, null, false, action);
	}

	/**
	 * Reset to true by clearNotes and set false by applyAction's failure path or by a custom
	 * condition that needs a tooth and gets none. m_NoteError keeps the text of the latest such
	 * note and clearNotes does not reset it.
	 */
	public boolean m_NotesOk = true;
	public String m_NoteError = "";

	public void clearNotes() {
		// Resets the failure flag and then clears every tooth and the mouth-level conditions, so a
		// full replay of notes starts from an empty chart.
		m_NotesOk = true;
		clear();
	}

	public void addedLastNote() {
		// Runs after the last note, so the type is chosen from every PERIO_MEASUREMENT note
		// collected.
		setPerioMeasurementsType();
	}

	public boolean receivesNoLongerAppliesNotes() {
		return false;
	}

	public void clearPerioMeasurements(MeasurementType type) {
		// Clears the measurements of the given type on every tooth's Perio.
		for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
			Perio perio = getTooth(i).getPerio();
			perio.clear(type);
		}
	}

	public void setPerioMeasurementsType() {
		MeasurementType defperio = null;
		// If exactly one of the 2, 4 and 6 point options is enabled, that type is forced on every
		// tooth and the collected sites are discarded.
		if (DentalRecord.m_2PointEnabled && !DentalRecord.m_4PointEnabled && !DentalRecord.m_6PointEnabled) {
			defperio = MeasurementType.TWO_POINT;
		}
		if (!DentalRecord.m_2PointEnabled && DentalRecord.m_4PointEnabled && !DentalRecord.m_6PointEnabled) {
			defperio = MeasurementType.FOUR_POINT;
		}
		if (!DentalRecord.m_2PointEnabled && !DentalRecord.m_4PointEnabled && DentalRecord.m_6PointEnabled) {
			defperio = MeasurementType.SIX_POINT;
		}
		if (defperio != null) {
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
				Perio perio = getTooth(i).getPerio();
				perio.MeasurementType(defperio);
			}
			m_ActivePerioSites = new LinkedList<boolean[]>();
		} else {
			// With no collected arrays, or only arrays with no site set, the method returns, every
			// tooth keeps its type and the list is left as it is.
			if (m_ActivePerioSites.size() < 1)
				return;
			boolean[] m = new boolean[PerioLocType.size];
			// m becomes the union of all collected flags, and c counts the distinct sites
			// measured.
			for (boolean[] s : m_ActivePerioSites) {
				for (int i = 0; i < PerioLocType.size; i++) {
					if (s[i])
						m[i] = true;
				}
			}
			int c = 0;
			for (int i = 0; i < PerioLocType.size; i++)
				if (m[i])
					c++;

			if (c == 0)
				return;

			// FOUR_POINT is the default. TWO_POINT needs one or two sites, none of them B, DB, DL,
			// L, MB or ML. SIX_POINT wins with more than four sites or with any of DB, DL, MB and
			// ML. For example, B and L give c = 2 but include B, so FOUR_POINT; B with MB gives
			// SIX_POINT.
			MeasurementType p = MeasurementType.FOUR_POINT;
			if (c <= 2 && c > 0 && (!m[PerioLocType.PERIO_B.intValue()] && !m[PerioLocType.PERIO_DB.intValue()]
					&& !m[PerioLocType.PERIO_DL.intValue()] && !m[PerioLocType.PERIO_L.intValue()]
					&& !m[PerioLocType.PERIO_MB.intValue()] && !m[PerioLocType.PERIO_ML.intValue()]))
				p = MeasurementType.TWO_POINT;
			if (c > 4 || m[PerioLocType.PERIO_DB.intValue()] || m[PerioLocType.PERIO_DL.intValue()]
					|| m[PerioLocType.PERIO_MB.intValue()] || m[PerioLocType.PERIO_ML.intValue()])
				p = MeasurementType.SIX_POINT;

			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
				Perio perio = getTooth(i).getPerio();
				perio.MeasurementType(p);
			}
			// The list is reset only after a type has been applied to every tooth.
			m_ActivePerioSites = new LinkedList<boolean[]>();
		}
	}

	public Hashtable<String, CustomCondition> getCustomConditions() {
		// Returns the mouth-level table that handleCustomCondition writes into, not a copy.
		return m_CustomConditions;
	}

	// Custom conditions of each tooth and of each tooth area

	public Hashtable<SelectionEntry, Hashtable<String, CustomCondition>> getSiteCustomConditions() {
		// Keys are new SelectionEntry objects: one for the whole tooth with AreaType.TOOTH, and
		// one for each area from FIRST to END. Only non-empty tables are added, so a mouth with no
		// custom conditions gives an empty map.
		Hashtable<SelectionEntry, Hashtable<String, CustomCondition>> hashes = new Hashtable<SelectionEntry, Hashtable<String, CustomCondition>>();
		for (ToothSiteType site = ToothSiteType.FIRST; site != ToothSiteType.END; site = (ToothSiteType) site.next()) {
			AreaSet areaset = new AreaSet(AreaType.TOOTH);
			SelectionEntry se = new SelectionEntry(false, site, areaset);
			@SuppressWarnings("unchecked")
			Hashtable<String, CustomCondition> ccs = getTooth(site).getCustomConditions();
			if (!ccs.isEmpty())
				hashes.put(se, ccs);
			for (AreaType area = AreaType.FIRST; area != AreaType.END; area = (AreaType) area.next()) {
				areaset = new AreaSet(area);
				se = new SelectionEntry(false, site, areaset);
				ccs = getTooth(site).getCustomConditions(area);
				if (!ccs.isEmpty())
					hashes.put(se, ccs);
			}
		}
		return hashes;
	}
}
