// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding.kerberos;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.DecodingExtensions;
import org.jaaslounge.decoding.Function3Arity;

public class KerberosEncData {

    private String userRealm;
    private String userName;
    private ArrayList<InetAddress> userAddresses;
    private List<KerberosAuthData> userAuthorizations;

    public KerberosEncData(byte[] token, Key key) throws DecodingException {
        DecodingExtensions.getExtensionFactory(KerberosEncDataExtension.class).createExtension()
                .decodeToken(token, key, realm -> userRealm = realm, name -> userName = name,
                        addresses -> userAddresses = addresses, () -> userAddresses,
                        authorizations -> userAuthorizations = authorizations, () -> userAuthorizations);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static byte[] decrypt(byte[] data, Key key, int type, Function3Arity decrypt)
            throws GeneralSecurityException {
        return (byte[]) decrypt.apply(data, key, type);
    }

    public String getUserRealm() {
        return userRealm;
    }

    public String getUserName() {
        return userName;
    }

    public List<InetAddress> getUserAddresses() {
        return userAddresses;
    }

    public List<KerberosAuthData> getUserAuthorizations() {
        return userAuthorizations;
    }

    public interface KerberosEncDataExtension {

        void decodeToken(byte[] token, Key key, Consumer<String> userRealm, Consumer<String> userName,
                Consumer<ArrayList<InetAddress>> setUserAddresses, Supplier<ArrayList<InetAddress>> userAddresses,
                Consumer<List<KerberosAuthData>> setUserAuthorizations,
                Supplier<List<KerberosAuthData>> userAuthorizations) throws DecodingException;
    }
}
