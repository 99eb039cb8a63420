/*
 * Holds one font entry and a comparator ordering entries by descending priority, then by code read
 * as a signed 4-bit value.
 */
package jp.zensatec.libebook.book;

import java.util.Comparator;

class PreFontInfo
{
  public String code;
  public String fileName;
  public String name;
  private byte[] nativeEbixFileName;
  public int priority;

  public static class Sorter
    implements Comparator<PreFontInfo>
  {
    @Override
    public int compare(PreFontInfo o1, PreFontInfo o2)
    {
      if (o2.priority == o1.priority)
      {
        // codes are single hex digits; 8..F sort as negative values
        int oc = Integer.parseInt(o2.code, 16);
        int oc1 = Integer.parseInt(o1.code, 16);
        // Thus, at equal priority, "F" (-1) sorts before "0" (0), and "7" comes last.
        if (oc1 >= 8) 
          oc1 -= 16;
        if (oc >= 8) 
          oc -= 16;
        return oc1 - oc;
      }
      return o2.priority - o1.priority;
    }
  }
}
