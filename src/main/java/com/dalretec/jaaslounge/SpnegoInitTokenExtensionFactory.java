/*
 * Gives the decoding library a parser for SPNEGO init tokens. JaasLoungeExtensionsInit.init
 * registers this factory keyed by the interface class that extensionType reports.
 */
package com.dalretec.jaaslounge;

import org.jaaslounge.decoding.DecodingExtensionFactory;
import org.jaaslounge.decoding.spnego.SpnegoInitToken;

@SuppressWarnings( "unused" )
public class SpnegoInitTokenExtensionFactory
        implements DecodingExtensionFactory< SpnegoInitToken.SpnegoInitTokenExtension >
{
    @Override
    public SpnegoInitToken.SpnegoInitTokenExtension createExtension(
    )
    {
        // A new parser object is built for each call.
        return new SpnegoInitTokenParser();
    }

    public Class< SpnegoInitToken.SpnegoInitTokenExtension > extensionType(
    )
    {
        return SpnegoInitToken.SpnegoInitTokenExtension.class;
    }
}
