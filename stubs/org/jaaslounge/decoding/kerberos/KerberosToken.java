// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding.kerberos;

import java.util.function.Consumer;

import javax.security.auth.kerberos.KerberosKey;

import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.DecodingExtensions;

public class KerberosToken {

    private KerberosApRequest apRequest;

    public KerberosToken(byte[] token, KerberosKey[] keys) throws DecodingException {
        DecodingExtensions.getExtensionFactory(KerberosTokenExtension.class).createExtension()
                .decodeToken(token, keys, request -> apRequest = request);
    }

    public KerberosApRequest getApRequest() {
        return apRequest;
    }

    public interface KerberosTokenExtension {

        void decodeToken(byte[] token, KerberosKey[] keys, Consumer<KerberosApRequest> apRequest)
                throws DecodingException;
    }
}
