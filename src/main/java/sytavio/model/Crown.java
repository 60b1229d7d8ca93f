package sytavio.model;

import sytavio.enums.AbutmentType;
import sytavio.enums.AreaType;
import sytavio.enums.CrownKindType;
import sytavio.enums.CrownType;
import sytavio.enums.DefectType;
import sytavio.enums.OverdentureAbutmentType;
import sytavio.enums.PonticType;

/**
 * The state of the crown of a tooth. The surfaces are occlusal, mesial, buccal, distal and lingual
 * (Tooth.getCrownSurface); the soft tissue surfaces use the indices 1 to 4.
 */
public class Crown
{
	Surface[] m_Surfaces = { new Surface(), new Surface(), new Surface(), new Surface(), new Surface() };
	/**
	 * Five entries like m_Surfaces, so the indices 1 to 4 fit; index 0 is not a soft tissue
	 * surface.
	 */
	Surface[] m_SoftTissueSurfaces = { new Surface(), new Surface(), new Surface(), new Surface(), new Surface() };

	boolean m_Missing;
	/**
	 * These start as NORMAL or NONE, so a new Crown returns no null from their getters; m_Jalla
	 * starts null.
	 */
	CrownKindType m_CrownKind = CrownKindType.NORMAL;
	CrownType m_CrownType = CrownType.NORMAL;
	AbutmentType m_AbutmentType = AbutmentType.NONE;
	PonticType m_PonticType = PonticType.NONE;
	OverdentureAbutmentType m_OverdentureAbutmentType = OverdentureAbutmentType.NONE;
	AreaType m_Jalla;

	public boolean isMissing()
	{
		return m_Missing;
	}

	/** True when a crown surface has a defect. */
	public boolean isDefect()
	{
		// Only the five crown surfaces count; soft tissue surfaces are not checked.
		for (Surface s : m_Surfaces)
			if (s.m_Defect != DefectType.NONE)
				return true;
		return false;
	}

	public CrownKindType getCrownKind()
	{
		return m_CrownKind;
	}

	public CrownType getCrownType()
	{
		return m_CrownType;
	}

	public AbutmentType getAbutmentType()
	{
		return m_AbutmentType;
	}

	public PonticType getPonticType()
	{
		return m_PonticType;
	}

	public OverdentureAbutmentType getOverdentureAbutmentType()
	{
		return m_OverdentureAbutmentType;
	}
}
