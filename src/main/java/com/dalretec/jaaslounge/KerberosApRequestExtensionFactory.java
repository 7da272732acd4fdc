/*
 * Supplies the decoding library with AP-request extension objects. JaasLoungeExtensionsInit.init
 * registers one instance of this factory under the same interface class that extensionType
 * returns.
 */
package com.dalretec.jaaslounge;

import org.jaaslounge.decoding.DecodingExtensionFactory;
import org.jaaslounge.decoding.kerberos.KerberosApRequest;

@SuppressWarnings( "unused" )
public class KerberosApRequestExtensionFactory
        implements DecodingExtensionFactory< KerberosApRequest.KerberosApRequestExtension >
{
    @Override
    public KerberosApRequest.KerberosApRequestExtension createExtension(
    )
    {
        // Each call builds a fresh instance instead of reusing one.
        return new KerberosApRequestExtensionImpl();
    }

    public Class< KerberosApRequest.KerberosApRequestExtension > extensionType(
    )
    {
        return KerberosApRequest.KerberosApRequestExtension.class;
    }
}
