/*
 * Defines the fixed set of chart status actions as singleton constants of an EnumeratedType
 * subclass, and a dental note stores a constant's value as its action ID. NONE is built with the
 * explicit value 0, while every other constant uses the no-argument constructor and takes whatever
 * value the EnumeratedType no-argument constructor assigns. Both constructors are private, so the
 * constants declared here are the only instances. fromInt and fromString map a stored integer or a
 * string back to one of these constants through EnumeratedType's lookups keyed by
 * ActionType.class.
 */
package sytavio.enums;

/**
 * The status actions of the chart; the value is stored as the action ID of a dental note.
 */
public final class ActionType extends EnumeratedType
{
  /**
   * If ActionType instances are serialized, Java serialization checks this value when reading them
   * back, and a changed value makes previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = 2L;

  /**
   * The only constant whose value is fixed here rather than left to the superclass; 0 is the
   * action ID stored for it.
   */
  public static final ActionType NONE = new ActionType(0);
  /**
   * From here on no value is passed, so each constant's value comes from the EnumeratedType
   * no-argument constructor. Stored action IDs are these values, so check how that constructor
   * assigns them before inserting, removing or reordering constants.
   */
  public static final ActionType ABRASION = new ActionType();
  public static final ActionType ABUTMENT_CERAMIC_CONVENTIONAL = new ActionType();
  public static final ActionType ABUTMENT_FULL_CAST_ADHESIVE = new ActionType();
  public static final ActionType ABUTMENT_FULL_CAST_CONVENTIONAL = new ActionType();
  public static final ActionType ABUTMENT_INLAY_CERAMIC = new ActionType();
  public static final ActionType ABUTMENT_INLAY_METAL = new ActionType();
  public static final ActionType ABUTMENT_METAL_CERAMIC_ADHESIVE = new ActionType();
  public static final ActionType ABUTMENT_METAL_CERAMIC_CONVENTIONAL = new ActionType();
  public static final ActionType ABUTMENT_ONLAY_CERAMIC = new ActionType();
  public static final ActionType ABUTMENT_ONLAY_METAL = new ActionType();
  public static final ActionType ABUTMENT_PARTIAL_VENEER = new ActionType();
  public static final ActionType ABUTMENT_PROVISIONAL = new ActionType();
  public static final ActionType ABUTMENT_RESIN_BONDED_ADHESIVE = new ActionType();
  public static final ActionType ABUTMENT_RESIN_BONDED_CONVENTIONAL = new ActionType();
  public static final ActionType ABUTMENT_TELESCOPIC_CONVENTIONAL = new ActionType();
  public static final ActionType ALL_CARIES_EXCAVATION = new ActionType();
  public static final ActionType ALL_PERMANENT_TEETH = new ActionType();
  public static final ActionType ALL_PRIMARY_TEETH = new ActionType();
  public static final ActionType APIC_ACUTE = new ActionType();
  public static final ActionType APIC_CHRONIC = new ActionType();
  public static final ActionType APIC_CHRONIC_REMOVE = new ActionType();
  public static final ActionType CARIES = new ActionType();
  public static final ActionType CARIES_ARRESTED = new ActionType();
  public static final ActionType CARIES_DENTIN = new ActionType();
  public static final ActionType CARIES_ENAMEL = new ActionType();
  public static final ActionType CARIES_EXCAVATION = new ActionType();
  public static final ActionType CARIES_INCIPIENT_1 = new ActionType();
  public static final ActionType CARIES_INCIPIENT_2 = new ActionType();
  public static final ActionType CARIES_PULPAL = new ActionType();
  public static final ActionType CARIES_RESTORABLE = new ActionType();
  public static final ActionType CARIES_SICCA = new ActionType();
  public static final ActionType CROWN_CERAMIC = new ActionType();
  public static final ActionType CROWN_FRACTURE = new ActionType();
  public static final ActionType CROWN_FULL_CAST = new ActionType();
  public static final ActionType CROWN_METAL_CERAMIC = new ActionType();
  public static final ActionType CROWN_MISSING = new ActionType();
  public static final ActionType CROWN_PREFABRICATED_METAL = new ActionType();
  public static final ActionType CROWN_QUARTER = new ActionType();
  public static final ActionType CROWN_RESIN_BONDED = new ActionType();
  public static final ActionType CROWN_RESIN_COMPOSITE = new ActionType();
  public static final ActionType CROWN_RESIN_VENEER = new ActionType();
  public static final ActionType CROWN_ROOT_FRACTURE = new ActionType();
  public static final ActionType CROWN_TELESCOPIC = new ActionType();
  public static final ActionType CROWN_TEMPORARY = new ActionType();
  public static final ActionType CROWN_VENEER = new ActionType();
  public static final ActionType DEFECT = new ActionType();
  public static final ActionType DEFECT_MARGINAL = new ActionType();
  public static final ActionType DEFECT_PROFYCLACTIC = new ActionType();
  public static final ActionType DEFECT_RESTORABLE = new ActionType();
  public static final ActionType DENTURE_FULL = new ActionType();
  public static final ActionType DENTURE_OVERDENTURE = new ActionType();
  public static final ActionType DENTURE_OVERDENTURE_ABUTMENT_AMALGAM = new ActionType();
  public static final ActionType DENTURE_OVERDENTURE_ABUTMENT_RESIN_COMPOSITE = new ActionType();
  public static final ActionType DENTURE_OVERDENTURE_ABUTMENT_TELESCOPIC = new ActionType();
  public static final ActionType DENTURE_PARTIAL = new ActionType();
  public static final ActionType ERUPTING_PERMANENT = new ActionType();
  public static final ActionType ERUPTING_PRIMARY = new ActionType();
  public static final ActionType EXISTS_PERMANENT = new ActionType();
  public static final ActionType EXISTS_PRIMARY = new ActionType();
  public static final ActionType FILLING_AMALGAM = new ActionType();
  public static final ActionType FILLING_CERAMIC_INLAY = new ActionType();
  public static final ActionType FILLING_CERAMIC_ONLAY = new ActionType();
  public static final ActionType FILLING_COMPOSITE = new ActionType();
  public static final ActionType FILLING_GLASIONOMER = new ActionType();
  public static final ActionType FILLING_INLAY = new ActionType();
  public static final ActionType FILLING_ONLAY = new ActionType();
  public static final ActionType FILLING_PREVENTIVE_RESIN = new ActionType();
  public static final ActionType FILLING_RESIN_COMPOSITE_INLAY = new ActionType();
  public static final ActionType FILLING_RESIN_COMPOSITE_ONLAY = new ActionType();
  public static final ActionType FILLING_TEMPORARY = new ActionType();
  public static final ActionType FISSURE_SEALING = new ActionType();
  public static final ActionType IMPACTED = new ActionType();
  public static final ActionType IMPLANT = new ActionType();
  public static final ActionType MENU_NOTE = new ActionType();
  public static final ActionType MESIAL_DRIFT = new ActionType();
  public static final ActionType MISSING = new ActionType();
  public static final ActionType OVERHANG = new ActionType();
  public static final ActionType OVERHANG_MARGINAL = new ActionType();
  public static final ActionType OVERHANG_RESTORABLE = new ActionType();
  public static final ActionType PERIO_MEASUREMENT = new ActionType();
  public static final ActionType PERIO_SUBGINGEVAL = new ActionType();
  public static final ActionType PERIO_SUPRAGINGEVAL = new ActionType();
  public static final ActionType PONTIC_CERAMIC = new ActionType();
  public static final ActionType PONTIC_FULL_CAST = new ActionType();
  public static final ActionType PONTIC_METAL_CERAMIC = new ActionType();
  public static final ActionType PONTIC_PROVISIONAL = new ActionType();
  public static final ActionType PONTIC_RESIN_BONDED = new ActionType();
  public static final ActionType POST_AND_CORE = new ActionType();
  public static final ActionType PULPITIS = new ActionType();
  public static final ActionType PULP_NECROSIS = new ActionType();
  public static final ActionType RECURRING = new ActionType();
  public static final ActionType RECURRING_ARRESTED = new ActionType();
  public static final ActionType RECURRING_DENTIN = new ActionType();
  public static final ActionType RECURRING_ENAMEL = new ActionType();
  public static final ActionType RECURRING_PULPAL = new ActionType();
  public static final ActionType RECURRING_RESTORABLE = new ActionType();
  public static final ActionType REMOVE_BRIDGE = new ActionType();
  public static final ActionType REMOVE_CROWN = new ActionType();
  public static final ActionType REMOVE_INLAY = new ActionType();
  public static final ActionType REMOVE_OVERHANG = new ActionType();
  public static final ActionType REMOVE_POST_AND_CORE = new ActionType();
  public static final ActionType REMOVE_RESTORATION = new ActionType();
  public static final ActionType REMOVE_SUB_GINGEVAL = new ActionType();
  public static final ActionType REMOVE_SUPRA_GINGEVAL = new ActionType();
  public static final ActionType RESET_TEETH = new ActionType();
  public static final ActionType RETENTION_PINS = new ActionType();
  public static final ActionType ROOT_CARIES = new ActionType();
  public static final ActionType ROOT_FILLING_FULL = new ActionType();
  public static final ActionType ROOT_FILLING_HALF = new ActionType();
  public static final ActionType ROOT_FILLING_OVER_APEX = new ActionType();
  public static final ActionType ROOT_FILLING_REMOVE = new ActionType();
  public static final ActionType ROOT_FILLING_TEMPORARY = new ActionType();
  public static final ActionType ROOT_FRACTURE = new ActionType();
  public static final ActionType ROOT_RESECTION = new ActionType();
  public static final ActionType ROOT_TIP = new ActionType();
  public static final ActionType SENSITIVITY_HYPER = new ActionType();
  public static final ActionType SENSITIVITY_MINUS = new ActionType();
  public static final ActionType SENSITIVITY_PLUS = new ActionType();
  public static final ActionType TEMPORARY_BRIDGE = new ActionType();


  /**
   * Used by every constant except NONE; it only calls the superclass constructor, which chooses
   * the value.
   */
  private ActionType()
  {
    super();
  }

  /**
   * Used only for NONE to fix its value at 0; being private, it keeps other code from creating
   * instances with arbitrary values.
   */
  private ActionType(int value)
  {
    super(value);
  }

  /**
   * Turns a stored action ID back into its constant by calling EnumeratedType.fromInt with
   * ActionType.class as the key, then casting the result. The outcome for an integer that matches
   * no constant is decided by that lookup, and a null result passes through the cast unchanged.
   */
  public static ActionType fromInt(int x)
  {
    return (ActionType) EnumeratedType.fromInt(ActionType.class, x);
  }

  /**
   * Same lookup keyed by ActionType.class but by string; which strings match a constant is decided
   * by EnumeratedType.fromString. This method only casts the result, and a null passes through
   * unchanged.
   */
  public static ActionType fromString(String s)
  {
    return (ActionType) EnumeratedType.fromString(ActionType.class, s);
  }

}
