/*
 * Logs an uncaught exception, allows one automatic restart attempt tracked by a flag in G.reg, and
 * then passes the exception on to the thread default handler if one is installed. The flag lives
 * in G.reg rather than in this object, so it is read from there on every crash and decides which
 * branch runs.
 */
package com.norvefen.globalprotect.util;

import com.norvefen.globalprotect.G;

public class GPUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
   private static final String TAG = "GPUncaughtException";
   public static final String UNCAUGHT_EXCEPTION_HANDLER = "uncaughtExceptionHandler";

   public GPUncaughtExceptionHandler()
   {
   }

   private void logUncaughtException(Thread thread, final Throwable throwable)
   {
      throwable.printStackTrace();
      android.util.Log.e(TAG, String.format("Uncaught exception happened on thread %s: %s : %s", thread.getName(), throwable.getMessage(), throwable.toString()));
   }

   private void restartApp()
   {
   }

   @Override
   public void uncaughtException(Thread thread, final Throwable throwable)
   {
      logUncaughtException(thread, throwable);
      if (!G.reg.isAutoRestartAttempted())
      {
         // The flag is set before the restart attempt, so any later crash takes the else branch.
         G.reg.setAutoRestartAttempted(true);
         restartApp();
      }
      else
      {
         android.util.Log.e(TAG, "NOT to auto restart app after uncaught exception since it's already tried once....");
      }
      // the platform's handler ends the process
      Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      // When no default handler is installed, handling ends here.
      if (defaultHandler != null)
      {
         defaultHandler.uncaughtException(thread, throwable);
      }
   }
}
