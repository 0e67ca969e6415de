/*
 * Orders values by asking each wrapped comparator in turn and returning the first non-zero answer,
 * so later comparators only break ties left by earlier ones.
 */
package com.zalrilio.updownmeter.util;

import com.zalrilio.updownmeter.ArgumentNullException;

import java.util.Comparator;

public class ChainedComparator<T> implements Comparator<T>
{
   private Comparator<T>[] _comparators;

   @SuppressWarnings("unchecked")
   public ChainedComparator(Comparator<T>... comparators)
   {
      if (comparators == null)
         throw new ArgumentNullException("comparators");

      _comparators = comparators;
   }

   @Override
   public int compare(T object1, T object2)
   {
      // With an empty comparator array the loop never runs, so every pair compares as equal (0).
      int result = 0;
      for(Comparator<T> comparator : _comparators)
      {
         result = comparator.compare(object1, object2);
         if (result != 0)
            return result;
      }
      return result;
   }
}
