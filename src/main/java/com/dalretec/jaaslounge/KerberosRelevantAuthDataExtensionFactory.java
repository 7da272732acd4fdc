/*
 * Provides the extension the decoding library uses for relevant-auth-data elements.
 * JaasLoungeExtensionsInit.init registers it under the same interface class that extensionType
 * reports.
 */
package com.dalretec.jaaslounge;

import org.jaaslounge.decoding.DecodingExtensionFactory;
import org.jaaslounge.decoding.kerberos.KerberosRelevantAuthData;

@SuppressWarnings( "unused" )
public class KerberosRelevantAuthDataExtensionFactory
        implements DecodingExtensionFactory< KerberosRelevantAuthData.KerbRelAuthDataExtension >
{
    @Override
    public KerberosRelevantAuthData.KerbRelAuthDataExtension createExtension(
    )
    {
        // A new decoder is created per call, never cached.
        return new KerbRelAuthDataDecoder();
    }

    public Class< KerberosRelevantAuthData.KerbRelAuthDataExtension > extensionType(
    )
    {
        return KerberosRelevantAuthData.KerbRelAuthDataExtension.class;
    }
}
