// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
// Entries of a type other than AD-IF-RELEVANT keep their type and bytes; the host decodes a PAC there.
package org.jaaslounge.decoding.kerberos;

import java.security.Key;
import java.util.List;

import org.jaaslounge.decoding.DecodingException;

public class KerberosAuthData {

    private final int type;
    private final byte[] data;

    protected KerberosAuthData(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public static List<KerberosAuthData> parse(int type, byte[] data, Key key) throws DecodingException {
        if (type == 1) {
            return new KerberosRelevantAuthData(data, key).getAuthorizations();
        }
        return List.of(new KerberosAuthData(type, data));
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
