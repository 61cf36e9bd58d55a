/*
 * Resolves a host name to a single address string, preferring IPv4. Every address from
 * InetAddress.getAllByName is sorted by whether its text contains a colon, and a random entry is
 * returned from the IPv4 list, or from the IPv6 list when there is no IPv4 address. If the lookup
 * throws UnknownHostException, the host name itself is returned unchanged.
 */
package com.elvevan.router.mqtt;

import com.elvevan.router.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Host2Ip {
    public String getIp(String hostname) {
        List<InetAddress> ipList = new ArrayList<>();
        List<String> ips = new ArrayList<>();
        List<String> ipv6s = new ArrayList<>();
        try {
            InetAddress[] addrs = InetAddress.getAllByName(hostname);
            if (addrs != null && addrs.length > 0) {
                for (int i = 0; i < addrs.length; i++) {
                    String ip = addrs[i].getHostAddress();
                    if (ip.contains(":")) {
                        ipv6s.add(ip);
                    } else {
                        ips.add(ip);
                    }
                }
            }
            Logger.json("ips", addrs);
            if (ips.size() > 0) {
                // The index is floor(random × size). With three addresses and a random value of
                // 0.7, 2.1 truncates to index 2.
                return ips.get((int) (Math.random() * ips.size()));
            } else {
                return ipv6s.get((int) (Math.random() * ipv6s.size()));
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return hostname;
    }
}
