/*
 * Reads the current Wi-Fi connection through a WifiManager and a ConnectivityManager, taken once
 * from the application context and shared by every method. getEncryptionType, getBSSID and getSSID
 * report facts about the connected access point. checkDns, checkArp and checkHttpsHook each return
 * a verdict built only from local state: the link's DNS servers, the kernel ARP table, and the
 * proxy and certificate store. No state is kept between calls, so the methods may run in any order
 * and each call gives a fresh reading.
 */
package com.dalrotor.scannertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facts and safety checks about the Wi-Fi the device is connected to. None of the checks
 * contacts another host.
 */
public class WifiHelper {
    /**
     * Well-known public DNS resolvers (Google, Cloudflare, Quad9, OpenDNS).
     */
    private static final String[] KNOWN_DNS = {"8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "9.9.9.9",
            "149.112.112.112", "208.67.222.222", "208.67.220.220", "2001:4860:4860::8888",
            "2001:4860:4860::8844", "2606:4700:4700::1111", "2606:4700:4700::1001"};

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public WifiHelper(Context context) {
        Context app = context.getApplicationContext();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The connected network's security as WifiInfo.SECURITY_TYPE_* (0 open, 1 WEP, 2 WPA/WPA2
     * personal, 3 enterprise, 4 WPA3 SAE, 6 OWE, ...); -1 when not on Wi-Fi or unknown.
     */
    public int getEncryptionType() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        WifiInfo info = wifiManager.getConnectionInfo();
        // Returns -1 unless the active network is a connected Wi-Fi network, so a device on mobile
        // data reports no Wi-Fi security.
        if (network == null || !network.isConnected() || network.getType() != ConnectivityManager.TYPE_WIFI
                || info == null) {
            return -1;
        }
        // From API S the system reports the type directly; when it says UNKNOWN, the scan-result
        // fallback below is tried instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.getCurrentSecurityType() != WifiInfo.SECURITY_TYPE_UNKNOWN) {
            return info.getCurrentSecurityType();
        }
        // Older systems: read it from the scan result of the connected access point.
        List<ScanResult> results = wifiManager.getScanResults();
        // The connected BSSID is matched case-insensitively; with no scan results, no BSSID or no
        // match, -1 is returned.
        if (results != null && info.getBSSID() != null) {
            for (ScanResult result : results) {
                if (info.getBSSID().equalsIgnoreCase(result.BSSID)) {
                    String capabilities = result.capabilities == null ? "" : result.capabilities;
                    // Order matters: a capability string holding both SAE and PSK yields SAE
                    // because SAE is tested first, and EAP is tested before PSK.
                    if (capabilities.contains("SAE")) {
                        return WifiInfo.SECURITY_TYPE_SAE;
                    } else if (capabilities.contains("EAP")) {
                        return WifiInfo.SECURITY_TYPE_EAP;
                    } else if (capabilities.contains("PSK")) {
                        return WifiInfo.SECURITY_TYPE_PSK;
                    } else if (capabilities.contains("WEP")) {
                        return WifiInfo.SECURITY_TYPE_WEP;
                    } else if (capabilities.contains("OWE")) {
                        return WifiInfo.SECURITY_TYPE_OWE;
                    }
                    // A matched access point whose capabilities name none of these markers, null
                    // capabilities included, counts as open.
                    return WifiInfo.SECURITY_TYPE_OPEN;
                }
            }
        }
        return -1;
    }

    /**
     * True (safe) when every DNS server of the connection is on the local network or a
     * well-known public resolver, or private DNS is in use; a foreign DNS server handed out by
     * the network may redirect lookups.
     */
    public boolean checkDns() {
        LinkProperties properties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        // Private DNS sends lookups to its own resolver over TLS, so the servers handed out by the
        // link are not examined.
        if (properties == null || properties.isPrivateDnsActive()) {
            return true;
        }
        // InetAddress.equals compares raw address bytes, so contains() below matches a server
        // however its address was written.
        List<InetAddress> known = new ArrayList<InetAddress>();
        for (String address : KNOWN_DNS) {
            try {
                // Literal addresses are parsed, not looked up.
                known.add(InetAddress.getByName(address));
            } catch (UnknownHostException e) {
                // not reached for literals
            }
        }
        for (InetAddress dns : properties.getDnsServers()) {
            // Unique-local IPv6 is fc00::/7: for example, fd12::1 (first byte 0xfd) matches, while
            // fe80::1 does not and is caught as link-local instead.
            boolean uniqueLocal = dns.getAddress().length == 16 && (dns.getAddress()[0] & 0xfe) == 0xfc;
            // One server outside all these ranges and the known list makes the result false; an
            // empty server list gives true.
            if (!(dns.isSiteLocalAddress() || dns.isLinkLocalAddress() || dns.isLoopbackAddress()
                    || uniqueLocal || known.contains(dns))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when ARP spoofing is suspected: the Wi-Fi gateway's hardware address also answers for
     * another IP address in the ARP table. False without a gateway or when the table cannot be read
     * (newer systems hide it).
     */
    public boolean checkArp() {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) {
            return false;
        }
        int g = dhcp.gateway;
        // DhcpInfo keeps the first octet in the lowest byte: gateway 0x0101A8C0 gives 192.168.1.1.
        // The last shift is unsigned, so a top byte of 128 or more stays positive.
        String gateway = (g & 0xff) + "." + (g >> 8 & 0xff) + "." + (g >> 16 & 0xff) + "." + (g >>> 24);
        Map<String, String> macByIp = new HashMap<String, String>();
        // In each data row the IP is column 0 and the hardware address column 3; the first line is
        // the header and is skipped.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                // Short rows and rows with the all-zero hardware address are dropped; for a
                // repeated IP, the later row wins.
                if (parts.length >= 4 && !"00:00:00:00:00:00".equals(parts[3])) {
                    macByIp.put(parts[0], parts[3]);
                }
            }
        } catch (IOException e) {
            return false;
        }
        String gatewayMac = macByIp.remove(gateway);
        return gatewayMac != null && macByIp.containsValue(gatewayMac);
    }

    /**
     * True when HTTPS traffic may be intercepted: a proxy is set, or a certificate authority was
     * added by the user.
     */
    public boolean checkHttpsHook() {
        ProxyInfo proxy = connectivityManager.getDefaultProxy();
        if (proxy != null && !StringUtils.isEmpty(proxy.getHost())) {
            return true;
        }
        try {
            // This store lists user-installed authorities under aliases starting with "user:";
            // load(null, null) must run before aliases() can be read.
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                if (aliases.nextElement().startsWith("user:")) {
                    return true;
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            // no Android CA store: nothing added by the user
        }
        return false;
    }

    /**
     * The connected access point's BSSID; null when not connected.
     */
    public String getBSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    /**
     * The connected network's name without the quotes Android puts around it.
     */
    public String getSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // The length check keeps a lone quote character, which both starts and ends with a quote,
        // from reaching substring(1, 0); unquoted names are returned unchanged.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
