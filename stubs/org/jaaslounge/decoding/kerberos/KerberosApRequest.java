// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding.kerberos;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.security.auth.kerberos.KerberosKey;

import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.DecodingExtensions;

public class KerberosApRequest {

    private byte apOptions;
    private KerberosTicket ticket;

    /** @param token the AP-REQ's inner SEQUENCE, the contents of [APPLICATION 14] */
    public KerberosApRequest(byte[] token, KerberosKey[] keys) throws DecodingException {
        DecodingExtensions.getExtensionFactory(KerberosApRequestExtension.class).createExtension()
                .decodeToken(token, keys, () -> apOptions, options -> apOptions = options, t -> ticket = t);
    }

    public byte getApOptions() {
        return apOptions;
    }

    public KerberosTicket getTicket() {
        return ticket;
    }

    public interface KerberosApRequestExtension {

        void decodeToken(byte[] token, KerberosKey[] keys, Supplier<Byte> apOptions,
                Consumer<Byte> setApOptions, Consumer<KerberosTicket> ticket) throws DecodingException;
    }
}
