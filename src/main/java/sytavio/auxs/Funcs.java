/*
 * Static bit helpers that test, set and clear flag bits in int patterns, taking either raw ints or
 * the int value of AreaType and MaskType constants. The checkMask, getBit and in* predicates all
 * reduce to a bitwise AND of the two values. checkMask and getBit compare the result with zero,
 * while the in* region tests route through maskBit and require a result greater than zero. Trim
 * and IIf are small string and conditional helpers kept alongside them.
 */
package sytavio.auxs;

import sytavio.enums.AreaType;
import sytavio.enums.MaskType;

public final class Funcs
{

  /**
   * Strips only the space character from both ends, one character per loop pass, so tabs and other
   * whitespace remain. An all-space string ends as empty, and a null argument throws
   * NullPointerException at startsWith.
   */
  public static String Trim(String s)
  {
    while (s.startsWith(" "))
      s = s.substring(1, s.length());
    while (s.endsWith(" "))
      s = s.substring(0, s.length() - 1);

    return s;
  }

  /**
   * Both int arguments are evaluated before the call, so unlike the ?: operator this cannot skip
   * computing the unused part.
   */
  public static int IIf(boolean value, int truePart, int falsePart)
  {
    if (value)
      return truePart;

    return falsePart;
  }

  /**
   * bitNumber is applied as a mask, not as a bit position: maskBit(6, 2) returns 2, whereas
   * treating 2 as a position would select the value 4.
   */
  public static int maskBit(int value, int bitNumber) {
    return value & bitNumber;
  }

  public static int maskBit(int value, AreaType area) {
    return value & area.intValue();
  }

  public static boolean checkMask(AreaType val, MaskType mask_type)
  {
    return (val.intValue() & mask_type.intValue()) != 0;
  }

  public static boolean checkMask(AreaType val, int mask)
  {
    return (val.intValue() & mask) != 0;
  }

  public static boolean checkMask(AreaType val, AreaType mask)
  {
    return (val.intValue() & mask.intValue()) != 0;
  }

  public static boolean checkMask(int val, MaskType mask_type)
  {
    return (val & mask_type.intValue()) != 0;
  }

  public static boolean checkMask(int val, AreaType area) {
    return (val & area.intValue()) != 0;
  }

  public static boolean getBit(AreaType pattern, AreaType mask) {
    return (pattern.intValue() & mask.intValue()) != 0;
  }

  public static boolean getBit(int pattern, AreaType mask) {
    return (pattern & mask.intValue()) != 0;
  }

  public static boolean getBit(int pattern, int area) {
    return (pattern & area) != 0;
  }

  public static int setBit(int pattern, AreaType area) {
    return pattern | area.intValue();
  }

  public static int setBit(int pattern, int area) {
    return pattern | area;
  }

  /**
   * Clears every bit set in area's value: pattern 0b1011 with an area value of 0b0010 gives
   * 0b1001. removeBit does the same with a raw int.
   */
  public static int clrBit(int pattern, AreaType area) {
    return pattern & ~(area.intValue());
  }

  public static int removeBit(int pattern, int area) {
    return pattern & ~area;
  }

  public static boolean inApex(AreaType area) {
    return maskBit(area.intValue(), MaskType.ROOT_MASK.intValue()) > 0;
  }

  public static boolean inApex(int area) {
    return maskBit(area, MaskType.ROOT_MASK.intValue()) > 0;
  }

  public static boolean inRootSurface(int area) {
    return maskBit(area, MaskType.ROOT_SURFACE_MASK.intValue()) > 0;
  }

  public static boolean inSoftTissue(int area) {
    return maskBit(area, MaskType.SOFT_TISSUE_MASK.intValue()) > 0;
  }

  public static boolean inRootSurface(AreaType area) {
    return maskBit(area.intValue(), MaskType.ROOT_SURFACE_MASK.intValue()) > 0;
  }

  public static boolean inCrown(AreaType area) {
    return maskBit(area.intValue(), MaskType.CROWN_MASK.intValue()) > 0;
  }

  public static boolean inCrown(int area) {
    return maskBit(area, MaskType.CROWN_MASK.intValue()) > 0;
  }
};
