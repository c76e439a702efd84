/*
 * Holds one hotspot client entry. All four fields are set once in the constructor, and only the IP
 * address has a getter.
 */
package com.solronix.mobileap;

/**
 * 핫스팟 클라이언트 표의 한 줄: IP, MAC, 인터페이스.
 */
public class ClientScanResult {
    private final String ipAddr;
    private final String hwAddr;
    private final String device;
    private final boolean isReachable;

    public ClientScanResult(String ipAddr, String hwAddr, String device, boolean isReachable) {
        this.ipAddr = ipAddr;
        this.hwAddr = hwAddr;
        this.device = device;
        this.isReachable = isReachable;
    }

    public String getIpAddr() {
        return ipAddr;
    }
}
