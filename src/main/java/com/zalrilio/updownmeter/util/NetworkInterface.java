/*
 * Reads the cumulative received and sent byte counters of the mobile and Wi-Fi links and reports
 * whether each link is up. Each instance tries its candidate kernel interface names until a
 * directory under /sys/class/net is readable, remembers that name, and reads the counters from its
 * statistics files. When no such directory exists, the mobile variant calls TrafficStats through
 * reflection instead. Link state comes from ConnectivityManager, queried with the instance's id.
 * The placeholder instance reports available but never connected, so it is never returned as the
 * active interface.
 */
package com.zalrilio.updownmeter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.zalrilio.updownmeter.Environment;
import com.zalrilio.updownmeter.UpDownMeterApplication;
import com.zalrilio.updownmeter.model.Direction;
import com.zalrilio.updownmeterlib.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class NetworkInterface
{
   public static final int UNSUPPORTED = -1;

   private static final String BASE_PATH = "/sys/class/net/";

   private static final String RX_PATH = "/statistics/rx_bytes";

   private static final String TX_PATH = "/statistics/tx_bytes";

   /**
    * Candidates are tried in array order, and the first one whose directory is readable wins.
    */
   private static final String[] MOBILE_INTERFACE_NAMES = { "pdp0", "ppp0", "rmnet0" };

   private static final String[] WIFI_INTERFACE_NAMES = { "eth0", "eth1", "athwlan0", "tiwlan0", "wlan0" };

   private static final String[] UNSUPPORTED_INTERFACE_NAMES = { "wontfindme" };

   public static final NetworkInterface MOBILE = new Mobile();

   public static final NetworkInterface WIFI =
         new NetworkInterface((byte) ConnectivityManager.TYPE_WIFI, R.string.networkinterface_wifi,
               WIFI_INTERFACE_NAMES);

   public static final NetworkInterface UNSUPPORTED_NIC =
         new NetworkInterface((byte) UNSUPPORTED, R.string.networkinterface_unsupported, UNSUPPORTED_INTERFACE_NAMES)
         {
            @Override
            public boolean isAvailable(Context context)
            {
               return true;
            }

            @Override
            public boolean isConnected(Context context)
            {
               return false;
            }
         };

   /**
    * GetByID indexes this array directly and GetActiveInterface walks it in order, so the order
    * matters: mobile is checked for a connection before Wi-Fi.
    */
   public static final NetworkInterface[] SUPPORTED_INTERFACES = new NetworkInterface[] {
         NetworkInterface.MOBILE, NetworkInterface.WIFI, NetworkInterface.UNSUPPORTED_NIC };

   /**
    * Static cache from path to File, shared by every instance, so repeated counter reads reuse the
    * same File object.
    */
   private static Hashtable<String, File> _FILE_TABLE = new Hashtable<String, File>();

   private static class Mobile extends NetworkInterface
   {
      public Mobile()
      {
         super((byte) ConnectivityManager.TYPE_MOBILE, R.string.networkinterface_mobile, MOBILE_INTERFACE_NAMES);
         // On Froyo and later, looks up TrafficStats reflectively and keeps its mobile counter
         // methods for use when no interface directory is found. On older versions both fields
         // stay null.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
               try
               {
                  Class<?> trafficStats = Class.forName("android.net.TrafficStats");
                  for (Method m : trafficStats.getMethods())
                  {
                     if (m.getName().equals("getMobileRxBytes"))
                        GETMOBILERXBYTES = m;
                     if (m.getName().equals("getMobileTxBytes"))
                        GETMOBILETXBYTES = m;
                  }
               }
               catch (ClassNotFoundException e)
               {
                  UpDownMeterApplication.LogError(e);
               }
      }

      /**
       * Stays null if the lookup failed or the platform is older than Froyo. Invoking it then
       * throws, and the caller falls back to -1.
       */
      private Method GETMOBILERXBYTES;

      private Method GETMOBILETXBYTES;

      @Override
      public long getBytes(Direction direction)
      {
         // -1 marks an unreadable counter. Any reflection failure, including a null method, is
         // swallowed and leaves this value in place.
         long value = -1;
         if (getInterfaceName() == null)
         {
            try
            {
               // invoke(null) calls the static method. The boxed result is turned into text and
               // parsed back into a long.
               value = Long.valueOf((direction.equals(Direction.IN) ? GETMOBILERXBYTES : GETMOBILETXBYTES).invoke(
                     null).toString());
            }
            catch (Exception ex)
            {
            }
         }
         else
            value = super.getBytes(direction);
         return value;
      }

      @Override
      public boolean trafficReadable()
      {
         boolean result = false;
         // When no interface directory exists, a TrafficStats reading of -1 is treated as
         // unreadable, and any other value as readable.
         if (getInterfaceName() == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
         {
            try
            {
               long value = Long.valueOf(GETMOBILERXBYTES.invoke(null).toString());
               UpDownMeterApplication.LogDebug("NetworkInterface.trafficReadable(): " + value);
               result = !(value == -1);
            }
            catch (Exception ex)
            {
               UpDownMeterApplication.LogError(ex);
            }
         }
         else
            result = super.trafficReadable();
         return result;
      }
   }

   public static String[] getAvailableInterfaceNames()
   {
      return getCachedFile(BASE_PATH).list();
   }

   /**
    * Returns the first connected entry in array order, or null when none is connected.
    */
   public static NetworkInterface GetActiveInterface(Context context)
   {
      for (NetworkInterface ni : SUPPORTED_INTERFACES)
         if (ni.isConnected(context))
            return ni;
      return null;
   }

   /**
    * Ids outside 0 to length-1 throw a RuntimeException. With three entries, the valid ids are 0,
    * 1 and 2.
    */
   public static NetworkInterface GetByID(byte id) throws IllegalArgumentException
   {
      if (id < 0 || id > SUPPORTED_INTERFACES.length - 1)
         throw new RuntimeException("unknown NetworkInterface id: " + id);

      return SUPPORTED_INTERFACES[id];
   }

   /**
    * Creates the File the first time a path is requested and returns that same object afterwards.
    */
   private static File getCachedFile(String path)
   {
      if (!_FILE_TABLE.containsKey(path))
         _FILE_TABLE.put(path, new File(path));
      return _FILE_TABLE.get(path);
   }

   /**
    * Filled lazily by getInterfaceName. While no candidate is readable it stays null, so discovery
    * runs again on every call until one appears.
    */
   private String _interfaceName = null;

   private final byte _Id;

   private final int _resId;

   private final String[] _POSSIBLE_INTERFACE_NAMES;

   protected NetworkInterface(byte id, int resId, String[] possibleInterfaceNames)
   {
      super();

      _Id = id;
      _resId = resId;

      // On the emulator, the mobile instance probes only eth0 instead of its usual candidate list.
      if (Environment.IS_EMULATOR && id == ConnectivityManager.TYPE_MOBILE)
         _POSSIBLE_INTERFACE_NAMES = new String[] { "eth0" };
      else
         _POSSIBLE_INTERFACE_NAMES = possibleInterfaceNames;
   }

   private String discoverInterfaceName()
   {
      String result = null;

      for (String name : _POSSIBLE_INTERFACE_NAMES)
      {
         String path = BASE_PATH + name;
         File f = new File(path);
         // Only the interface directory is checked for readability, not its statistics files.
         if (f.canRead())
         {
            result = name;
            break;
         }
      }

      return result;
   }

   protected String getInterfaceName()
   {
      if (_interfaceName == null)
         _interfaceName = discoverInterfaceName();
      return _interfaceName;
   }

   public CharSequence getText(Context context)
   {
      CharSequence result;
      try
      {
         result = context.getText(_resId);
      }
      catch (Exception ex)
      {
         // If the resource lookup fails, falls back to a placeholder text that contains the
         // resource id.
         result = "ERROR" + _resId;
      }
      return result;
   }

   public long getBytes(Direction direction)
   {
      long result = -1;

      RandomAccessFile raf = null;
      try
      {
         // Example: wlan0 with Direction.IN gives /sys/class/net/wlan0/statistics/rx_bytes. If no
         // name was found, the path contains "null", canRead fails, and -1 is returned.
         String path = BASE_PATH + getInterfaceName() + (direction == Direction.IN ? RX_PATH : TX_PATH);
         File f = getCachedFile(path);
         if (f.canRead())
         {
            try
            {
               raf = new RandomAccessFile(f, "r");
               // Parses the first line as a decimal count. Read or parse errors are logged and
               // leave -1.
               result = Long.valueOf(raf.readLine());
            }
            catch (Exception ex)
            {
               UpDownMeterApplication.LogError(ex.getMessage());
            }
         }
      }
      finally
      {
         // Closes the file even when reading failed, and ignores errors raised while closing.
         if (raf != null)
            try
            {
               raf.close();
            }
            catch (IOException ignore) { }
      }
      return result;
   }

   public byte getId()
   {
      return _Id;
   }

   public boolean isAvailable(Context context)
   {
      boolean result = false;
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // The id is used as the ConnectivityManager network type. A null NetworkInfo yields false.
      NetworkInfo info = cm.getNetworkInfo(getId());
      if (info != null)
         result = info.isAvailable();
      return result;
   }

   public boolean isConnected(Context context)
   {
      boolean result = false;
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getNetworkInfo(getId());
      if (info != null)
         result = info.isConnected();
      return result;
   }

   @Override
   public String toString()
   {
      return super.toString() + " Id: " + _Id;
   }

   public boolean trafficReadable()
   {
      // Unlike getInterfaceName, this rescans the candidates on every call without caching, so it
      // reflects the current state.
      return discoverInterfaceName() != null;
   }
}
