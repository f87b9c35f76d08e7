/*
 * Binary size units, each holding its byte count as a power of 1024, with convert rescaling a
 * count from one unit to another.
 */
package com.soltevo.offtap;

import java.io.Serializable;

/**
 * Represents units of measurement from bytes (as the base unit) to Petabytes.
 */
public enum Size implements Serializable
{

   BYTE(0),
   KILOBYTE(1),
   MEGABYTE(2),
   GIGABYTE(3),
   TERABYTE(4),
   PETABYTE(5);

   private static final long BASE = 1024;
   private long sizeInBytes;

   private Size(final int exponent)
   {
      sizeInBytes = (long) Math.pow(BASE, exponent);
   }
   
   public long getBytes()
   {
      return sizeInBytes;
   }

   public static long convert(final long value, final Size from, final Size to)
   {
      // Multiplies before dividing and truncates: convert(1536, BYTE, KILOBYTE) gives 1, and
      // convert(1, GIGABYTE, MEGABYTE) gives 1024.
      return (value * from.getBytes()) / to.getBytes();
   }
   
   public static long convert(final int value, final Size from, final Size to)
   {
      return convert((long) value, from, to);
   }

}
