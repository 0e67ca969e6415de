/*
 * Pairs a value with a converter so that toString returns the converter's text. WrapArray wraps
 * each element of an array with one shared converter.
 */
package com.zalrilio.updownmeter.util;

import java.lang.reflect.Array;

public class TextWrapper<T>
{
   public static interface IToTextConverter<T>
   {
      public CharSequence toText(T value);
   }

   public T Value;

   private IToTextConverter<T> _converter;

   public TextWrapper(T value, IToTextConverter<T> converter)
   {
      super();
      this.Value = value;
      this._converter = converter;
   }

   @Override
   public String toString()
   {
      return _converter.toText(Value).toString();
   }

   @SuppressWarnings("unchecked")
   public static <T> TextWrapper<T>[] WrapArray(T[] array, IToTextConverter<T> converter)
   {
      final TextWrapper<T>[] result =
            (TextWrapper<T>[]) Array.newInstance(new TextWrapper<T>(null, null).getClass(), array.length);
      int index = 0;
      for (T item : array)
         result[index++] = new TextWrapper<T>(item, converter);
      return result;
   }
}
