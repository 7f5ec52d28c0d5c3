/*
 * Static logging facility with numeric levels from 1 (error) to 7 (dump); a message is written
 * only when m_dumpLevel is at least its level. The short wrappers add the GPS or MDM tag and go
 * through the LOG_* methods to WriteLog, which splits long messages. WriteLogPart sends each part
 * to the native G.panJni logger when it is ready, and otherwise to WriteLogNoJNI, which appends to
 * gp.log in logDir and also writes to the Android log. The level is persisted through G.reg, and
 * the file handle and failure flag are static state shared by every caller.
 */
package com.norvefen.globalprotect.util;

import com.norvefen.globalprotect.G;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Log
{
   /**
    * Opened lazily by WriteLogNoJNI; CloseLogFile nulls it so the next write reopens the file in
    * append mode.
    */
   public static FileWriter logFile;
   public static final int  DUMP_LEVEL_ERROR   = 1;
   public static final int  DUMP_LEVEL_WARNING = 2;
   public static final int  DUMP_LEVEL_FLOW    = 3;
   public static final int  DUMP_LEVEL_KEY_POINT    = 4;
   public static final int  DUMP_LEVEL_INFO    = 5;
   public static final int  DUMP_LEVEL_DEBUG   = 6;
   public static final int  DUMP_LEVEL_DUMP    = 7;
   /**
    * The maximum part size WriteLog sends in one call.
    */
   public static final int  MAX_LOG_MESSAGE_SIZE = 4068;
   /**
    * The default of 6 suppresses level 7, and SetDumpLevel also caps at 6, so LOG_DUMP, DUMP and
    * LOG_LOUD write nothing unless this field is assigned directly.
    */
   public static int        m_dumpLevel        = DUMP_LEVEL_DEBUG;
   public static boolean    m_mitmEnabled      = true;
   public static boolean    mbDebugIt = false;
   static boolean    psCheckEnabled = false;
   /**
    * Once set, file writes stop for the life of the process, but messages still reach the Android
    * log.
    */
   static boolean    logFailed = false;
   /**
    * Must be set through SetFileDir before the first file write, because the file path is built
    * from it when the file is first opened.
    */
   static String     logDir = "";
   private static final String GPS_TAG = "GPS";
   private static final String MDM_TAG = "MDM";

   public static void CheckProcessInstances()
   {
      // Does nothing unless psCheckEnabled is true, which it is not by default.
      if (psCheckEnabled)
      {
         try
         {
            Process process = Runtime.getRuntime().exec("/system/bin/ps");
            InputStreamReader isr = new InputStreamReader(process.getInputStream());
            BufferedReader reader = new BufferedReader(isr);
            char[] buffer = new char[5000];
            StringBuilder builder = new StringBuilder();
            int count = 0;
            while((count = reader.read(buffer)) > 0)
            {
               builder.append(buffer, 0, count);
            }
            reader.close();
            // Waits for the process only after its output has been fully read, so the child
            // process cannot block on a full pipe.
            process.waitFor();
            String psOut = builder.toString();
            // Counts matches in the ps output: the second search starts 10 characters past the
            // first match, and the method returns when there are zero or one; with two or more it
            // writes a line to the log file.
            int index = psOut.indexOf(".globalprotect");
            if (-1 != index)
            {
               index = psOut.indexOf(".globalprotect", index + 10);
               if (-1 == index)
               {
                  // only one instance we are good
                  return;
               }
            }
            else
            {
               // nothing to check
               return;
            }
            WriteLogNoJNI(GPS_TAG, "asdffdasdfasdf");
         }
         catch (IOException | InterruptedException e)
         {
         }
      }
   }

   public static void CloseLogFile()
   {

      try
      {
         if (null != logFile)
         {
            logFile.close();
            logFile = null;
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }

   public static void DEBUG(String line)
   {
      LOG_DEBUG(GPS_TAG, line);
   }

   public static void DUMP(String line)
   {
      LOG_DUMP(GPS_TAG, line);
   }

   public static void ERROR(String line)
   {
      LOG_ERROR(GPS_TAG, line);
   }

   public static void FLOW(String line)
   {
      LOG_FLOW(GPS_TAG, line);
   }

   public static int GetDumpLevel()
   {
      return m_dumpLevel;
   }

   public static String GetFileDir()
   {
      return logDir;
   }

   public static String GetSourceLineNumberInfo()
   {
      String ret = "";
      if (mbDebugIt)
      {
         // Frame 4 is counted from getStackTrace's own frame, so it points at a caller several
         // levels up; adding or removing a wrapper layer changes which frame is reported.
         ret = Thread.currentThread().getStackTrace()[4].getFileName() + ":" + Thread.currentThread().getStackTrace()[4].getLineNumber() + ",";
      }
      return ret;
   }

   public static void INFO(String line)
   {
      LOG_INFO(GPS_TAG, line);
   }

   /**
    *
    * @return true if mitm proxy is enabled.
    */
   static public boolean IsMITMEnabled()
   {
      return m_mitmEnabled;
   }

   public static void LOG_DEBUG(String tag, String line)
   {
      if (LogLevelAllowed(DUMP_LEVEL_DEBUG))
      {
         WriteLog(DUMP_LEVEL_DEBUG, tag, line);
      }
   }

   public static void LOG_DUMP(String tag, String line)
   {
      if (LogLevelAllowed(DUMP_LEVEL_DUMP))
      {
         WriteLog(DUMP_LEVEL_DUMP, tag, line);
      }
   }

   public static void LOG_ERROR(String tag, String line)
   {
      if (LogLevelAllowed(DUMP_LEVEL_ERROR))
      {
         WriteLog(DUMP_LEVEL_ERROR, tag, line);
      }
   }

   public static void LOG_FLOW(String tag, String line)
   {
      if (LogLevelAllowed(DUMP_LEVEL_FLOW))
      {
         WriteLog(DUMP_LEVEL_FLOW, tag, line);
      }
   }

   public static void LOG_INFO(String tag, String line)
   {
      if (LogLevelAllowed(DUMP_LEVEL_INFO))
      {
         WriteLog(DUMP_LEVEL_INFO, tag, line);
      }
   }

   public static void LOG_KEYPOINT(String line)
   {
      if (LogLevelAllowed(DUMP_LEVEL_KEY_POINT))
      {
         WriteLog(DUMP_LEVEL_KEY_POINT, GPS_TAG, line);
      }

   }

   public static void LOG_LOUD(String line)
   {
      LOG_DUMP(GPS_TAG, line);
   }

   public static void LOG_WARNING(String tag, String line)
   {
      if (LogLevelAllowed(DUMP_LEVEL_WARNING))
      {
         WriteLog(DUMP_LEVEL_WARNING, tag, line);
      }
   }

   public static boolean LogLevelAllowed(int level)
   {
      // With level 6, levels 1 through 6 pass; a level of 0 or below blocks everything, ERROR
      // included.
      return m_dumpLevel >= level;
   }

   public static void MDMDEBUG(String line)
   {
      LOG_DEBUG(MDM_TAG, line);
   }

   public static void MDMERROR(String line)
   {
      LOG_ERROR(MDM_TAG, line);
   }

   public static void MDMINFO(String line)
   {
      LOG_INFO(MDM_TAG, line);
   }

   public static void PrintExceptionStack(Exception e)
   {
      StringWriter err = new StringWriter();
      e.printStackTrace(new PrintWriter(err));
      Log.DEBUG(err.toString());
   }

   public static void SetDumpLevel(int level)
   {
      // Values above 6 are clamped to 6, lower values are stored as given, and the result is
      // persisted through G.reg.
      m_dumpLevel = level;
      if (m_dumpLevel > DUMP_LEVEL_DEBUG)
      {
         m_dumpLevel = DUMP_LEVEL_DEBUG;
      }

      G.reg.saveDumpLevel(m_dumpLevel);
   }

   public static void SetFileDir(String newDir)
   {
      logDir = newDir;
   }

   public static void WARNING(String line)
   {
      LOG_WARNING(GPS_TAG, line);
   }

   //
   // messages longer than MAX_LOG_MESSAGE_SIZE are written in parts
   //
   public static void WriteLog(int level, String tag, String message)
   {
      // Splits recursively: a 10000-character message becomes parts of 4068, 4068 and 1864
      // characters, and WriteLogPart adds a newline to each one.
      if (message.length() > MAX_LOG_MESSAGE_SIZE)
      {
         WriteLogPart(level, tag, message.substring(0, MAX_LOG_MESSAGE_SIZE));
         WriteLog(level, tag, message.substring(MAX_LOG_MESSAGE_SIZE));
      }
      else
      {
         WriteLogPart(level, tag, message);
      }
   }

   synchronized public static void WriteLogNoJNI(String tag, String message)
   {
      if (! logFailed )
      {
         try
         {
            // Opens logDir + "/gp.log" in append mode on first use.
            if (null == logFile)
            {
               logFile = new FileWriter(logDir + "/gp.log", true);
            }
            if (null != logFile)
            {
               try
               {
                  // Flushing after each write keeps the file current; write errors are printed but
                  // do not set logFailed.
                  logFile.write(message);
                  logFile.flush();
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
            else
            {
               logFailed = true;
               System.out.print("null == logfile, ERROR ****************************\n");
               return;
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
            // A failure to open sets logFailed, so later calls do not try to open the file again.
            logFailed = true;
         }
      }
      // After the file attempt, the message also goes to the Android log at warning level.
      android.util.Log.w(tag, message);
   }

   public static void WriteLogPart(int level, String tag, String message)
   {
      try
      {
         //
         // Make sure end of line is \n to be consistent
         //
         if (!message.endsWith("\n"))
         {
            // Adding a missing newline gives both sinks one line per part.
            message += "\n";
         }
         if (G.isPanJniReady())
         {
            G.panJni.WriteLog(level, message, tag, 0);
         }
         else
         {
            WriteLogNoJNI(tag, message);
         }
      }
      catch (Exception e)
      {
         // Any failure, including in the native logger, falls back to the file with only the
         // exception message, not the original text.
         WriteLogNoJNI(tag, "Exception:" + e.getMessage() + "\n");
      }
   }


   public static String filterOutPasswd(String message)
   {
      String result = "";
      // The patterns are greedy and have no DOTALL flag:
      // "<passwd>a</passwd><x/><passwd>b</passwd>" collapses into a single "<passwd>***</passwd>",
      // and a value that spans lines is not masked.
      String regex = "<passwd>(.*)</passwd>";
      String replace = "<passwd>***</passwd>";
      result = message.replaceAll(regex, replace);

      regex = "<secure-id>(.*)</secure-id>";
      replace = "<secure-id>***</secure-id>";
      result = result.replaceAll(regex, replace);

      regex = "<passcode>(.*)</passcode>";
      replace = "<passcode>***</passcode>";
      result = result.replaceAll(regex, replace);

      regex = "<saved-passwd>(.*)</saved-passwd>";
      replace = "<saved-passwd>***</saved-passwd>";
      result = result.replaceAll(regex, replace);

      regex = "<new-password>(.*)</new-password>";
      replace = "<new-password>***</new-password>";
      result = result.replaceAll(regex, replace);

      return result;
   }

   public static void initDumpLevel()
   {
      // Reads the persisted level, defaulting to 6, and calls SetDumpLevel only when it differs,
      // which also clamps the value and saves it again.
      int level = G.reg.getSavedDumpLevel(DUMP_LEVEL_DEBUG);
      if (level != Log.m_dumpLevel)
      {
         Log.SetDumpLevel(level);
      }
   }


   /**
    * An instance method that reads the static failure flag.
    */
   public boolean isLogFailed()
   {
      return logFailed;
   }
}
