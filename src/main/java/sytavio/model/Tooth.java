package sytavio.model;

import java.util.HashMap;
import java.util.Hashtable;

import sytavio.auxs.Debug;
import sytavio.auxs.Funcs;
import sytavio.auxs.ToothConstArray;
import sytavio.enums.AbutmentType;
import sytavio.enums.ApexStateType;
import sytavio.enums.AreaType;
import sytavio.enums.ArtificialCrownStateType;
import sytavio.enums.CanalType;
import sytavio.enums.CariesType;
import sytavio.enums.ConditionLocationType;
import sytavio.enums.CrownKindType;
import sytavio.enums.CrownPartState;
import sytavio.enums.CrownStateType;
import sytavio.enums.CrownType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.MaskType;
import sytavio.enums.MeasurementType;
import sytavio.enums.OverdentureAbutmentType;
import sytavio.enums.OverhangType;
import sytavio.enums.PonticType;
import sytavio.enums.RootFillingType;
import sytavio.enums.RootPartState;
import sytavio.enums.SensitivityType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.ui.DentalRecord;

/**
 * The class <code>Tooth</code> contains information concerning the state of a
 * tooth.
 * 
 * References to neighbours are provided through static maps, since the
 * neighbourhood is static and does not change.
 */
public class Tooth {

	private Perio m_Perio;
	private Hashtable<String, CustomCondition> m_CustomConditions = new Hashtable<String, CustomCondition>();

	/** Tooth number */
	private ToothSiteType m_ToothSlot;

	/** Mouth this tooth is owned by */
	private Mouth m_Parent;

	private DentalRecord m_DR;

	/** Actual appearance */
	private int m_Mode;

	/** Is selected */
	private boolean m_Illuminated;
	private boolean m_RootIlluminated;
	private boolean m_RootSurfaceIlluminated;
	private boolean m_CrownIlluminated;
	private boolean m_SoftTissueIlluminated;

	/** Marked for removal */
	private boolean m_Marked;

	/** Suspended */
	private boolean m_Suspended;

	/** Needs repaint */
	private boolean m_Invalidated = true;

	// Comment text
	private String m_CommentText = "";

	/** Configuration */
	Root m_Root;

	/** Configuration */
	Crown m_Crown;

	/** Fissure Sealing */
	boolean m_FissureSealing;

	/** Is erupting */
	boolean m_Erupting;

	/** Is impacted */
	boolean m_Impacted;

	/** Is in the primary set */
	boolean m_Primary;

	/** Is only a root tip */
	boolean m_RootTip;

	/** Has mesial drift */
	boolean m_MesialDrift;

	int m_RetentionPins;
	SensitivityType m_Sensitivity;
	boolean m_RootFracture;
	boolean m_CrownFracture;

	// Be connected to crown of neighbour

	boolean m_ConnectDistal;
	boolean m_ConnectMesial;

	private boolean m_CrownAndRootFracture;

	// Hide perio data in this tooth (implant etc)
	public boolean m_HidePerio;

	int m_Group;

	private static HashMap m_NextMesial = new HashMap();
	private static HashMap m_NextDistal = new HashMap();

	private static HashMap m_Position = new HashMap();

	/**
	 * The number of root canals in permanent teeth
	 */
	private final static ToothConstArray m_PermRootCanals;
	/**
	 * The number of root canals in primary teeth
	 */
	private final static ToothConstArray m_PrimRootCanals;

	private static HashMap mQuadrant;

	// Build neighbour and position maps
	static {

		// Each row lists one quadrant from the midline outward. Index 0 holds the tooth across the
		// midline, so the central incisor's mesial neighbour is the opposite central incisor, and
		// index 9 is null so the third molar has no distal neighbour.
		ToothSiteType[][] order = {
				{ ToothSiteType.TOOTH_21, ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_12, ToothSiteType.TOOTH_13,
						ToothSiteType.TOOTH_14, ToothSiteType.TOOTH_15, ToothSiteType.TOOTH_16, ToothSiteType.TOOTH_17,
						ToothSiteType.TOOTH_18, null },
				{ ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_21, ToothSiteType.TOOTH_22, ToothSiteType.TOOTH_23,
						ToothSiteType.TOOTH_24, ToothSiteType.TOOTH_25, ToothSiteType.TOOTH_26, ToothSiteType.TOOTH_27,
						ToothSiteType.TOOTH_28, null },
				{ ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_31, ToothSiteType.TOOTH_32, ToothSiteType.TOOTH_33,
						ToothSiteType.TOOTH_34, ToothSiteType.TOOTH_35, ToothSiteType.TOOTH_36, ToothSiteType.TOOTH_37,
						ToothSiteType.TOOTH_38, null },
				{ ToothSiteType.TOOTH_31, ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_42, ToothSiteType.TOOTH_43,
						ToothSiteType.TOOTH_44, ToothSiteType.TOOTH_45, ToothSiteType.TOOTH_46, ToothSiteType.TOOTH_47,
						ToothSiteType.TOOTH_48, null }

		};

		// Only indices 1 to 8 are real slots of the quadrant. The i - 1 and i + 1 lookups stay
		// inside the ten-entry rows, and the stored position runs from 1 (central incisor) to 8
		// (third molar).
		for (int q = 0; q < 4; q++)
			for (int i = 1; i <= 8; i++) {
				ToothSiteType t = order[q][i];
				if (t != null) {
					m_NextMesial.put(t, order[q][i - 1]);
					m_NextDistal.put(t, order[q][i + 1]);
					m_Position.put(t, new Integer(i));
				}
			}

		// Canal counts per quadrant row and position 1 to 8 for permanent teeth. For example, the
		// first upper molar, position 6 in quadrant 1, gets 3 canals.
		int[][] perm = { { 1, 1, 1, 2, 1, 3, 3, 3 }, { 1, 1, 1, 2, 1, 3, 3, 3 }, { 1, 1, 1, 1, 1, 2, 2, 2 },
				{ 1, 1, 1, 1, 1, 2, 2, 2 }, };
		m_PermRootCanals = new ToothConstArray(perm);

		// In the primary table only positions 1 to 5 exist. A 0 marks a slot with no primary
		// tooth, which canBePrim relies on.
		int[][] prim = { { 1, 1, 1, 3, 3, 0, 0, 0 }, { 1, 1, 1, 3, 3, 0, 0, 0 }, { 1, 1, 1, 2, 2, 0, 0, 0 },
				{ 1, 1, 1, 2, 2, 0, 0, 0 }, };
		m_PrimRootCanals = new ToothConstArray(prim);

		// Build quadrant map
		mQuadrant = new HashMap();
		// Each loop walks the enum from FIRST_Qn up to, but not including, END_Qn. The enum order
		// must keep each quadrant's teeth contiguous between those markers.
		for (ToothSiteType i = ToothSiteType.FIRST_Q1; i != ToothSiteType.END_Q1; i = (ToothSiteType) i.next())
			mQuadrant.put(i, new Integer(1));

		for (ToothSiteType i = ToothSiteType.FIRST_Q2; i != ToothSiteType.END_Q2; i = (ToothSiteType) i.next())
			mQuadrant.put(i, new Integer(2));

		for (ToothSiteType i = ToothSiteType.FIRST_Q3; i != ToothSiteType.END_Q3; i = (ToothSiteType) i.next())
			mQuadrant.put(i, new Integer(3));

		for (ToothSiteType i = ToothSiteType.FIRST_Q4; i != ToothSiteType.END_Q4; i = (ToothSiteType) i.next())
			mQuadrant.put(i, new Integer(4));
	}

	/**
	 * A non-zero group links this tooth into a bridge-like chain and repaints the neighbours that
	 * share the group. Group 0 means not grouped, and then no neighbour is touched.
	 */
	public void setGroup(int group) {
		m_Group = group;
		if (m_Group != 0) {
			connectDistal(true);
			connectMesial(true);
		}
	}

	/**
	 * Clears the tooth state.
	 */
	void clear(boolean force) {
		// This resets the tooth to an existing, non-primary, healthy state. The comment text, the
		// suspended and marked flags, and the illumination are not touched here.
		m_Crown.m_Missing = false;
		m_Root.m_Missing = false;
		m_MesialDrift = false;
		m_Primary = false;
		m_Impacted = false;
		m_RootTip = false;
		m_Sensitivity = SensitivityType.NONE;
		m_Erupting = false;
		m_Root.m_Implant = false;
		m_Group = 0;
		m_FissureSealing = false;

		clearCrownElements();
		clearRootElements();
		// Perio data is cleared but keeps its current measurement type, so the 2, 4 or 6 point
		// layout survives a reset.
		m_Perio.clear(m_Perio.getMeasurementType());

		// Unless forced, keep the custom conditions located TOOTH_IR
		if (!force) {
			if (!m_CustomConditions.isEmpty()) {
				Hashtable<String, CustomCondition> ccs = new Hashtable<String, CustomCondition>();
				for (String name : m_CustomConditions.keySet()) {
					ClinicalConditionDesc description = m_DR.getClinicalContent().getClinicalConditionRoot().getClinicalCondition(name);
					ConditionLocationType location = description.getLocation();
					if (location == ConditionLocationType.TOOTH_IR) {
						ccs.put(name, m_CustomConditions.get(name));
					}
				}
				// The map is replaced rather than pruned in place, so callers holding the map from
				// getCustomConditions() keep the old contents.
				m_CustomConditions = ccs;
			}
		} else {
			m_CustomConditions.clear();
		}

		// Remove everything that is surface bound
		for (Surface s : m_Crown.m_Surfaces) {
			s.m_CustomConditions.clear();
		}

		for (Surface s : m_Root.m_Surfaces) {
			s.m_CustomConditions.clear();
		}

		for (Canal c : m_Root.m_Canals) {
			c.m_CustomConditions.clear();
		}
	}

	/**
	 * Marks where the jalla is
	 * 
	 */
	public void jallaCrown(AreaType area) {
		m_Crown.m_Jalla = area;
	}

	public void jallaRoot(AreaType area) {
		m_Root.m_JallaRoot = area;
	}

	public void jallaApex(AreaType area) {
		m_Root.m_JallaApex = area;
	}

	/**
	 * Return crown object
	 * 
	 * @return Crown object contained
	 */
	public Crown getCrown() {
		return m_Crown;
	}

	/**
	 * Return root object
	 * 
	 * @return Root object contained
	 */
	public Root getRoot() {
		return m_Root;
	}

	/**
	 * Return mouth this tooth is owned by
	 * 
	 * @return owning mouth
	 */
	public Mouth getMouth() {
		return m_Parent;
	}

	/**
	 * Return if selected
	 * 
	 * @return if selected
	 */
	public boolean isIlluminated(AreaType area) {
		// Crown and soft tissue share one highlight: asking for either returns true if either part
		// is selected. Any other area, including null, means the whole tooth.
		if ((area == AreaType.CROWN) || (area == AreaType.SOFT_TISSUE))
			return m_CrownIlluminated || m_SoftTissueIlluminated;

		if (area == AreaType.ROOT)
			return m_RootIlluminated;

		if (area == AreaType.ROOT_SURFACE)
			return m_RootSurfaceIlluminated;

		return m_CrownIlluminated || m_RootIlluminated || m_RootSurfaceIlluminated || m_SoftTissueIlluminated;
	}

	/**
	 * Is tooth marked for removing
	 * 
	 * @return if tooth marked for removing
	 */
	public boolean isMarked() {
		return m_Marked;
	}

	/**
	 * Mark tooth for removing
	 * 
	 * @param b
	 *            marking or not
	 */
	public void setMarked(boolean b) {
		// Repaint is requested only on a real change, before the field is stored.
		if (m_Marked != b)
			invalidateTooth();
		m_Marked = b;
	}

	/**
	 * Set tooth selected
	 * 
	 * @param b
	 */
	public void setIlluminated(boolean b) {
		if (m_Illuminated != b)
			invalidateTooth();
		m_Illuminated = b;
	}

	/**
	 * Set a part of the tooth selected
	 * 
	 * @param b
	 *            if part is selected
	 * @param area
	 *            the area, crown, root, root surface or soft tissue
	 */
	public void setIlluminated(boolean b, AreaType area) {
		if (area == AreaType.CROWN) {
			if (m_CrownIlluminated != b)
				invalidateTooth();
			m_CrownIlluminated = b;
		}
		if (area == AreaType.ROOT) {
			if (m_RootIlluminated != b)
				invalidateTooth();
			m_RootIlluminated = b;
		}
		if (area == AreaType.ROOT_SURFACE) {
			if (m_RootSurfaceIlluminated != b)
				invalidateTooth();
			m_RootSurfaceIlluminated = b;
		}
		if (area == AreaType.SOFT_TISSUE) {
			if (m_SoftTissueIlluminated != b)
				invalidateTooth();
			m_SoftTissueIlluminated = b;
		}
	}

	// Number of root canals from the primary or permanent table
	public int rootCanals() {
		// A tooth slot missing from the table's range is not guarded here. Primary teeth in molar
		// positions 6 to 8 yield 0.
		int i;
		if (isPrimary())
			i = m_PrimRootCanals.get(m_ToothSlot);
		else
			i = m_PermRootCanals.get(m_ToothSlot);

		return i;
	}

	/**
	 * Asks the tooth if it is a has normally primary root canals development
	 * 
	 * @return true if it has primary root canals
	 */
	public static boolean canBePrim(ToothSiteType i) {
		return m_PrimRootCanals.get(i) > 0;
	}

	public int rootCanalsLeft() {

		// Root tips, erupting and impacted teeth count as having no usable canals.
		if (isRootTip() || isErupting() || isImpacted())
			return 0;

		int i = rootCanals();

		// A single-canal tooth is never reduced. For a 3-canal molar with the buccal and mesial
		// roots resected, the result is 3 - 1 - 1 = 1.
		if (i > 1) {
			i -= Funcs.IIf(isRootResected(AreaType.ROOT_BUCCAL), 1, 0);
			i -= Funcs.IIf(isRootResected(AreaType.ROOT_LINGUAL), 1, 0);
			i -= Funcs.IIf(isRootResected(AreaType.ROOT_MESIAL), 1, 0);
			i -= Funcs.IIf(isRootResected(AreaType.ROOT_DISTAL), 1, 0);
		}

		return i;
	}

	public void validateTooth() {
		m_Invalidated = false;
	}

	/**
	 * Only the first invalidation per paint cycle notifies the mouth, so repeated calls cost
	 * nothing until validateTooth() clears the flag.
	 */
	public void invalidateTooth() {

		if (m_Invalidated)
			return;

		m_Invalidated = true;

		if (m_Parent != null)
			m_Parent.requestRepaint();
	}

	/**
	 * Get the root part state, not taking bridges or crown into account
	 * 
	 * @return the state
	 */
	public RootPartState getRootPart_State() {

		// The order gives priority when several flags are set. For example, an impacted root tip
		// reports ROOT_TIP, and an implant wins over MISSING.
		if (isRootTip())
			return RootPartState.ROOT_TIP;
		if (isErupting())
			return RootPartState.ERUPTING;
		if (isImplant())
			return RootPartState.IMPLANT;
		if (isImpacted())
			return RootPartState.IMPACTED;
		if (m_Root.m_Missing)
			return RootPartState.MISSING;

		return RootPartState.NORMAL;
	}

	/**
	 * Return if crown is biological
	 * 
	 * @return true if the crown is biological
	 */
	private boolean isCrownPart_Biological() {
		return (m_Crown.m_CrownType == CrownType.NORMAL) && !m_Crown.m_Missing;
	}

	/**
	 * Return if the crown bridge related
	 * 
	 * @return true if it is part of a bridge
	 */
	private boolean isCrownPart_PartOfBridge() {
		return isCrownPart_Pontic() || isCrownPart_Abutment();
	}

	/**
	 * Return if the crown is a pontic
	 * 
	 * @return true if the crown is a pontic
	 */
	private boolean isCrownPart_Pontic() {

		return isPontic();
	}

	/**
	 * Return if the crown is an acid etched abutment
	 * 
	 * @return true if it is etched
	 */
	private boolean isCrownPart_Adhesive() {

		return isAbutmentAdhesive();
	}

	/**
	 * Return if the crown is an abutment
	 * 
	 * @return true if the crown is an abutment
	 */
	private boolean isCrownPart_Abutment() {

		return isAbutment();
	}

	/**
	 * Check if this tooth has an denture just hanging on it
	 * 
	 * @return true is denture
	 */
	private boolean isCrownPart_Denture() {
		return isDenture();
	}

	/**
	 * Get the crown part state, not taking root into account
	 * 
	 * @return the state
	 */
	public CrownPartState getCrownPart_State() {

		// An acid-etched abutment still shows as a natural crown. The order matters because a
		// denture or pontic with CrownType NORMAL must be caught before the later checks.
		if (isCrownPart_Biological() || isCrownPart_Adhesive())
			return CrownPartState.NORMAL;

		if (isCrownPart_Denture())
			return CrownPartState.DENTURE;

		if (isCrownPart_Pontic())
			return CrownPartState.PONTIC;

		if (isCrownPart_PartOfBridge())
			return CrownPartState.ABUTMENT;

		if (m_Crown.m_Missing)
			return CrownPartState.MISSING;

		return CrownPartState.ARTIFICIAL;
	}

	/** Return if crown can be transformed to pontic */
	public boolean canBePontic() {

		return isCrownMissing();
	}

	/** Return if crown can be transformed to abutment */
	public boolean canBeAbutment() {

		return !isCrownMissing();
	}

	/** Asks the tooth it has root caries */
	public boolean hasRootCaries2() {
		return (getRootSurface(AreaType.ROOT_SURFACE_BUCCAL).m_Caries != CariesType.NONE)
				|| (getRootSurface(AreaType.ROOT_SURFACE_LINGUAL).m_Caries != CariesType.NONE)
				|| (getRootSurface(AreaType.ROOT_SURFACE_MESIAL).m_Caries != CariesType.NONE)
				|| (getRootSurface(AreaType.ROOT_SURFACE_DISTAL).m_Caries != CariesType.NONE);
	}

	/** Asks the tooth if it has root surface fillings */
	public boolean hasRootSurfaceFilling() {
		return (getRootSurface(AreaType.ROOT_SURFACE_BUCCAL).getFilling() != FillingType.NONE)
				|| (getRootSurface(AreaType.ROOT_SURFACE_LINGUAL).getFilling() != FillingType.NONE)
				|| (getRootSurface(AreaType.ROOT_SURFACE_MESIAL).getFilling() != FillingType.NONE)
				|| (getRootSurface(AreaType.ROOT_SURFACE_DISTAL).getFilling() != FillingType.NONE);

	}

	/** Asks the tooth if it has a pulpitis */
	public boolean hasPulpitis() {

		return m_Root.m_Pulpitis;
	}

	/** Asks the tooth if it has a pulp necrosis */
	public boolean hasPulpNecrosis() {
		return m_Root.m_PulpNecrosis;
	}

	/** Asks the tooth about chronic apical changes on a canal */
	public boolean hasChronicApic(AreaType area) {

		// A resected canal hides its apical findings, so these read false even if the flags are
		// still set.
		return m_Root.m_Canals[mapArea2Canal(area)].m_ChronicApic
				&& !m_Root.m_Canals[mapArea2Canal(area)].m_Resected;
	}

	/** Asks the tooth about acute apical changes on a canal */
	public boolean hasAcuteApic(AreaType area) {

		return m_Root.m_Canals[mapArea2Canal(area)].m_AcuteApic && !m_Root.m_Canals[mapArea2Canal(area)].m_Resected;
	}

	/**
	 * Asks the tooth about root canal treatment given on the canal represented
	 * by AreaType
	 */
	public boolean hasRootCanalTreatment(RootFillingType type, AreaType area) {

		return (m_Root.m_Canals[mapArea2Canal(area)].m_FillingType == type)
				&& !m_Root.m_Canals[mapArea2Canal(area)].m_Resected;
	}

	/** Asks the tooth if it has a post and core */
	public boolean hasPostAndCore() {

		return m_Root.m_PostAndCore;
	}

	/** Asks the tooth if it has an overhang on a surface */
	public OverhangType getOverhang(AreaType area) {

		Surface surface = getCrownSurface(area);
		if (surface == null)
			return OverhangType.NONE;

		return surface.m_Overhang;
	}

	/** Asks the tooth if it has a fissure sealing */
	public boolean hasFissureSealing() {

		return m_FissureSealing;
	}

	/** Asks the tooth if it has a recurring caries on a surface */
	public CariesType getRecurring(AreaType area) {

		// Recurring and primary caries share one m_Caries field. The m_Recurring flag decides
		// which getter reports it, so exactly one of getRecurring and getCaries sees a given
		// caries.
		if (Funcs.checkMask(area, MaskType.CROWN_MASK) && getCrownSurface(area).m_Recurring)
			return getCrownSurface(area).m_Caries;

		if (Funcs.checkMask(area, MaskType.ROOT_SURFACE_MASK) && getRootSurface(area).m_Recurring)
			return getRootSurface(area).m_Caries;

		return CariesType.NONE;
	}

	/** Asks the tooth if it has a caries on a surface */
	public CariesType getCaries(AreaType area) {

		if (Funcs.checkMask(area, MaskType.CROWN_MASK) && !getCrownSurface(area).m_Recurring)
			return getCrownSurface(area).m_Caries;

		if (Funcs.checkMask(area, MaskType.ROOT_SURFACE_MASK) && !getRootSurface(area).m_Recurring)
			return getRootSurface(area).m_Caries;

		return CariesType.NONE;
	}

	/** Asks the tooth if it has a filling of a special kind on a surface */
	public boolean hasFilling(FillingType type, AreaType area, boolean spot) {
		Surface surface = null;

		if (Funcs.checkMask(area, MaskType.CROWN_MASK))
			surface = getCrownSurface(area);

		if (Funcs.checkMask(area, MaskType.ROOT_SURFACE_MASK))
			surface = getRootSurface(area);

		// For primary teeth the spot flag is ignored. Otherwise a match requires m_Spot to differ
		// from the spot argument.
		return ((surface != null) && (surface.m_FillingType == type) && ((surface.m_Spot != spot) || m_Primary));
	}

	public FillingType getFilling(AreaType area) {

		if (Funcs.checkMask(area, MaskType.CROWN_MASK))
			return getCrownSurface(area).m_FillingType;

		if (Funcs.checkMask(area, MaskType.ROOT_SURFACE_MASK))
			return getRootSurface(area).m_FillingType;

		return FillingType.NONE;
	}

	/** Asks the mouth if the tooth should be painted background marked */
	public boolean isBackgroundMarked() {
		return m_Parent.isBackgroundMarked(m_ToothSlot);
	}

	public boolean isBackgroundIlluminated(AreaType area) {
		return m_Parent.isBackgroundSelected(m_ToothSlot, area);
	}

	public boolean isBackgroundSelected(AreaType area) {
		return m_Parent.isBackgroundSelected(m_ToothSlot, area) || m_Parent.isBackgroundMarked(m_ToothSlot);
	}

	/**
	 * Constructs a functional tooth model.
	 * 
	 * @param slot
	 *            The tooth number on the tooth model
	 * @param model
	 *            The object that is the parent and owner of this object
	 */
	public Tooth(DentalRecord DR, Mouth model, ToothSiteType slot) {
		
		m_Root = new Root();
		m_Crown = new Crown();
		
		m_ToothSlot = slot;
		m_Parent = model;
		m_DR = DR;

		// A specific measurement type is chosen only when exactly one of the three modes is
		// enabled. Every other combination, including none or several enabled, falls back to six
		// point.
		MeasurementType defperio = MeasurementType.SIX_POINT;
		// The non-short-circuit & is harmless here because all operands are plain booleans.
		if (m_DR.m_2PointEnabled & !m_DR.m_4PointEnabled & !m_DR.m_6PointEnabled)
			defperio = MeasurementType.TWO_POINT;

		if (!m_DR.m_2PointEnabled & m_DR.m_4PointEnabled & !m_DR.m_6PointEnabled)
			defperio = MeasurementType.FOUR_POINT;

		if (!m_DR.m_2PointEnabled & !m_DR.m_4PointEnabled & m_DR.m_6PointEnabled)
			defperio = MeasurementType.SIX_POINT;

		m_Perio = new Perio(this, defperio);
	}

	public boolean hasPerio() {

		if (m_HidePerio)
			return false;

		// A missing root replaced by an implant still carries perio data, and m_HidePerio
		// overrides even that.
		if (m_Root.m_Missing && m_Root.m_Implant)
			return true;

		return !isRootTip() && !isImpacted() && !m_Root.m_Missing;
	}

	public AreaType jallaRoot() {
		return m_Root.m_JallaRoot;
	}

	public boolean isBiologicalCrown() {
		return m_Crown.m_CrownType == CrownType.NORMAL;
	}

	public boolean isNormalCrown() {
		// An acid-etched fitted crown counts as a normal crown. A natural crown counts only if it
		// is neither a pontic nor a conventional abutment.
		if ((m_Crown.m_CrownType == CrownType.FIT) && (m_Crown.m_AbutmentType == AbutmentType.ACID_ETCHED))
			return true;

		if ((m_Crown.m_CrownType == CrownType.NORMAL) && (m_Crown.m_PonticType == PonticType.NONE)
				&& (m_Crown.m_AbutmentType != AbutmentType.CONVENTIONAL))
			return true;

		return false;
	}

	public ApexStateType getApexState() {
		if (isRootTip()) {
			return ApexStateType.ROOT_TIP;
		}
		if (isImpacted()) {
			return ApexStateType.IMPACTED;
		}
		if (isErupting()) {
			return ApexStateType.ERUPTING;
		}
		if (isImplant()) {
			return ApexStateType.IMPLANT;
		}
		if (isRootMissing()) {
			return ApexStateType.MISSING;
		}

		// A tooth with an ordinary apex has no apex state.
		return null;
	}

	public ArtificialCrownStateType getArtificialCrownState() {
		if (isPontic()) {
			return ArtificialCrownStateType.PONTIC;
		}
		if (isAbutment()) {
			return ArtificialCrownStateType.ABUTMENT;
		}
		if (isDenture()) {
			return ArtificialCrownStateType.DENTURE;
		}
		if (isNormalCrown()) {
			return ArtificialCrownStateType.CROWN;
		}

		return ArtificialCrownStateType.NONE;
	}

	public CrownStateType getCrownState() {
		// A missing crown still reports ARTIFICIAL when something artificial stands in for it. A
		// present crown that is neither biological nor normal falls through to the assertion.
		if (isCrownMissing()) {
			if (isPontic()) {
				return CrownStateType.ARTIFICIAL;
			}
			if (!isBiologicalCrown()) {
				return CrownStateType.ARTIFICIAL;
			}
			return CrownStateType.MISSING;
		} else {
			if (isBiologicalCrown()) {
				return CrownStateType.BIOLOGICAL;
			}
			if (isNormalCrown()) {
				return CrownStateType.ARTIFICIAL;
			}
		}
		return (CrownStateType) Debug.AssertFalseNull();
	}

	public int getGroup() {

		return m_Group;
	}

	public boolean connectDistal(boolean invalidate) {

		// Compares with the neighbour's group, so two ungrouped teeth (both 0) also report as
		// connected. A null neighbour occurs past the third molar.
		ToothSiteType next = (ToothSiteType) m_NextDistal.get(m_ToothSlot);

		if (next == null)
			return false;

		// The mouth must return a tooth for every slot in the neighbour maps, or this dereference
		// throws.
		Tooth t = m_Parent.getTooth(next);

		if (t.getGroup() == m_Group) {
			if (invalidate)
				t.invalidateTooth();

			return true;
		}

		return false;
	}

	public boolean connectMesial(boolean invalidate) {
		ToothSiteType next = (ToothSiteType) m_NextMesial.get(m_ToothSlot);

		if (next == null)
			return false;

		Tooth t = m_Parent.getTooth(next);

		if (t.getGroup() == m_Group) {
			if (invalidate)
				t.invalidateTooth();

			return true;
		}

		return false;
	}

	/**
	 * Return if abutment is ACID_ETCHED
	 * 
	 * @return
	 */
	public boolean isAbutmentAdhesive() {

		return ((m_Crown.m_AbutmentType == AbutmentType.ACID_ETCHED));

	}

	/**
	 * Return if there is a root fracture
	 * 
	 * @return if fracture
	 */
	public boolean hasRootFracture() {

		return m_RootFracture;
	}

	/**
	 * @return Tooth is an abutment of any type
	 */
	public boolean isAbutment() {

		return (m_Crown.m_AbutmentType != AbutmentType.NONE);
	}

	/**
	 * Return if the crown is a denture
	 * 
	 * @return if it is a denture
	 */
	public boolean isDenture() {

		return (m_Crown.m_CrownKind == CrownKindType.DENTURE);
	}

	/**
	 * Return if the crown is a pontic
	 * 
	 * @return if pontic
	 */
	public boolean isPontic() {
		// True for any pontic type except NONE.
		boolean m_result = false;

		if (m_Crown.m_PonticType != PonticType.NONE) {
			m_result = true;
		}

		return m_result;
	}

	/**
	 * Return if tooth has crown fracture
	 * 
	 * @return
	 */
	public boolean hasCrownFracture() {

		return m_CrownFracture;
	}

	/**
	 * Return if the root has any furcation and is not an implant
	 * 
	 * @return true if there is furcation
	 */
	public boolean hasFurcation() {
		return (m_Perio.getMaxFurcation() > 0) && !isImplant();
	}

	public DefectType getDefectType(AreaType area) {
		if (Funcs.checkMask(area, MaskType.CROWN_MASK))
			return getCrownSurface(area).m_Defect;

		if (Funcs.checkMask(area, MaskType.ROOT_SURFACE_MASK))
			return getRootSurface(area).m_Defect;

		return DefectType.NONE;
	}

	public boolean isCrown(CrownKindType kind) {
		return (m_Crown.m_CrownType == CrownType.FIT) && (m_Crown.m_CrownKind == kind);
	}

	public SensitivityType getSensitivity() {
		return m_Sensitivity;
	}

	/**
	 * Return true if the tooth has got a sensitivity on the actual sensitivity
	 * level type
	 * 
	 * @return sensitivity
	 */
	public boolean hasSensitivity(SensitivityType sens) {
		return m_Sensitivity == sens;
	}

	public boolean isMesialDrift() {
		return m_MesialDrift;
	}

	public int getRetPins() {
		return m_RetentionPins;
	}

	/**
	 * Return if the tooth is erupting
	 * 
	 * @return if erupting
	 */
	public boolean isErupting() {
		return m_Erupting;
	}

	/**
	 * Return if the tooth is impacted
	 * 
	 * @return if tooth impacted
	 */
	public boolean isImpacted() {
		return m_Impacted;
	}

	/**
	 * Check if this tooth is just a root tip
	 * 
	 * @return true if it is just a root tip
	 */
	public boolean isRootTip() {
		return m_RootTip;

	}

	public boolean isRootMissing() {
		// An implant replaces the root, so a root flagged missing with an implant is not reported
		// as missing.
		return m_Root.m_Missing && !m_Root.m_Implant;
	}

	/**
	 * Asks the tooth if it is an implant
	 */
	public boolean isImplant() {
		return m_Root.m_Implant;
	}

	/**
	 * Check if this tooth is missing at all
	 * 
	 * @return if its missing
	 */
	public boolean isMissing() {
		return isCrownMissing() && isRootMissing();

	}

	/* Return if the root is missing and the crown is missing, a pontic or a denture */
	public boolean isMissingOrPonticOrDenture() {

		if (isRootMissing()) {
			if (isCrownMissing()) {
				return true;
			}
			if (isPontic()) {
				return true;
			}
			if (isDenture()) {
				return true;
			}
		}

		return false;
	}

	public boolean isCrownMissing() {
		return m_Crown.m_Missing;
	}

	/**
	 * Get the tooth number that this tooth belongs to
	 * 
	 * @return This tooth number
	 */
	public ToothSiteType toothnumber() {
		return m_ToothSlot;
	}

	/**
	 * Get the perio class for this tooth
	 * 
	 * @return perio class
	 */
	public Perio Perio() {
		return m_Perio;
	}

	/**
	 * Check if this tooth is primary
	 * 
	 * @return if primary
	 */
	public boolean isPrimary() {
		return m_Primary;
	}

	/**
	 * Check if this tooth has any root canal
	 * 
	 * @return true if it has at least one root canal
	 */
	public boolean hasSeveralRootCanals() {
		// Despite the name, this is true for a single canal as well. It is false only for slots
		// whose table value is 0, such as primary molar positions 6 to 8.
		return rootCanals() > 0;
	}

	public boolean isToothInvalidated() {
		return m_Invalidated;
	}

	/**
	 * Check if this tooth is in either quadrant 1 or 2, the upper jaw
	 * 
	 * @return if upper jaw
	 */
	public boolean isInUpperJaw() {
		// Relies on quadrants 1 and 2 being upper. A slot outside mQuadrant makes the unboxing
		// throw.
		return (quadrantNumber() < 3);
	}

	/**
	 * Asks the tooth if it is suspended by user
	 * 
	 * @return if the tooth is suspended
	 */
	public boolean isSuspended() {
		return m_Suspended;
	}

	/**
	 * Check if this tooth is in quadrant 2 or 3
	 * 
	 * @return if quadrant 2 or 3
	 */
	public boolean isQ23() {
		int q = quadrantNumber();
		return ((q == 2) || (q == 3));
	}

	/**
	 * Get the quadrant number for this tooth
	 * 
	 * @return quadrant number 1 - 4
	 */
	public int quadrantNumber() {
		return ((Integer) mQuadrant.get(m_ToothSlot)).intValue();
	}

	/**
	 * Static access to the quadrant number for this tooth number
	 * 
	 * @return quadrant number 1 - 4
	 */
	public static int quadrantNumber(ToothSiteType i) {
		return ((Integer) mQuadrant.get(i)).intValue();
	}

	public int positionNumber() {
		return ((Integer) m_Position.get(m_ToothSlot)).intValue();
	}

	/** Get the resection state of the root */
	public boolean isRootResected(AreaType surface) {
		return m_Root.m_Canals[mapArea2Canal(surface)].m_Resected;
	}

	/**
	 * Get the root surface by representative
	 * 
	 * @param area
	 *            The representative
	 * @return The surface
	 */
	public Surface getRootSurface(AreaType area) {
		// The root surface array order is buccal, mesial, lingual, distal, which the index-based
		// loops in clearRootElements also assume.
		if (area == AreaType.ROOT_SURFACE_BUCCAL)
			return m_Root.m_Surfaces[0];
		if (area == AreaType.ROOT_SURFACE_MESIAL)
			return m_Root.m_Surfaces[1];
		if (area == AreaType.ROOT_SURFACE_LINGUAL)
			return m_Root.m_Surfaces[2];
		if (area == AreaType.ROOT_SURFACE_DISTAL)
			return m_Root.m_Surfaces[3];

		return (Surface) Debug.AssertFalseNull();
	}

	/**
	 * Get the crown surface by representative
	 * 
	 * @param area
	 *            The representative
	 * @return The surface
	 */
	public Surface getCrownSurface(AreaType area) {
		// The crown surface order is occlusal, mesial, buccal, distal, lingual. clearFillings
		// iterates i <= 4 and so covers all five surfaces.
		if (area == AreaType.CROWN_OCCLUSAL)
			return m_Crown.m_Surfaces[0];
		if (area == AreaType.CROWN_BUCCAL)
			return m_Crown.m_Surfaces[2];
		if (area == AreaType.CROWN_LINGUAL)
			return m_Crown.m_Surfaces[4];
		if (area == AreaType.CROWN_MESIAL)
			return m_Crown.m_Surfaces[1];
		if (area == AreaType.CROWN_DISTAL)
			return m_Crown.m_Surfaces[3];

		return (Surface) Debug.AssertFalseNull();
	}

	/**
	 * Get the soft tissue surface by representative
	 * 
	 * @param area
	 *            The representative
	 * @return The surface
	 */
	public Surface getSoftTissueSurface(AreaType area) {

		// The soft tissue array uses the crown indices 1 to 4. Slot 0 has no soft tissue
		// counterpart.
		if (area == AreaType.SOFT_TISSUE_BUCCAL)
			return m_Crown.m_SoftTissueSurfaces[2];
		if (area == AreaType.SOFT_TISSUE_LINGUAL)
			return m_Crown.m_SoftTissueSurfaces[4];
		if (area == AreaType.SOFT_TISSUE_MESIAL)
			return m_Crown.m_SoftTissueSurfaces[1];
		if (area == AreaType.SOFT_TISSUE_DISTAL)
			return m_Crown.m_SoftTissueSurfaces[3];

		return (Surface) Debug.AssertFalseNull();
	}

	/**
	 * Get the root canal by representative
	 * 
	 * @param area
	 *            The representative
	 * @return The canal
	 */
	private Canal getApexCanal(AreaType area) {

		return m_Root.m_Canals[mapArea2Canal(area)];
	}

	/**
	 * Map a root area to a canal index
	 * 
	 * @param area
	 *            The representative
	 * @return The canal index, or -1 if the area is not a root area
	 */
	public static int mapArea2Canal(AreaType area) {
		if (area == AreaType.ROOT_BUCCAL)
			return CanalType.BUCCAL.intValue();
		if (area == AreaType.ROOT_DISTAL)
			return CanalType.DISTAL.intValue();
		if (area == AreaType.ROOT_LINGUAL)
			return CanalType.LINGUAL.intValue();
		if (area == AreaType.ROOT_MESIAL)
			return CanalType.MESIAL.intValue();
		// Returns -1 for non-root areas, and callers indexing m_Canals with it throw. Only
		// setRootFilling checks for it.
		Debug.AssertFalseVoid();
		return -1;
	}

	public boolean isPerioInvalidated() {
		return Perio().isPerioInvalidated();
	}

	// Remove all AcutePeriapical and ChronicPeriapical settings;
	void clearApic() {
		for (int i = 0; i <= 3; i++) {
			m_Root.m_Canals[i].m_AcuteApic = false;
			m_Root.m_Canals[i].m_ChronicApic = false;
		}
	}

	void beConventionalPontic(CrownKindType crown) {

		m_Crown.m_PonticType = PonticType.CONVENTIONAL;
		m_Crown.m_CrownType = CrownType.FIT;
		m_Crown.m_CrownKind = crown;
		m_Crown.m_AbutmentType = AbutmentType.NONE;
		// Remove fissuresealing when making a bridge and the surfaces are cleared
		m_FissureSealing = false;
	}

	void beConventionalAbutment(CrownKindType crown) {

		m_Crown.m_AbutmentType = AbutmentType.CONVENTIONAL;
		m_Crown.m_CrownType = CrownType.FIT;
		m_Crown.m_CrownKind = crown;

		clearFillings();

		m_FissureSealing = false;
	}

	void beInBridge(CrownKindType crown) {

		if (!m_Crown.m_Missing) {
			// Both branches of the conditional give ACID_ETCHED, so a present crown in a bridge
			// becomes an adhesive abutment whatever the crown kind.
			m_Crown.m_AbutmentType = (crown == CrownKindType.TEMPORARY) ? AbutmentType.ACID_ETCHED
					: AbutmentType.ACID_ETCHED;
			m_Crown.m_CrownType = CrownType.FIT;
			m_Crown.m_CrownKind = crown;

		} else {
			m_Crown.m_PonticType = PonticType.CONVENTIONAL;
			m_Crown.m_AbutmentType = AbutmentType.NONE;
			m_Crown.m_CrownKind = crown;
			m_Crown.m_CrownType = CrownType.FIT;
		}
	}

	// Make a plain crown of the given kind
	void setCrown(CrownKindType crown) {

		// A crown cannot be placed on a tooth whose root is missing without an implant.
		if (isRootMissing())
			return;

		clearCrownElements();
		m_Crown.m_AbutmentType = AbutmentType.NONE;
		m_Crown.m_CrownType = CrownType.FIT;
		m_Crown.m_CrownKind = crown;
	}

	// Representative is mouth representative
	void haveRecurringCaries(AreaType area, CariesType caries) {

		// Recurring caries on the crown needs an existing filling or a fitted crown. On a root
		// surface it needs a filling.
		if (Funcs.inCrown(area) && ((getCrownSurface(area).m_FillingType != FillingType.NONE)
				|| (m_Crown.m_CrownType == CrownType.FIT))) {
			getCrownSurface(area).m_Recurring = true;
			getCrownSurface(area).m_Caries = caries;
		}

		if (Funcs.inRootSurface(area) && (getRootSurface(area).m_FillingType != FillingType.NONE)) {
			getRootSurface(area).m_Recurring = true;
			getRootSurface(area).m_Caries = caries;
		}
	}

	// Representative is mouth representative
	void beMissing(AreaType area) {

		// For an implant carrying a denture or pontic, only the root part is cleared and the crown
		// stays. Otherwise the whole implant tooth goes missing.
		if (area == AreaType.ROOT) {
			if (isImplant()) {
				if (isDenture() || isPontic()) {
					clearRootElements();
					m_Root.m_Missing = true;
				} else {
					clear(false);
					m_Crown.m_Missing = true;
					m_Root.m_Missing = true;
				}
			} else {
				clearRootElements();
				m_Root.m_Missing = true;
			}
		} else if ((area == AreaType.CROWN) || (area == AreaType.TOOTH)) {
			clear(false);
			m_Crown.m_Missing = true;
			m_Root.m_Missing = true;
		} else {
			// A surface selection removes the whole tooth only when it has a plain natural crown.
			// Artificial crowns keep the root and lose only the crown.
			if (Funcs.checkMask(area, MaskType.CROWN_ROOT_SURFACE_MASK)) {
				if (!isDenture() && isNormalCrown() && !isAbutment()) {
					clear(false);
					m_Crown.m_Missing = true;
					m_Root.m_Missing = true;
				} else {
					clearCrownElements();
					m_Crown.m_Missing = true;
				}
			} else {
				// For an implant, a normal crown that is not an abutment, denture or pontic
				// disappears together with the implant.
				if (Funcs.checkMask(area, MaskType.ROOT_MASK)) {
					if (isImplant()) {
						if (isDenture() || isPontic() || !isNormalCrown() || isAbutment()) {
							clearCrownElements();
							m_Crown.m_Missing = true;
						} else {
							clearCrownElements();
							m_Crown.m_Missing = true;
							m_Root.m_Missing = true;
						}
					} else {
						clear(false);
						m_Crown.m_Missing = true;
						m_Root.m_Missing = true;
					}
				} else {
					clearCrownElements();
					clearRootElements();
					m_Root.m_Missing = true;
					m_Crown.m_Missing = true;
				}
			}
		}

		invalidateTooth();

		invalidateTooth();
	}

	// Methods implementing the control parameter settings

	// Representative is mouth representative
	void haveDefect(AreaType area, DefectType defect) {

		if (Funcs.inCrown(area)) {
			getCrownSurface(area).m_Defect = defect;
		}
	}

	void haveMesialDrift() {

		m_MesialDrift = true;
	}

	void beExistingPermanent() {

		clear(true);
		m_Primary = false;
	}

	void beExistingPrimary() {

		clear(true);
		m_Primary = true;
	}

	void beEruptingPrimary() {
		// Only slots with a primary tooth in the table can erupt as primary. Other slots are left
		// unchanged.
		if (canBePrim(m_ToothSlot)) {
			// clear(true) would drop the denture, so it is restored right after the reset.
			if (isDenture()) {
				clear(true);
				beDenture();
			} else {
				clear(true);
			}
			if (m_Crown.m_CrownKind == CrownKindType.NORMAL) {
				m_Crown.m_Missing = true;
			}
			m_Root.m_Implant = false;
			m_RootTip = false;
			m_Impacted = false;
			m_Primary = true;
			m_Erupting = true;
			// The crown is set missing regardless of the kind check above, so after this call the
			// crown is always missing.
			m_Crown.m_Missing = true;
		}
	}

	void beEruptingPermanent() {

		if (isDenture()) {
			clear(true);
			beDenture();
		} else {
			clear(true);
		}

		if (m_Crown.m_CrownKind == CrownKindType.NORMAL) {
			m_Crown.m_Missing = true;
		}

		m_Root.m_Implant = false;
		m_RootTip = false;
		m_Impacted = false;
		m_Erupting = true;
	}

	// Representative is mouth representative
	void haveOverhang(AreaType area, OverhangType overhang) {

		getCrownSurface(area).m_Overhang = overhang;
	}

	void beImpacted() {

		if (m_Crown.m_CrownKind == CrownKindType.NORMAL) {
			m_Crown.m_Missing = true;
		}

		m_Root.m_Implant = false;
		m_RootTip = false;
		m_Erupting = false;
		m_Impacted = true;
	}

	void haveJustRootTip() {

		if (m_Crown.m_CrownKind == CrownKindType.NORMAL) {
			m_Crown.m_Missing = true;
		}

		m_Root.m_Implant = false;
		m_Erupting = false;
		// A root tip is also flagged impacted. getRootPart_State and getApexState still report
		// ROOT_TIP first.
		m_Impacted = true;
		m_RootTip = true;
		m_Primary = false;
	}

	// Only crown missing
	void setCrownMissing() {

		m_Crown.m_Missing = true;
		m_Root.m_Missing = false;
	}

	void setRootResection(AreaType area) {
		// Resection needs at least two remaining canals, so the last canal can never be resected.
		if (Funcs.inApex(area) && (rootCanalsLeft() > 1)) {
			m_Root.m_Canals[mapArea2Canal(area)].m_Resected = true;
			clearFindingsMatchingRootcanal(area);
		}
	}

	// Representative is mouth representative
	void setCaries(AreaType area, CariesType caries) {

		if (Funcs.checkMask(area, MaskType.ROOT_SURFACE_MASK)) {
			getRootSurface(area).m_Caries = caries;
		} else {
			if (Funcs.checkMask(area, MaskType.CROWN_MASK)) {
				getCrownSurface(area).m_Caries = caries;
			}
		}
	}

	void setRootCaries(AreaType area, CariesType caries) {

		getRootSurface(area).m_Caries = caries;
	}

	void setQuarterCrown(AreaType area) {

		if (isRootMissing()) {
			return;
		}

		m_Crown.m_CrownKind = CrownKindType.QUARTER;
	}

	// Representative is mouth representative
	void setFilling(AreaType area, FillingType kind, boolean spot) {

		if (Funcs.checkMask(area, MaskType.CROWN_MASK)) {
			// Filling the occlusal surface removes fissure sealing because both occupy that
			// surface.
			if (Funcs.getBit(area, AreaType.CROWN_OCCLUSAL))
				m_FissureSealing = false;

			getCrownSurface(area).m_Caries = CariesType.NONE;
			getCrownSurface(area).m_FillingType = kind;
			getCrownSurface(area).m_Defect = DefectType.NONE;
			getCrownSurface(area).m_Overhang = OverhangType.NONE;
			getCrownSurface(area).m_Spot = spot;
		}

		if (Funcs.checkMask(area, MaskType.ROOT_SURFACE_MASK)) {
			getRootSurface(area).m_Caries = CariesType.NONE;
			getRootSurface(area).m_FillingType = kind;
			getRootSurface(area).m_Defect = DefectType.NONE;
			getRootSurface(area).m_Overhang = OverhangType.NONE;
			getRootSurface(area).m_Spot = false; // Never allow compound filling
													// on root surfaces
		}
	}

	void beDenture() {

		clearCrownElements();
		m_Crown.m_CrownType = CrownType.FIT;
		m_Crown.m_CrownKind = CrownKindType.DENTURE;

		invalidateTooth();
	}

	void beDenture(OverdentureAbutmentType type) {

		clearCrownElements();
		m_Crown.m_CrownType = CrownType.FIT;
		m_Crown.m_CrownKind = CrownKindType.DENTURE;
		m_Crown.m_OverdentureAbutmentType = type;

		invalidateTooth();
	}

	void haveFissureSealing() {

		// Sealing is allowed only on a natural crown or an adhesive abutment.
		if ((m_Crown.m_CrownKind == CrownKindType.NORMAL) || (m_Crown.m_AbutmentType == AbutmentType.ACID_ETCHED))
			m_FissureSealing = true;
	}

	void beImplant() {

		if (m_Crown.m_CrownKind == CrownKindType.NORMAL) {
			m_Crown.m_Missing = true;
		}

		m_Root.m_Implant = true; // Set implant flag
		m_RootTip = false;
		m_Primary = false;
		m_Erupting = false;
		m_Impacted = false;
		// Indices 0 to 3 are the four canals. An implant has no resected roots.
		m_Root.m_Canals[0].m_Resected = false;
		m_Root.m_Canals[1].m_Resected = false;
		m_Root.m_Canals[2].m_Resected = false;
		m_Root.m_Canals[3].m_Resected = false;
	}

	void setRootFilling(AreaType area, RootFillingType filling) {

		int canal = mapArea2Canal(area);
		if (canal >= 0) {
			m_Root.m_Canals[mapArea2Canal(area)].m_FillingType = filling;
			// A permanent root filling ends the pulp and apical findings, while a temporary
			// filling keeps them.
			if (filling != RootFillingType.TEMPORARY) {
				// Need to remove all apicals if non Temporary filling:
				clearApic();
				m_Root.m_Pulpitis = false;
				m_Root.m_PulpNecrosis = false;
				m_Sensitivity = SensitivityType.NONE;
			}

		} else
			System.out.println(
					"Tooth:setRootFilling:Error mapping area:" + (area != null ? area.asString() : "null") + " to canal");
	}

	public RootFillingType getRootFilling(AreaType area) {
		return m_Root.m_Canals[mapArea2Canal(area)].m_FillingType;
	}

	// Representative is mouth representative
	void setAcuteApic(AreaType area, boolean setit) {

		// No canals: use the buccal canal
		if (!hasSeveralRootCanals()) {
			area = AreaType.ROOT_BUCCAL;
		}

		m_Root.m_Canals[mapArea2Canal(area)].m_AcuteApic = setit;
	}

	void setChronicApic(AreaType area, boolean setit) {

		// No canals: use the buccal canal
		if (!hasSeveralRootCanals()) {
			area = AreaType.ROOT_BUCCAL;
		}

		m_Root.m_Canals[mapArea2Canal(area)].m_ChronicApic = setit;
	}

	// Excavate single surface
	void excavateCaries(AreaType area) {

		// A recurring caries also removes the filling
		if (Funcs.inCrown(area)) {
			getCrownSurface(area).m_Caries = CariesType.NONE;
			// Excavating recurring caries removes the filling under it too.
			if (getCrownSurface(area).m_Recurring)
				getCrownSurface(area).m_FillingType = FillingType.NONE;
			getCrownSurface(area).m_Recurring = false;

		} else {
			if (Funcs.inRootSurface(area)) {
				getRootSurface(area).m_Caries = CariesType.NONE;
				if (getRootSurface(area).m_Recurring)
					getRootSurface(area).m_FillingType = FillingType.NONE;
				getRootSurface(area).m_Recurring = false;
			}
		}
	}

	// Excavate all surfaces
	void excavateAllCaries() {

		excavateCaries(AreaType.CROWN_BUCCAL);
		excavateCaries(AreaType.CROWN_LINGUAL);
		excavateCaries(AreaType.CROWN_DISTAL);
		excavateCaries(AreaType.CROWN_MESIAL);
		excavateCaries(AreaType.CROWN_OCCLUSAL);
		excavateCaries(AreaType.ROOT_SURFACE_BUCCAL);
		excavateCaries(AreaType.ROOT_SURFACE_LINGUAL);
		excavateCaries(AreaType.ROOT_SURFACE_DISTAL);
		excavateCaries(AreaType.ROOT_SURFACE_MESIAL);
	}

	void setPostAndCore(boolean v) {
		m_Root.m_PostAndCore = v;
	}

	void haveRootFracture(boolean v) {
		m_RootFracture = v;
	}

	void haveCrownFracture(boolean v) {
		m_CrownFracture = v;
	}

	// Remove inlay
	void removeInlay() {

		getCrownSurface(AreaType.CROWN_BUCCAL).m_FillingType = FillingType.NONE;
		getCrownSurface(AreaType.CROWN_LINGUAL).m_FillingType = FillingType.NONE;
		getCrownSurface(AreaType.CROWN_DISTAL).m_FillingType = FillingType.NONE;
		getCrownSurface(AreaType.CROWN_MESIAL).m_FillingType = FillingType.NONE;
		getCrownSurface(AreaType.CROWN_OCCLUSAL).m_FillingType = FillingType.NONE;
	}

	// Remove crown
	void removeCrown() {
		clearCrownElements();
	}

	// Remove a whole bridge, any type
	void removeBridge() {
		clearBridgeElements();
	}

	// Remove any artificial crown and resets to normal
	void clearBridgeElements() {

		m_Crown.m_CrownType = CrownType.NORMAL;
		m_Crown.m_AbutmentType = AbutmentType.NONE;
		m_Crown.m_PonticType = PonticType.NONE;

		if (!m_Crown.m_Missing) {
			m_Crown.m_CrownKind = CrownKindType.NORMAL;
		}

		// Loops 0 to 4 cover all five crown surfaces. The crown kind is kept for a missing crown
		// so it is not reset to NORMAL.
		for (int i = 0; i <= 4; i++) {
			m_Crown.m_Surfaces[i].m_Defect = DefectType.NONE;
			m_Crown.m_Surfaces[i].m_FillingType = FillingType.NONE;
			m_Crown.m_Surfaces[i].m_Overhang = OverhangType.NONE;
			m_Crown.m_Surfaces[i].m_Recurring = false;
			m_Crown.m_Surfaces[i].m_Spot = false;
			m_Crown.m_Surfaces[i].m_Caries = CariesType.NONE;
		}

		m_FissureSealing = false;
		m_ConnectDistal = false;
		m_ConnectMesial = false;
		m_CrownFracture = false;
	}

	// Remove just the fillings;
	void clearFillings() {
		for (int i = 0; i <= 4; i++) {
			m_Crown.m_Surfaces[i].m_FillingType = FillingType.NONE;
			m_Crown.m_Surfaces[i].m_Defect = DefectType.NONE;
			m_Crown.m_Surfaces[i].m_Overhang = OverhangType.NONE;
			m_Crown.m_Surfaces[i].m_Recurring = false;
			m_Crown.m_Surfaces[i].m_Spot = false;
		}
	}

	// Remove all findings matching the rootcanal that is resected
	void clearFindingsMatchingRootcanal(AreaType area) {

		AreaType currentarea = null;

		// A non-root area leaves currentarea null, and getCrownSurface then asserts and returns
		// null, which throws below.
		if (area == AreaType.ROOT_LINGUAL)
			currentarea = AreaType.CROWN_LINGUAL;
		if (area == AreaType.ROOT_BUCCAL)
			currentarea = AreaType.CROWN_BUCCAL;

		if (area == AreaType.ROOT_DISTAL)

			currentarea = AreaType.CROWN_DISTAL;

		if (area == AreaType.ROOT_MESIAL)

			currentarea = AreaType.CROWN_MESIAL;

		Surface surface = getCrownSurface(currentarea);
		surface.m_Defect = DefectType.NONE;
		surface.m_FillingType = FillingType.NONE;
		surface.m_Overhang = OverhangType.NONE;
		surface.m_Recurring = false;
		surface.m_Spot = false;
		surface.m_Caries = CariesType.NONE;
	}

	// Remove any fills/caries/fractures and the missing flag of the crown

	void clearCrownElements() {
		clearCrownElements(true);
	}

	/**
	 * With clearconnectors false the abutment type and neighbour connections survive, so a bridge
	 * member can be cleared in place.
	 */
	void clearCrownElements(boolean clearconnectors) {
		m_Crown.m_CrownType = CrownType.NORMAL;
		if (clearconnectors)
			m_Crown.m_AbutmentType = AbutmentType.NONE;
		m_Crown.m_PonticType = PonticType.NONE;
		m_Crown.m_CrownKind = CrownKindType.NORMAL;
		for (int i = 0; i <= 4; i++) {
			m_Crown.m_Surfaces[i].m_Defect = DefectType.NONE;
			m_Crown.m_Surfaces[i].m_FillingType = FillingType.NONE;
			m_Crown.m_Surfaces[i].m_Overhang = OverhangType.NONE;
			m_Crown.m_Surfaces[i].m_Recurring = false;
			m_Crown.m_Surfaces[i].m_Spot = false;
			m_Crown.m_Surfaces[i].m_Caries = CariesType.NONE;
		}
		m_Crown.m_Missing = false;

		m_FissureSealing = false;

		if (clearconnectors) {
			m_ConnectDistal = false;
			m_ConnectMesial = false;
		}

		m_CrownFracture = false;
	}

	// remove all from the root
	void clearRootElements() {
		m_Root.m_PostAndCore = false;
		m_Root.m_Pulpitis = false;
		m_Root.m_PulpNecrosis = false;
		// Indices 0 to 3 cover the four canals and the four root surfaces together. Overhang and
		// spot on root surfaces are not reset.
		for (int i = 0; i <= 3; i++) {
			m_Root.m_Canals[i].m_AcuteApic = false;
			m_Root.m_Canals[i].m_ChronicApic = false;
			m_Root.m_Canals[i].m_FillingType = RootFillingType.NONE;
			m_Root.m_Canals[i].m_Resected = false;
			m_Root.m_Surfaces[i].m_Caries = CariesType.NONE;
			m_Root.m_Surfaces[i].m_FillingType = FillingType.NONE;
			m_Root.m_Surfaces[i].m_Recurring = false;
			m_Root.m_Surfaces[i].m_Defect = DefectType.NONE;
		}
		m_Erupting = false;
		m_Root.m_Furcation = 0;
		m_RetentionPins = 0;
		m_Root.m_Missing = false;
		m_RootFracture = false;
	}

	public static boolean isPremolar(ToothSiteType i) {
		return (i == ToothSiteType.TOOTH_14) || (i == ToothSiteType.TOOTH_15) || (i == ToothSiteType.TOOTH_24)
				|| (i == ToothSiteType.TOOTH_25) || (i == ToothSiteType.TOOTH_34) || (i == ToothSiteType.TOOTH_35)
				|| (i == ToothSiteType.TOOTH_44) || (i == ToothSiteType.TOOTH_45);
	}

	/** Set tooth comment */
	public void setComment(String comment) {
		this.m_CommentText = comment;
	}

	/** Get perio internal object */
	public Perio getPerio() {
		return m_Perio;
	}

	public Hashtable<String, CustomCondition> getCustomConditions() {
		return m_CustomConditions;
	}

	/**
	 * Areas outside crown, root surface and root return a new empty map, so writes to it are lost.
	 */
	public Hashtable<String, CustomCondition> getCustomConditions(AreaType area) {
		if (Funcs.checkMask(area, MaskType.CROWN_MASK)) {
			return getCrownSurface(area).m_CustomConditions;
		}
		
		if (Funcs.checkMask(area, MaskType.ROOT_SURFACE_MASK)) {
			return getRootSurface(area).m_CustomConditions;
		}
		
		if (Funcs.checkMask(area, MaskType.ROOT_MASK)) {
			return getApexCanal(area).m_CustomConditions;
		}
		
		return new Hashtable<String, CustomCondition>();
	}
}
