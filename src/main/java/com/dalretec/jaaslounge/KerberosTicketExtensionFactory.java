/*
 * Hands the decoding library a ticket decoder when it asks. JaasLoungeExtensionsInit.init
 * registers this factory keyed by the class that extensionType returns.
 */
package com.dalretec.jaaslounge;

import org.jaaslounge.decoding.DecodingExtensionFactory;
import org.jaaslounge.decoding.kerberos.KerberosTicket;

@SuppressWarnings( "unused" )
public class KerberosTicketExtensionFactory
        implements DecodingExtensionFactory< KerberosTicket.KerberosTicketExtension >
{
    @Override
    public KerberosTicket.KerberosTicketExtension createExtension(
    )
    {
        // Each call yields its own decoder instance.
        return new KerberosTicketDecoder();
    }

    public Class< KerberosTicket.KerberosTicketExtension > extensionType(
    )
    {
        return KerberosTicket.KerberosTicketExtension.class;
    }
}
