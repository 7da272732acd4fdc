/*
 * Checks that JaasLoungeExtensionsInit.init registers a factory for each of the seven decoding
 * extension interfaces, and that a second call leaves the factories from the first call in place.
 */
package com.dalretec.jaaslounge;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.jaaslounge.decoding.DecodingExtensionFactory;
import org.jaaslounge.decoding.DecodingExtensions;
import org.jaaslounge.decoding.kerberos.KerberosApRequest;
import org.jaaslounge.decoding.kerberos.KerberosEncData;
import org.jaaslounge.decoding.kerberos.KerberosRelevantAuthData;
import org.jaaslounge.decoding.kerberos.KerberosTicket;
import org.jaaslounge.decoding.kerberos.KerberosToken;
import org.jaaslounge.decoding.spnego.SpnegoInitToken;
import org.jaaslounge.decoding.spnego.SpnegoTargToken;
import org.junit.jupiter.api.Test;

class JaasLoungeExtensionsInitTest {

    @Test
    void initRegistersTheSevenFactoriesOnce() {
        List<Class<?>> extensions = List.of(KerberosApRequest.KerberosApRequestExtension.class,
                KerberosEncData.KerberosEncDataExtension.class, KerberosRelevantAuthData.KerbRelAuthDataExtension.class,
                KerberosTicket.KerberosTicketExtension.class, KerberosToken.KerberosTokenExtension.class,
                SpnegoInitToken.SpnegoInitTokenExtension.class, SpnegoTargToken.SpnegoTargTokenExtension.class);
        JaasLoungeExtensionsInit.init();
        // Records the factory registered for each interface after the first call, in the list's
        // order.
        List<DecodingExtensionFactory<?>> registered =
                extensions.stream().<DecodingExtensionFactory<?>>map(DecodingExtensions::getExtensionFactory).toList();

        JaasLoungeExtensionsInit.init();

        for (int i = 0; i < extensions.size(); i++) {
            // assertSame compares identity, so a second init that registered fresh factories, even
            // equivalent ones, would fail here.
            assertSame(registered.get(i), DecodingExtensions.getExtensionFactory(extensions.get(i)));
        }
    }
}
