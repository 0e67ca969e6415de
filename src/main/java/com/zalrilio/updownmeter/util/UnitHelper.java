/*
 * Converts byte counts to and from decimal units (kB, MB, GB, powers of 1000) and binary units
 * (KiB, MiB, GiB, powers of 1024). A static block fills two tables that map each unit to its
 * symbol and to its multiplier. Formatting divides by the multiplier with half-up rounding, and
 * the iec flag picks which unit family is searched. The class can also choose a readable unit
 * automatically, or the largest unit that divides a value exactly.
 */
package com.zalrilio.updownmeter.util;

import android.util.Pair;

import com.zalrilio.updownmeter.ArgumentException;

import java.math.BigDecimal;
import java.util.Hashtable;

public final class UnitHelper
{
   public static final String SYMBOL_BYTE = "B";

   public static final String SYMBOL_KILOBYTE = "kB";

   public static final String SYMBOL_KIBIBYTE = "KiB";

   public static final String SYMBOL_MEGABYTE = "MB";

   public static final String SYMBOL_MEBIBYTE = "MiB";

   public static final String SYMBOL_GIGABYTE = "GB";

   public static final String SYMBOL_GIBIBYTE = "GiB";

   public static enum Unit
   {
      Byte, KiloByte, KibiByte, MegaByte, MebiByte, GigaByte, GibiByte;

      public long getBytes(long value)
      {
         long factor = FACTOR_TABLE.get(this).longValue();
         // Dividing before multiplying catches overflow. For GibiByte the factor is 1073741824, so
         // any value above 8589934591 throws.
         if ((Long.MAX_VALUE / factor) < value)
            throw new ArgumentException("value", "value too big. result does not fit into long");

         return factor * value;
      }
   }

   /**
    * Both families run from smallest to largest unit. getAutoString relies on this ascending
    * order, and the exact-unit search walks it backwards.
    */
   private static final Unit[] IEC_UNITS = new Unit[] { Unit.Byte, Unit.KibiByte, Unit.MebiByte, Unit.GibiByte };

   private static final Unit[] NON_IEC_UNITS = new Unit[] { Unit.Byte, Unit.KiloByte, Unit.MegaByte, Unit.GigaByte };

   private static final BigDecimal BYTE_FACTOR = new BigDecimal(1);

   private static final BigDecimal KILO_FACTOR = new BigDecimal(1000);

   private static final BigDecimal KIBI_FACTOR = new BigDecimal(1024);

   private static final BigDecimal MEGA_FACTOR = KILO_FACTOR.multiply(KILO_FACTOR);

   private static final BigDecimal MEBI_FACTOR = KIBI_FACTOR.multiply(KIBI_FACTOR);

   private static final BigDecimal GIGA_FACTOR = MEGA_FACTOR.multiply(KILO_FACTOR);

   private static final BigDecimal GIBI_FACTOR = MEBI_FACTOR.multiply(KIBI_FACTOR);

   private static final Hashtable<Unit, String> SYMBOL_TABLE = new Hashtable<Unit, String>();

   private static final Hashtable<Unit, BigDecimal> FACTOR_TABLE = new Hashtable<Unit, BigDecimal>();

   static
   {
      SYMBOL_TABLE.put(Unit.Byte, SYMBOL_BYTE);
      SYMBOL_TABLE.put(Unit.KiloByte, SYMBOL_KILOBYTE);
      SYMBOL_TABLE.put(Unit.KibiByte, SYMBOL_KIBIBYTE);
      SYMBOL_TABLE.put(Unit.MegaByte, SYMBOL_MEGABYTE);
      SYMBOL_TABLE.put(Unit.MebiByte, SYMBOL_MEBIBYTE);
      SYMBOL_TABLE.put(Unit.GigaByte, SYMBOL_GIGABYTE);
      SYMBOL_TABLE.put(Unit.GibiByte, SYMBOL_GIBIBYTE);

      FACTOR_TABLE.put(Unit.Byte, BYTE_FACTOR);
      FACTOR_TABLE.put(Unit.KiloByte, KILO_FACTOR);
      FACTOR_TABLE.put(Unit.KibiByte, KIBI_FACTOR);
      FACTOR_TABLE.put(Unit.MegaByte, MEGA_FACTOR);
      FACTOR_TABLE.put(Unit.MebiByte, MEBI_FACTOR);
      FACTOR_TABLE.put(Unit.GigaByte, GIGA_FACTOR);
      FACTOR_TABLE.put(Unit.GibiByte, GIBI_FACTOR);
   }

   private UnitHelper()
   {
      // unused
   }

   public static String getAutoString(long bytes, boolean iec)
   {
      Unit[] units;
      if (iec)
         units = IEC_UNITS;
      else
         units = NON_IEC_UNITS;

      for (Unit u : units)
      {
         // Picks the first unit in which the value is at most 100 units, showing no decimals from
         // 10 units upward and one decimal below that. Example: 5000 bytes, non-IEC: 5000/1
         // exceeds 100 and 5000/1000 is 5, giving "5.0 kB". Negative counts always land in bytes.
         if (bytes / FACTOR_TABLE.get(u).longValue() <= 100)
            return getString(bytes, u, bytes / FACTOR_TABLE.get(u).longValue() >= 10 ? 0 : 1);
      }
      // Values above 100 of the largest unit fall through to here. Because the quotient exceeds
      // 100, the scale chosen is 0.
      Unit u;
      if (iec)
         u = Unit.GibiByte;
      else
         u = Unit.GigaByte;
      return getString(bytes, u, bytes / FACTOR_TABLE.get(u).longValue() < 10 ? 1 : 0);
   }

   public static String getString(long bytes, Unit unit, int scale)
   {
      return convert(bytes, unit, scale) + " " + SYMBOL_TABLE.get(unit);
   }

   public static String getString(Unit unit)
   {
      return SYMBOL_TABLE.get(unit);
   }

   public static BigDecimal convert(long bytes, Unit unit, int scale)
   {
      // Exact decimal division, rounded half up to the given number of places. Example: 1536 bytes
      // in KibiByte at scale 1 is 1.5.
      return new BigDecimal(bytes).divide(FACTOR_TABLE.get(unit), scale, BigDecimal.ROUND_HALF_UP);
   }

   public static Pair<Unit, Long> getGreatestPossibleUnitWithoutRemainder(Unit unit, long value, boolean iec)
   {
      // Converts to bytes first and then searches. Example: 2048 KiloByte is 2048000 bytes, which
      // gives (KiloByte, 2048) in non-IEC mode and (KibiByte, 2000) in IEC mode.
      long bytes = value * FACTOR_TABLE.get(unit).longValue();
      return getGreatestPossibleUnitWithoutRemainder(bytes, iec);
   }

   public static Pair<Unit, Long> getGreatestPossibleUnitWithoutRemainder(long bytes, boolean iec)
   {
      Unit[] units;
      if (iec)
         units = IEC_UNITS;
      else
         units = NON_IEC_UNITS;
      BigDecimal bdBytes = BigDecimal.valueOf(bytes);
      // Walks from the largest unit down and returns the first one that leaves zero remainder.
      // Example: 3145728 bytes in IEC mode gives (MebiByte, 3). Zero bytes gives the largest unit
      // with 0, since zero divides evenly.
      for (int index = units.length - 1; index >= 0; index--)
         if (bdBytes.remainder(FACTOR_TABLE.get(units[index])).equals(BigDecimal.ZERO))
            return new Pair<Unit, Long>(units[index], bdBytes.divide(FACTOR_TABLE.get(units[index])).longValue());
      return new Pair<Unit, Long>(Unit.Byte, bytes);
   }
}
