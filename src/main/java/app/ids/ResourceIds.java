/*
 * Holds three resource identifiers as static, non-final int fields that any code may reassign.
 */
package app.ids;

/**
 * Resource identifiers.
 */
public abstract class ResourceIds {
  public static int firstResourceId = 2131361982;
  public static int secondResourceId = 2131362089;

  public static int thirdResourceId = 2131362149;
}
