/*
 * Gives the decoding library its handler for encrypted Kerberos data.
 * JaasLoungeExtensionsInit.init registers this factory keyed by the interface class that
 * extensionType returns.
 */
package com.dalretec.jaaslounge;

import org.jaaslounge.decoding.DecodingExtensionFactory;
import org.jaaslounge.decoding.kerberos.KerberosEncData;

@SuppressWarnings( "unused" )
public class KerberosEncDataExtensionFactory
        implements DecodingExtensionFactory< KerberosEncData.KerberosEncDataExtension >
{
    @Override
    public KerberosEncData.KerberosEncDataExtension createExtension(
    )
    {
        // Every call returns a separate decoder object.
        return new KerberosEncDataDecoder();
    }

    public Class< KerberosEncData.KerberosEncDataExtension > extensionType(
    )
    {
        return KerberosEncData.KerberosEncDataExtension.class;
    }
}
