/*
 * Stand-in for the connector client's address class, which no registry serves. It keeps the
 * three settings that SonicMfContainerTool hands in; JMSConnectorClient reads them.
 */
package com.sonicsw.mf.jmx.client;

import java.util.Hashtable;

public class JMSConnectorAddress {

    final String connectionUrls;
    final String defaultUser;
    final String defaultPassword;

    public JMSConnectorAddress(Hashtable properties) {
        connectionUrls = (String) properties.get("ConnectionURLs");
        defaultUser = (String) properties.get("DefaultUser");
        defaultPassword = (String) properties.get("DefaultPassword");
    }
}
