package ru.dallanor.gamma.otdr;

import java.lang.reflect.Method;

/**
 * Looks up addSuppressed by reflection. Where the lookup or call fails, the other throwable is
 * silently dropped.
 */
public final class ThrowableCompat
{

   // Adds a suppressed exception via reflection; any failure is ignored
   public static void addSuppressed(Throwable self, Throwable other)
   {
      try
      {
         Method mth = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
         mth.invoke(self, other);
      }
      catch (Exception ignore)
      {
      }
   }
}
