// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding.kerberos;

import java.security.Key;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.DecodingExtensions;

public class KerberosRelevantAuthData extends KerberosAuthData {

    private List<KerberosAuthData> authorizations;

    public KerberosRelevantAuthData(byte[] data, Key key) throws DecodingException {
        super(1, data);
        DecodingExtensions.getExtensionFactory(KerbRelAuthDataExtension.class).createExtension()
                .decode(data, key, list -> authorizations = list, () -> authorizations);
    }

    public List<KerberosAuthData> getAuthorizations() {
        return authorizations;
    }

    public interface KerbRelAuthDataExtension {

        void decode(byte[] data, Key key, Consumer<List<KerberosAuthData>> setAuthorizations,
                Supplier<List<KerberosAuthData>> authorizations) throws DecodingException;
    }
}
