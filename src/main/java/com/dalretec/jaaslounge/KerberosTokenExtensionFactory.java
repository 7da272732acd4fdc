/*
 * Supplies the Kerberos token extension to the decoding library. JaasLoungeExtensionsInit.init
 * registers this factory under the interface class that extensionType returns.
 */
package com.dalretec.jaaslounge;

import org.jaaslounge.decoding.DecodingExtensionFactory;
import org.jaaslounge.decoding.kerberos.KerberosToken;

@SuppressWarnings( "unused" )
public class KerberosTokenExtensionFactory
        implements DecodingExtensionFactory< KerberosToken.KerberosTokenExtension >
{
    @Override
    public KerberosToken.KerberosTokenExtension createExtension(
    )
    {
        // Returns a fresh implementation on every call.
        return new KerberosTokenExtensionImpl();
    }

    public Class< KerberosToken.KerberosTokenExtension > extensionType(
    )
    {
        return KerberosToken.KerberosTokenExtension.class;
    }
}
