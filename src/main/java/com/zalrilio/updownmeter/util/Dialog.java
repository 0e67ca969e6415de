/*
 * A static helper that builds and shows an AlertDialog in one call. Each button gets its own
 * listener that carries a fixed Result, so the callback learns which button closed the dialog
 * without looking at the button index.
 */
package com.zalrilio.updownmeter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a message in an AlertDialog with an OK button, or OK and Cancel, and tells the callback
 * which one was pressed.
 */
public final class Dialog
{
   public static enum DialogType
   {
      Ok, OkCancel
   }

   public static enum Result
   {
      Ok, Cancel
   }

   public static interface ICallback
   {
      public void onDialogDismissed(Result result);
   }

   /**
    * The private constructor keeps the class from being created; every member is static.
    */
   private Dialog()
   {
      // unused
   }

   /**
    * The callback may be null, when the caller only shows a message.
    */
   public static void show(Activity context, DialogType type, CharSequence title, CharSequence text, ICallback callback)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(text)
            .setPositiveButton(android.R.string.ok, getListener(callback, Result.Ok));
      // Only OkCancel adds the negative button; any other type, null included, gives a dialog with
      // just OK.
      if (type == DialogType.OkCancel)
         builder.setNegativeButton(android.R.string.cancel, getListener(callback, Result.Cancel));
      builder.show();
   }

   private static DialogInterface.OnClickListener getListener(final ICallback callback, final Result result)
   {
      return new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            // A null callback is allowed: the click still closes the dialog and nothing is
            // reported.
            if (callback != null)
               callback.onDialogDismissed(result);
         }
      };
   }
}
