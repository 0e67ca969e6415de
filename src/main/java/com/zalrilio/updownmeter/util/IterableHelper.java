/*
 * Static helpers that walk an Iterable once and apply a caller-supplied callback to each item:
 * keeping the matching items in a new list, finding the first match, mapping each item, or folding
 * all items into an accumulator that starts from a seed.
 */
package com.zalrilio.updownmeter.util;

import com.zalrilio.updownmeter.ArgumentNullException;

import java.util.ArrayList;
import java.util.List;

public final class IterableHelper
{
   public static interface ICondition<T>
   {
      public boolean evaluate(T item);
   }

   public static interface IReducer<FROM, TO>
   {
      public TO reduce(TO current, FROM item);
   }

   public static interface IMapper<FROM, TO>
   {
      public TO map(FROM current);
   }

   private IterableHelper()
   {
      // unused
   }

   public static <T> ArrayList<T> Filter(Iterable<T> items, ICondition<T> condition)
   {
      ArrayList<T> result = new ArrayList<T>();
      for (T item : items)
         if (condition.evaluate(item))
            result.add(item);
      return result;
   }

   /**
    * Unlike the other helpers, this one checks its arguments first and throws
    * ArgumentNullException instead of failing inside the loop.
    */
   public static <T> T FindFirst(Iterable<T> items, ICondition<T> condition) throws ArgumentNullException
   {
      if (items == null)
         throw new ArgumentNullException("items");

      if (condition == null)
         throw new ArgumentNullException("condition");

      for (T item : items)
         if (condition.evaluate(item))
            return item;
      // Null means no item matched, but it is also returned when the matching item is itself null.
      return null;
   }

   public static <FROM, TO> List<TO> Map(Iterable<FROM> items, IMapper<FROM, TO> mapper)
   {
      ArrayList<TO> result = new ArrayList<TO>();
      for (FROM item : items)
         result.add(mapper.map(item));
      return result;
   }

   /**
    * Folds from left to right. With items 1, 2, 3, seed 0 and an adding reducer, total goes 0, 1,
    * 3, 6. An empty iterable returns the seed unchanged.
    */
   public static <T> T Reduce(Iterable<T> items, T seed, IReducer<T, T> reducer)
   {
      T total = seed;
      for (T item : items)
         total = reducer.reduce(total, item);

      return total;
   }

   public static <FROM, TO> TO ReduceTo(Iterable<FROM> items, TO seed, IReducer<FROM, TO> reducer)
   {
      TO total = seed;
      for (FROM item : items)
         total = reducer.reduce(total, item);

      return total;
   }
}
