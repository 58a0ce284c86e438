/*
 * Answers two questions about local connectivity by walking the device's network interfaces and
 * keeping only those named wlan or eth. hasNonCellConnection counts such an interface as connected
 * when it has any address. isInCurrentSubnet first requires that, then masks the target IPv4
 * address and each interface address with that address's prefix length and compares the network
 * parts.
 */
package com.ixrelin.library.net;

import android.content.Context;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;

public class NetworkIpHelper {
    public static final String TAG = NetworkIpHelper.class.getSimpleName();

    public static boolean hasNonCellConnection(Context context) {
        try {

            //get all the network interfaces
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                //get the interface that we want
                NetworkInterface anInterface = networkInterfaces.nextElement();

                // only wlan and eth interfaces count as non-cell connections
                if(anInterface.getName().startsWith("wlan") || anInterface.getName().startsWith("eth")){
                    if(isConnected(anInterface)){
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "Unable to determine if there are non-cell connections: " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns true as soon as the address list yields one entry, without inspecting the address;
     * an empty list gives false.
     */
    private static boolean isConnected(NetworkInterface anInterface){
        for ( InterfaceAddress objInterfaceAddress  : anInterface.getInterfaceAddresses() ){
            // any address on the interface counts as a connection
            return true;
        }

        return false;
    }

    /**
     * Returns false without resolving the address when no wlan or eth interface has an address,
     * and returns true whenever the lookup or the comparison throws.
     */
    public static boolean isInCurrentSubnet(Context context, String ipToCheck){
        boolean sameNetwork = false;

        if(hasNonCellConnection(context)) {
            try {
                // getByName may do a DNS lookup for a host name; a result that is not IPv4 fails
                // the cast and, through the catch below, counts as the same network.
                Inet4Address addrToCheck = (Inet4Address) Inet4Address.getByName(ipToCheck);
                int addrToCheckIpInt = convertIpByteArrayToInt(addrToCheck.getAddress());

                //get all the network interfaces
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                // The label lets the first match leave both the interface loop and the address
                // loop at once.
                network:
                while (networkInterfaces.hasMoreElements()) {
                    //get the interface that we want
                    NetworkInterface anInterface = networkInterfaces.nextElement();

                    if (anInterface.getName().startsWith("wlan") || anInterface.getName().startsWith("eth")) {
                        for (InterfaceAddress objInterfaceAddress : anInterface.getInterfaceAddresses()) {
                            byte[] thisIpByteArray = objInterfaceAddress.getAddress().getAddress();
                            int thisIpInt = convertIpByteArrayToInt(thisIpByteArray);
                            int prefLength = objInterfaceAddress.getNetworkPrefixLength();
                            int mask = 0xFFFFFFFF << (32 - prefLength);

                            if ((thisIpInt & mask) == (addrToCheckIpInt & mask)) {
                                sameNetwork = true;
                                break network;
                            }
                        }
                    }
                }
            } catch (Exception e){
                //assume we are on the same network if we aren't sure.
                sameNetwork = true;
            }
        }

        return sameNetwork;
    }

    /**
     * Converts an IP byte array to an int
     */
    private static int convertIpByteArrayToInt(byte[] ipByteArray){
        int a = (ipByteArray[0] & 0xFF) << 24;
        int b = (ipByteArray[1] & 0xFF) << 16;
        int c = (ipByteArray[2] & 0xFF) << 8;
        int d =  ipByteArray[3] & 0xFF;

        return a | b | c | d;
    }
}
