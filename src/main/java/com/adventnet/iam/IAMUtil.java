package com.adventnet.iam;

public class IAMUtil {

    /**
     * The host name of a server URL, with scheme, port and path dropped:
     * "https://accounts.example.com:8443/signin" gives "accounts.example.com". A bare host stays
     * as it is.
     */
    public static String getDomain(String serverUrl) {
        int schemeEnd = serverUrl.indexOf("://");
        String host = schemeEnd < 0 ? serverUrl : serverUrl.substring(schemeEnd + 3);
        // Split with limit 2 so only the text before the first port, path, query or fragment mark
        // is kept.
        return host.split("[:/?#]", 2)[0];
    }
}
