/*
 * Groups int constants with arrays of attribute ids; every field is static and non-final, and
 * array elements can also be overwritten at run time.
 */
package app.ids;

/**
 * Attribute index constants and attribute id arrays.
 */
public abstract class StyleableAttributes {
  /**
   * unsetValue and zeroValue have no initializer, so both hold the int default 0.
   */
  public static int unsetValue;
  public static int enabledFlag = 1;
  public static int modeTwo = 2;
  public static int zeroValue;
  public static int defaultFlag = 1;
  /**
   * firstAttrIds and seventhAttrIds both begin with the same id.
   */
  public static int[] firstAttrIds = { 16843173, 16843551, 16844359, 2130968617, 2130968849 };

  public static int[] secondAttrIds = {
      2130968814, 2130968815, 2130968816, 2130968817,
      2130968818, 2130968819, 2130968820
  };

  public static int[] thirdAttrIds = {
      16844082, 16844083, 16844095, 16844143,
      16844144, 2130968812, 2130968821, 2130968822,
      2130968823, 2130969140
  };

  /**
   * fifthAttrIds is fourthAttrIds with its middle id removed.
   */
  public static int[] fourthAttrIds = { 16842755, 16842960, 16842961 };
  public static int[] fifthAttrIds = { 16842755, 16842961 };
  public static int[] sixthAttrIds = {
      16843165, 16843166, 16843169, 16843170, 16843171,
      16843172, 16843265, 16843275, 16844048,
      16844049, 16844050, 16844051
  };

  public static int[] seventhAttrIds = { 16843173, 16844052 };
}
