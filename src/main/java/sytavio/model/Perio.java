package sytavio.model;

import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;

/**
 * Perio
 *
 * Contains every collected value of one tooth Clears, Removes and inserts
 * PerioData
 */
public final class Perio {

	/* aktuelle Konfiguration */
	private MeasurementType m_MeasurementType = MeasurementType.FOUR_POINT;

	/* Zahn-Objekt, welches die Parodontitis-Daten enthält */
	private Tooth m_Tooth;

	/*-----------------------------------------------------------------------*
	 * Messwerte (Indizierung: 1. Kind, 2. Loc)
	 *-----------------------------------------------------------------------*/
	private int[][] m_Measurments;
	/**
	 * Start and end values per kind and location, used only by getDelta; only RECESSION and
	 * POCKET_DEPTH rows are ever written by the setters.
	 */
	private int[][] m_DeltaStartMeasurements;
	private int[][] m_DeltaEndMeasurements;

	/**
	 * Set by every mutator through invalidate(); only unvalidatePerio() clears it, so a reader
	 * must reset it after consuming the change.
	 */
	private boolean m_Invalidated = true;

	/** subgingivale Beläge? */
	private boolean m_SubGingeval;
	/** supragingivale Beläge? */
	private boolean m_SupraGingeval;
	/** Mobilitaet */
	private int m_Mobility;

	/** Attached Gingiva */
	private int m_AttachedGingiva;

	/*-----------------------------------------------------------------------*
	 * Konstante Hilfsvariablen
	 *-----------------------------------------------------------------------*/
	/** Debug-Repraesentation von PerioLoc */
	private static String[] m_LocToString;

	/**
	 * Shared static tables, refilled by every constructor with identical content; swapMD exchanges
	 * mesial and distal, swapBL exchanges buccal and lingual.
	 */
	private static PerioLocType[] swapMD = new PerioLocType[PerioLocType.size];
	private static PerioLocType[] swapBL = new PerioLocType[PerioLocType.size];

	/*-----------------------------------------------------------------------*
	 * Konstante (?) Tabellen
	 *-----------------------------------------------------------------------*/
	/** Ist der Messwert MES an der Stelle LOC zulassig? */
	static boolean[][][] m_MsrAvailable;

	/**
	 * locToString()
	 *
	 * Helfer-Methode, um Lokalisationen in Strings zur Ausgabe umzuwandeln.
	 *
	 * @param loc - ein PerioLoc
	 * @return - der entsprechende String
	 */
	public static String locToString(PerioLocType loc) {
		// Filled by the constructor; calling this before any Perio exists throws
		// NullPointerException because the static array is still null.
		return m_LocToString[loc.intValue()];
	}

	/**
	 * wandelt einen Perio-Loc in Abhaengigkeit vom Quadranten
	 */
	public static PerioLocType swapLoc(int q, PerioLocType loc) {
		// Quadrants 2 and 3 mirror mesial/distal and quadrants 3 and 4 mirror buccal/lingual, so
		// quadrant 3 gets both; for example PERIO_DB in quadrant 3 becomes PERIO_ML. Quadrant 1
		// and any other number return loc unchanged.
		if ((q == 2) || (q == 3))
			loc = swapMD[loc.intValue()];
		if ((q == 3) || (q == 4))
			loc = swapBL[loc.intValue()];
		return loc;
	}

	/**
	 * Liefert die Art der Messung der aktuellen Konfiguration zurück (2, 4 oder 6 Punkt)
	 * @return - Typ der Messung
	 */
	public MeasurementType getMeasurementType() {
		return m_MeasurementType;
	}

	/**
	 * Setzt den Messtyp auf measurementtype
	 * @param measurementtype - der Typ der Messung (2, 4 oder 6 Punkt)
	 */
	public void MeasurementType(MeasurementType measurementtype) {
		m_MeasurementType = measurementtype;
	}

	/**
	 * Testet, ob der Zahn an der Stelle loc eine Furkation haben kann.
	 * @param loc - Stelle an den Zahn (eines PerioLoc)
	 * @return - True, wenn an der Stelle eine Furkation vorhanden sein kann, False sonst
	 */
	public boolean canHaveFurcation(PerioLocType loc) {
		// Primary teeth never report a furcation, whatever the location.
		if (m_Tooth.isPrimary()) {
			// Milchzahn
			return false;
		}

		int pn = m_Tooth.positionNumber();
		boolean uj = m_Tooth.isInUpperJaw();
		// Upper jaw allows positions 4, 6, 7 and 8; lower jaw only 6, 7 and 8. The loc argument
		// plays no part in this test.
		if (uj && pn != 8 && pn != 7 && pn != 6 && pn != 4) {
			// Incisivus, Caninus, Praemolar
			return false;
		}
		if (!uj && pn != 8 && pn != 7 && pn != 6) {
			// Incisivus, Caninus, Praemolar
			return false;
		}

		// Implants and impacted teeth are excluded even at a molar position.
		if (m_Tooth.isImplant() || m_Tooth.isImpacted()) {
			return false;
		}

		return true;
	}

	/**
	 * Liefert true stelle (loc) fuer eine messung (kind) ein Wert vorhanden sein darf nach einem
	 * typ (typ). Kann auch prüfen, ob eine Furkation nocht moeglich ist, wenn canHaveFurcation
	 * @param kind
	 * @param loc
	 * @return true wenn stelle fuer eine messung nach einem typ, eine wert hat false sonst
	 */
	public boolean canHaveMeasurement(PerioKindType kind, PerioLocType loc) {
		// Furcation first passes the tooth-level test, then the same table lookup as every other
		// kind.
		if ((kind == PerioKindType.FURCATION) && (!canHaveFurcation(loc))) {
			return false;
		}
		// Indexed by the current measurement type, so switching type can hide values that are
		// still stored in m_Measurments.
		return m_MsrAvailable[m_MeasurementType.intValue()][kind.intValue()][loc.intValue()];
	}

	/**
	 * Liefert den Messwert zu einer gegebenen Messart (PerioKindType) und Lage (Location)
	 * @param kind - die Messart
	 * @param loc - die Lage (Stelle, wo gemessen wurde)
	 * @return - den Messwert (-1, wenn an dieser Stelle nicht messbar)
	 */
	public int getMeasurement(PerioKindType kind, PerioLocType loc) {
		// Returns -1 for locations not valid under the current type, so callers comparing with > 0
		// skip them.
		if (!canHaveMeasurement(kind, loc)) {
			return -1;
		}
		int meas = m_Measurments[kind.intValue()][loc.intValue()];
		return meas;
	}

	/**
	 * Only pocket depth and recession carry deltas; the location is not checked.
	 */
	public boolean canHaveDelta(PerioKindType kind, PerioLocType loc) {
		if ((kind != PerioKindType.POCKET_DEPTH) && (kind != PerioKindType.RECESSION)) {
			return false;
		}
		return true;
	}

	public int getDelta(PerioKindType kind, PerioLocType loc) {
		if (!canHaveDelta(kind, loc)) {
			return 0;
		}
		int startMeas = m_DeltaStartMeasurements[kind.intValue()][loc.intValue()];
		int endMeas = m_DeltaEndMeasurements[kind.intValue()][loc.intValue()];

		// A zero on either side means not recorded, so no delta is reported. Example: start 5, end
		// 3 gives 2; start 5, end 0 gives 0.
		if ((startMeas == 0) || (endMeas == 0)) {
			return 0;
		}
		int delta = startMeas - endMeas;
		return delta;
	}

	/**
	 * setDeltaStartMeasurement()
	 *
	 * Sets a Delta at Start of Treatment to a given value for a localisation
	 *
	 * @param kind  the MeasurementKind
	 * @param loc   the PerioLoc of the sample
	 * @param value the value to be set
	 */
	public void setDeltaStartMeasurement(PerioKindType kind, PerioLocType loc, int value) {
		// Other kinds are ignored silently. An equal value returns before the sign check, and a
		// negative value leaves the old one in place without invalidating.
		if ((kind == PerioKindType.RECESSION) || (kind == PerioKindType.POCKET_DEPTH)) {
			int oldval = m_DeltaStartMeasurements[kind.intValue()][loc.intValue()];
			if (oldval == value) {
				return;
			}

			if (value < 0) {
				return;
			}
			m_DeltaStartMeasurements[kind.intValue()][loc.intValue()] = value;
			invalidate();
		}
	}

	/**
	 * setDeltaEndMeasurement()
	 *
	 * Sets a Delta at End of Treatment to a given value for a localisation
	 *
	 * @param kind  the MeasurementKind
	 * @param loc   the PerioLoc of the sample
	 * @param value the value to be set
	 */
	public void setDeltaEndMeasurement(PerioKindType kind, PerioLocType loc, int value) {
		// Same rules as the start setter: only recession and pocket depth, negatives are dropped,
		// and only a real change invalidates.
		if ((kind == PerioKindType.RECESSION) || (kind == PerioKindType.POCKET_DEPTH)) {
			int oldval = m_DeltaEndMeasurements[kind.intValue()][loc.intValue()];
			if (oldval == value) {
				return;
			}

			if (value < 0) {
				return;
			}
			m_DeltaEndMeasurements[kind.intValue()][loc.intValue()] = value;
			invalidate();
		}
	}

	/**
	 * setMeasurement()
	 *
	 * Sets a Measurement to a given value for a localisation
	 *
	 * @param kind  the MeasurementKind
	 * @param loc   the PerioLoc of the sample
	 * @param value the value to be set
	 */
	public void setMeasurement(PerioKindType kind, PerioLocType loc, int value) {

		// No range or availability check here, so a value can be stored at a location
		// getMeasurement will later report as -1.
		int oldval = m_Measurments[kind.intValue()][loc.intValue()];
		if (oldval == value) {
			return;
		}
		m_Measurments[kind.intValue()][loc.intValue()] = value;

		invalidate();

		// Reads furcation back through getMeasurement, so unavailable sites arrive as -1. Values
		// are then mirrored per quadrant, as in swapLoc, before the mouth is updated.
		if (kind == PerioKindType.FURCATION) {
			int fb = getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_B);
			int fl = getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_L);
			int fd = getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_D);
			int fm = getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_M);

			int q = Tooth.quadrantNumber(m_Tooth.toothnumber());
			if ((q == 2) || (q == 3)) {
				int t = fm;
				fm = fd;
				fd = t;
			}
			if ((q == 3) || (q == 4)) {
				int t = fb;
				fb = fl;
				fl = t;
			}

			// Called on every changed furcation value, after invalidate() has already run.
			m_Tooth.getMouth().updateFurcationConditions(fb, fl, fd, fm, m_Tooth);
		}
	}

	/**
	 * clear()
	 *
	 * Clears perio data and puts in base measurement
	 *
	 * @param type the MeasurementType to be set.
	 */
	public void clear(MeasurementType type) {
		// Fresh arrays replace the old ones, so a reference held from before keeps the old data.
		// Every cell starts at zero, which counts as empty.
		m_MeasurementType = type;
		m_Measurments = new int[PerioKindType.size][];
		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind.next()) {
			m_Measurments[kind.intValue()] = new int[PerioLocType.size];
			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next()) {
				m_Measurments[kind.intValue()][loc.intValue()] = 0;
			}
		}
		m_DeltaStartMeasurements = new int[PerioKindType.size][];
		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind.next()) {
			m_DeltaStartMeasurements[kind.intValue()] = new int[PerioLocType.size];
			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next()) {
				m_DeltaStartMeasurements[kind.intValue()][loc.intValue()] = 0;
			}
		}
		m_DeltaEndMeasurements = new int[PerioKindType.size][];
		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind.next()) {
			m_DeltaEndMeasurements[kind.intValue()] = new int[PerioLocType.size];
			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next()) {
				m_DeltaEndMeasurements[kind.intValue()][loc.intValue()] = 0;
			}
		}

		m_Mobility = 0;
		m_SubGingeval = false;
		m_SupraGingeval = false;

		m_AttachedGingiva = 0;

		// Invalidates even when nothing was set before, so a new Perio starts out invalidated.
		invalidate();
	}

	/**
	 * hasPerioData()
	 *
	 * Check whether the Tooth contains Periodontitis Data
	 *
	 * @return True if Data exists
	 */
	public boolean hasPerioData() {
		// A null measurement array means clear() never ran; this is checked before the loop so it
		// cannot index a null array.
		boolean hasdata = false;
		if (m_Measurments == null) {
			return false;
		}
		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind.next()) {
			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next()) {
				if (m_Measurments != null && kind != null && loc != null) {
					// Reads the raw array regardless of the measurement type, so values hidden by
					// the current type still count as data.
					if (m_Measurments[kind.intValue()][loc.intValue()] > 0) {
						return true;
					}
				}
			}
		}

		// The scalar fields count as data when mobility or attached gingiva is above zero or
		// either deposit flag is set.
		if (m_Mobility > 0 || m_SubGingeval || m_SupraGingeval || m_AttachedGingiva > 0)
			return true;

		return false;
	}

	/**
	 * Perio()
	 *
	 * The Constructor initializes all attributes
	 *
	 * @param tooth : the tooth it is contained in
	 */
	@SuppressWarnings("static-access")
	public Perio(Tooth tooth) {
		/* statische Tabellen belegen. */
		m_LocToString = new String[PerioLocType.size];
		// The static tables are rewritten by each instance; they must be filled before clear()
		// runs, because later lookups rely on them.
		m_LocToString[PerioLocType.PERIO_B.intValue()] = "b";
		m_LocToString[PerioLocType.PERIO_L.intValue()] = "l";
		m_LocToString[PerioLocType.PERIO_D.intValue()] = "d";
		m_LocToString[PerioLocType.PERIO_M.intValue()] = "m";
		m_LocToString[PerioLocType.PERIO_MB.intValue()] = "mb";
		m_LocToString[PerioLocType.PERIO_DB.intValue()] = "db";
		m_LocToString[PerioLocType.PERIO_ML.intValue()] = "ml";
		m_LocToString[PerioLocType.PERIO_DL.intValue()] = "dl";

		swapMD[PerioLocType.PERIO_DB.intValue()] = PerioLocType.PERIO_MB;
		swapMD[PerioLocType.PERIO_MB.intValue()] = PerioLocType.PERIO_DB;
		swapMD[PerioLocType.PERIO_DL.intValue()] = PerioLocType.PERIO_ML;
		swapMD[PerioLocType.PERIO_ML.intValue()] = PerioLocType.PERIO_DL;
		swapMD[PerioLocType.PERIO_M.intValue()] = PerioLocType.PERIO_D;
		swapMD[PerioLocType.PERIO_D.intValue()] = PerioLocType.PERIO_M;
		swapMD[PerioLocType.PERIO_L.intValue()] = PerioLocType.PERIO_L;
		swapMD[PerioLocType.PERIO_B.intValue()] = PerioLocType.PERIO_B;

		swapBL[PerioLocType.PERIO_DB.intValue()] = PerioLocType.PERIO_DL;
		swapBL[PerioLocType.PERIO_DL.intValue()] = PerioLocType.PERIO_DB;
		swapBL[PerioLocType.PERIO_MB.intValue()] = PerioLocType.PERIO_ML;
		swapBL[PerioLocType.PERIO_ML.intValue()] = PerioLocType.PERIO_MB;
		swapBL[PerioLocType.PERIO_B.intValue()] = PerioLocType.PERIO_L;
		swapBL[PerioLocType.PERIO_L.intValue()] = PerioLocType.PERIO_B;
		swapBL[PerioLocType.PERIO_D.intValue()] = PerioLocType.PERIO_D;
		swapBL[PerioLocType.PERIO_M.intValue()] = PerioLocType.PERIO_M;

		/* Tabelle der zulaessigen Messstellen anlegen (Typ, Kind, Loc) */
		m_MsrAvailable = new boolean[MeasurementType.size][][];
		for (int t = 0; t < m_MsrAvailable.length; t++) {
			m_MsrAvailable[t] = new boolean[PerioKindType.size][];
			for (int k = 0; k < m_MsrAvailable[t].length; k++)
				m_MsrAvailable[t][k] = new boolean[PerioLocType.size];
		}
		PerioKindType[] kinds1 = new PerioKindType[] { PerioKindType.POCKET_DEPTH, PerioKindType.BLEEDING,
				PerioKindType.RECESSION, PerioKindType.SUPPURATION, PerioKindType.ATTACHED_GINGIVA };
		for (int i = 0; i < kinds1.length; i++) {
			int k = kinds1[i].intValue();
			int t;

			t = MeasurementType.TWO_POINT.intValue();
			// This line replaces the row allocated just above, so the earlier allocation is
			// dropped for TWO_POINT only.
			m_MsrAvailable[t][k] = new boolean[PerioLocType.size];
			m_MsrAvailable[t][k][PerioLocType.PERIO_D.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_M.intValue()] = true;

			t = MeasurementType.FOUR_POINT.intValue();
			m_MsrAvailable[t][k][PerioLocType.PERIO_D.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_M.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_B.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_L.intValue()] = true;

			// Six-point skips plain D and M and uses the four corner sites together with B and L.
			t = MeasurementType.SIX_POINT.intValue();
			m_MsrAvailable[t][k][PerioLocType.PERIO_B.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_L.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_DB.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_DL.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_MB.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_ML.intValue()] = true;
		}
		// Furcation and plaque use the same four sites, B, L, D and M, under every measurement
		// type.
		PerioKindType[] kinds2 = new PerioKindType[] { PerioKindType.FURCATION, PerioKindType.PLAQUE };
		for (int i = 0; i < kinds2.length; i++) {
			int k = kinds2[i].intValue();
			for (MeasurementType type = MeasurementType.FIRST; type != null; type = (MeasurementType) type.next()) {
				int t = type.intValue();
				m_MsrAvailable[t][k][PerioLocType.PERIO_D.intValue()] = true;
				m_MsrAvailable[t][k][PerioLocType.PERIO_M.intValue()] = true;
				m_MsrAvailable[t][k][PerioLocType.PERIO_B.intValue()] = true;
				m_MsrAvailable[t][k][PerioLocType.PERIO_L.intValue()] = true;
			}
		}

		/* Zahn merken */
		m_Tooth = tooth;
		// This constructor always starts at six-point, replacing the FOUR_POINT field default.
		clear(m_MeasurementType.SIX_POINT);
	}

	/**
	 * Perio()
	 *
	 * The Constructor initializes all attributes
	 *
	 * @param tooth : the tooth it is contained in
	 */
	@SuppressWarnings("static-access")
	public Perio(Tooth tooth, MeasurementType def) {
		/* statische Tabellen belegen. */
		m_LocToString = new String[PerioLocType.size];
		m_LocToString[PerioLocType.PERIO_B.intValue()] = "b";
		m_LocToString[PerioLocType.PERIO_L.intValue()] = "l";
		m_LocToString[PerioLocType.PERIO_D.intValue()] = "d";
		m_LocToString[PerioLocType.PERIO_M.intValue()] = "m";
		m_LocToString[PerioLocType.PERIO_MB.intValue()] = "mb";
		m_LocToString[PerioLocType.PERIO_DB.intValue()] = "db";
		m_LocToString[PerioLocType.PERIO_ML.intValue()] = "ml";
		m_LocToString[PerioLocType.PERIO_DL.intValue()] = "dl";

		swapMD[PerioLocType.PERIO_DB.intValue()] = PerioLocType.PERIO_MB;
		swapMD[PerioLocType.PERIO_MB.intValue()] = PerioLocType.PERIO_DB;
		swapMD[PerioLocType.PERIO_DL.intValue()] = PerioLocType.PERIO_ML;
		swapMD[PerioLocType.PERIO_ML.intValue()] = PerioLocType.PERIO_DL;
		swapMD[PerioLocType.PERIO_M.intValue()] = PerioLocType.PERIO_D;
		swapMD[PerioLocType.PERIO_D.intValue()] = PerioLocType.PERIO_M;
		swapMD[PerioLocType.PERIO_L.intValue()] = PerioLocType.PERIO_L;
		swapMD[PerioLocType.PERIO_B.intValue()] = PerioLocType.PERIO_B;

		swapBL[PerioLocType.PERIO_DB.intValue()] = PerioLocType.PERIO_DL;
		swapBL[PerioLocType.PERIO_DL.intValue()] = PerioLocType.PERIO_DB;
		swapBL[PerioLocType.PERIO_MB.intValue()] = PerioLocType.PERIO_ML;
		swapBL[PerioLocType.PERIO_ML.intValue()] = PerioLocType.PERIO_MB;
		swapBL[PerioLocType.PERIO_B.intValue()] = PerioLocType.PERIO_L;
		swapBL[PerioLocType.PERIO_L.intValue()] = PerioLocType.PERIO_B;
		swapBL[PerioLocType.PERIO_D.intValue()] = PerioLocType.PERIO_D;
		swapBL[PerioLocType.PERIO_M.intValue()] = PerioLocType.PERIO_M;

		/* Tabelle der zulaessigen Messstellen anlegen (Typ, Kind, Loc) */
		m_MsrAvailable = new boolean[MeasurementType.size][][];
		for (int t = 0; t < m_MsrAvailable.length; t++) {
			m_MsrAvailable[t] = new boolean[PerioKindType.size][];
			for (int k = 0; k < m_MsrAvailable[t].length; k++)
				m_MsrAvailable[t][k] = new boolean[PerioLocType.size];
		}
		PerioKindType[] kinds1 = new PerioKindType[] { PerioKindType.POCKET_DEPTH, PerioKindType.BLEEDING,
				PerioKindType.RECESSION, PerioKindType.SUPPURATION, PerioKindType.ATTACHED_GINGIVA };
		for (int i = 0; i < kinds1.length; i++) {
			int k = kinds1[i].intValue();
			int t;

			t = MeasurementType.TWO_POINT.intValue();
			m_MsrAvailable[t][k] = new boolean[PerioLocType.size];
			m_MsrAvailable[t][k][PerioLocType.PERIO_D.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_M.intValue()] = true;

			t = MeasurementType.FOUR_POINT.intValue();
			m_MsrAvailable[t][k][PerioLocType.PERIO_D.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_M.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_B.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_L.intValue()] = true;

			t = MeasurementType.SIX_POINT.intValue();
			m_MsrAvailable[t][k][PerioLocType.PERIO_B.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_L.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_DB.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_DL.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_MB.intValue()] = true;
			m_MsrAvailable[t][k][PerioLocType.PERIO_ML.intValue()] = true;
		}
		PerioKindType[] kinds2 = new PerioKindType[] { PerioKindType.FURCATION, PerioKindType.PLAQUE };
		for (int i = 0; i < kinds2.length; i++) {
			int k = kinds2[i].intValue();
			for (MeasurementType type = MeasurementType.FIRST; type != null; type = (MeasurementType) type.next()) {
				int t = type.intValue();
				m_MsrAvailable[t][k][PerioLocType.PERIO_D.intValue()] = true;
				m_MsrAvailable[t][k][PerioLocType.PERIO_M.intValue()] = true;
				m_MsrAvailable[t][k][PerioLocType.PERIO_B.intValue()] = true;
				m_MsrAvailable[t][k][PerioLocType.PERIO_L.intValue()] = true;
			}
		}

		/* Zahn merken */
		m_Tooth = tooth;
		// The caller picks the starting type; otherwise it matches the one-argument constructor.
		clear(def);
	}

	/**
	 * Marks the owning tooth before setting the local flag; m_Tooth must not be null at this
	 * point.
	 */
	public void invalidate() {
		m_Tooth.invalidateTooth();
		m_Invalidated = true;
	}

	public boolean hasSubGingeval() {
		return m_SubGingeval;
	}

	public boolean hasSupraGingeval() {
		return m_SupraGingeval;
	}

	public void setSubGingeval(boolean v) {
		m_SubGingeval = v;
		invalidate();
	}

	public void setSupraGingeval(boolean v) {
		m_SupraGingeval = v;
		invalidate();
	}

	public int getMobility() {
		return m_Mobility;
	}

	public void setMobility(int m) {
		m_Mobility = m;
		invalidate();
	}

	public int getAttachedGingiva() {
		return m_AttachedGingiva;
	}

	public void setAttachedGingiva(int m) {
		m_AttachedGingiva = m;
		invalidate();
	}

	/**
	 * Returns true whatever the stored values; hasPerioData checks the actual contents.
	 */
	public boolean containsData() {
		return true;
	}

	public boolean containsRecessionData() {
		for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next()) {
			// Only counts locations valid under the current type, since unavailable ones read as
			// -1.
			if (getMeasurement(PerioKindType.RECESSION, loc) > 0)
				return true;
		}
		return false;
	}

	public boolean isPerioInvalidated() {
		return m_Invalidated;
	}

	/**
	 * Unavailable sites read as -1, so the result is -1 when no furcation is possible at all.
	 */
	public int getMaxFurcation() {
		int m1 = Math.max(getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_B),
				getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_L));
		int m2 = Math.max(getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_D),
				getMeasurement(PerioKindType.FURCATION, PerioLocType.PERIO_M));

		return Math.max(m1, m2);
	}

	/**
	 * Clears the local flag only; the tooth's own invalidation state is not touched here.
	 */
	public void unvalidatePerio() {
		m_Invalidated = false;
	}

	public Tooth getTooth() {
		return m_Tooth;
	}

}
