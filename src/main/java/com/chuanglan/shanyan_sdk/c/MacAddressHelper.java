/*
 * Reads the device's Wi-Fi hardware address as text, choosing the source by Android version:
 * WifiManager connection info below 6.0, the sysfs address file of wlan0 on 6.x, and the wlan0
 * NetworkInterface from 7.0 on. Each helper catches its own failures and getMacAddress swallows
 * any remaining exception, so callers get a string, an empty string, or null rather than an
 * exception.
 */
package com.chuanglan.shanyan_sdk.c;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 获取mac地址工具类
 */
public class MacAddressHelper {

    /**
     * 从 sys 文件 获取到wlan0地址 MAC地址
     */
    private static String readWlan0Address() {
        // Stays empty when the file cannot be opened or read, while readLine gives null for an
        // empty file.
        String result = "";
        FileReader fr = null;
        BufferedReader in = null;
        try {
            fr = new FileReader(new File("/sys/class/net/wlan0/address"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            if (null != fr) {
                in = new BufferedReader(fr);
                result = in.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each reader is closed in its own try so a failure closing one does not skip the
            // other.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != fr) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 获取 MAC 地址
     * @param context
     */
    public static String getMacAddress(Context context) {
        String macAddress = "";
        try {
            // A failing helper leaves macAddress at its empty default because the catch below
            // ignores the exception.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {               //6.0
                macAddress = getMacAddressFromWifi(context);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {   //7.0
                macAddress = readWlan0Address();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                macAddress = getMacAddressFromInterfaces();
            }
        } catch (Exception ignored) {

        }
        return macAddress;
    }

    /**
     * 遍历拿出 mac 地址
     */
    private static String getMacAddressFromInterfaces() {
        try {
            List<NetworkInterface> ns = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nInterface : ns) {
                String interfacesName = nInterface.getName();
                if (interfacesName.equalsIgnoreCase("wlan0")) {
                    byte[] mac = nInterface.getHardwareAddress();
                    // The first interface named wlan0 decides the result; without a hardware
                    // address the method returns an empty string without looking further.
                    if (mac == null) return "";
                    StringBuilder buffer = new StringBuilder();
                    for (byte aByte : mac) {
                        // %02X prints a byte as two uppercase hex digits, negatives as unsigned,
                        // so -1 becomes FF; the trailing colon is removed afterwards, turning
                        // bytes 0x0A, 0xFF into "0A:FF".
                        buffer.append(String.format("%02X:", aByte));
                    }
                    if (buffer.length() > 0) {
                        buffer.deleteCharAt(buffer.length() - 1);
                    }
                    return buffer.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 从WiFi获取的mac地址
     * @param context
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getMacAddressFromWifi(Context context) {
        if (context == null) {
            return "";
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return "";
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wm.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unavailable connection info yields null here, unlike the empty string for a null context
        // or WifiManager.
        if (wifiInfo == null) return null;
        String mac = wifiInfo.getMacAddress();
        // Locale.ENGLISH keeps hex letters from changing under locale-specific case rules; a null
        // or empty address is returned as is.
        return StringUtil.isNotEmpty(mac) ? mac.toUpperCase(Locale.ENGLISH) : mac;
    }
}
