/*
 * Sends a Wake-on-LAN magic packet: wakeAsync passes the host and MAC to sendMagicPacket on a new
 * thread, which builds the packet and sends it once over UDP, reporting success or failure only in
 * the log.
 */
package com.mellevan.android.device;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan {

    /**
     * The name lookup and the send run off the caller's thread, and nothing is returned to the
     * caller.
     */
    public static void wakeAsync(final String host, final String mac) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WakeOnLan.sendMagicPacket(host, mac);
            }
        }).start();
    }

    // Formats target MAC address 48 bit hex into 6 bytes
    public static void sendMagicPacket(String host, String target) {
        Log.d("wakeonlan", "try "+host+": "+target);
        // Colons and dashes both work as separators; any result that is not six parts returns
        // without sending.
        String[] macStr = target.split("(\\:|\\-)");

        if (macStr.length != 6) {
            return;
        }

        try {
            byte[] macBytes = new byte[6];
            for (int i = 0; i < 6; i++) macBytes[i] = (byte) Integer.parseInt(macStr[i], 16);

            // The packet is 6 + 16 * 6 = 102 bytes: six 0xFF bytes, then the MAC sixteen times at
            // offsets 6, 12 ... 96.
            byte[] bytes = new byte[6 + 16 * macBytes.length];
            for (int i = 0; i < 6; i++) bytes[i] = (byte)0xff;
            for (int i = 6; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }

            InetAddress address = InetAddress.getByName(host);
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 9);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(packet);
            }
            Log.d("wakeonlan", "sent "+host+": "+target);

        } catch (Exception ex) {
            Log.d("wakeonlan", "error "+ex.toString());
        }
    }

}
