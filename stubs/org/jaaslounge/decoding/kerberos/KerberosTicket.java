// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding.kerberos;

import java.util.function.Consumer;

import javax.security.auth.kerberos.KerberosKey;

import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.DecodingExtensions;

public class KerberosTicket {

    private String serverPrincipalName;
    private String serverRealm;
    private KerberosEncData encData;

    public KerberosTicket(byte[] token, byte apOptions, KerberosKey[] keys) throws DecodingException {
        DecodingExtensions.getExtensionFactory(KerberosTicketExtension.class).createExtension()
                .decodeToken(token, keys, name -> serverPrincipalName = name, realm -> serverRealm = realm,
                        data -> encData = data);
    }

    public String getServerPrincipalName() {
        return serverPrincipalName;
    }

    public String getServerRealm() {
        return serverRealm;
    }

    public KerberosEncData getEncData() {
        return encData;
    }

    public interface KerberosTicketExtension {

        void decodeToken(byte[] token, KerberosKey[] keys, Consumer<String> serverPrincipalName,
                Consumer<String> serverRealm, Consumer<KerberosEncData> encData) throws DecodingException;
    }
}
