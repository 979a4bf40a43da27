/*
 * Gathers device details as text and a cached hash of the app's signing certificate. getDeviceInfo
 * joins Wi-Fi data from WifiManager, the MAC from getMacAddress and several Build fields into one
 * semicolon-separated string. getSignatureHash computes its value once and keeps it in static
 * fields that every later call returns.
 */
package app.live;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DeviceInfo {
    /**
     * Null means not yet computed. After the first call it holds a string, even when the lookup
     * failed.
     */
    public static String signatureHash = null;
    public static String lastSignature = "";

    /**
     * If any RuntimeException is thrown while reading Wi-Fi info, such as a null manager or
     * connection info, the empty result set here is returned.
     */
    public static String getDeviceInfo(Context context) {
        String result = "";
        try {
            WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            String macAddress = getMacAddress();
            // The IP arrives as an int and is converted to dotted text by Formatter.
            String localIp = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            result = "MAC: " + macAddress + "; BSSID: " + wifiInfo.getBSSID() + "; SSID:" + wifiInfo.getSSID() + "; IP (local): " + localIp +
            "; MODEL: " + Build.MODEL + "; HARDWARE: " + Build.HARDWARE + "; DEVICE: " + Build.DEVICE + "; DISPLAY: " + Build.DISPLAY +
            "; FINGERPRINT: " + Build.FINGERPRINT + "; HOST: " + Build.HOST + "; ID: " + Build.ID;
        } catch (RuntimeException ex) {}
        
        return result;
    }

    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String macAddress = "";
            Iterator<NetworkInterface> iterator = interfaces.iterator();
            while (iterator.hasNext()) {
                NetworkInterface intf = iterator.next();
                // Only interfaces named wlan0 that have a hardware address count. If there are
                // none, the result is the empty string.
                if (!intf.getName().equalsIgnoreCase("wlan0") || intf.getHardwareAddress() == null) continue;
                for (int i = 0; i < intf.getHardwareAddress().length; i++) {
                    // Masking with 0xFF turns negative bytes positive: byte -1 gives "ff", and
                    // byte 10 gives "a", which is padded to "0a". Each byte is upper-cased and
                    // followed by a colon, so two bytes give "0A:FF:".
                    String str = Integer.toHexString(intf.getHardwareAddress()[i] & 0xFF);
                    if (str.length() == 1) str = "0" + str;
                    macAddress = macAddress + str.toUpperCase() + ":";
                }
            }
            return macAddress;
        }
        catch (SocketException ex) {
            ex.printStackTrace();
            // A SocketException from listing interfaces gives "0" instead of an address.
            return "0";
        }
    }

    public static String getSignatureHash(Context context) {
        if (DeviceInfo.signatureHash == null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                for (Signature sgn : info.signatures) {
                    // "SHA" selects SHA-1. Each signer overwrites lastSignature, so when there are
                    // several signers only the last one's digest is kept.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(sgn.toByteArray());
                    DeviceInfo.lastSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                    Log.e("DEBUG", "SIGNATURE: " + DeviceInfo.lastSignature);
                }
            } catch (Exception ex) {}
            // Base64.DEFAULT ends its output with a newline, which trim removes. If an exception
            // occurred, whatever lastSignature already held is cached.
            DeviceInfo.signatureHash = DeviceInfo.lastSignature.trim();
        }
        return DeviceInfo.signatureHash;
    }
}
