// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
// The host logs the service in through JAAS; this reads the service's keys from its keytab.
package org.jaaslounge.decoding.kerberos;

import java.io.File;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.LoginException;

public class KerberosCredentials {

    public KerberosKey[] getKeys() throws LoginException {
        String keytab = System.getProperty("jaaslounge.keytab");
        String principal = System.getProperty("jaaslounge.principal");
        if (keytab == null || principal == null) {
            throw new LoginException("jaaslounge.keytab and jaaslounge.principal must be set");
        }
        KerberosPrincipal service = new KerberosPrincipal(principal);
        KerberosKey[] keys = KeyTab.getInstance(service, new File(keytab)).getKeys(service);
        if (keys.length == 0) {
            throw new LoginException("no key of " + principal + " in " + keytab);
        }
        return keys;
    }
}
