/*
 * Decodes the GSS-API wrapper around a Kerberos AP-REQ on behalf of KerberosToken. It parses the
 * DER bytes into their top-level children and requires the first to be the Kerberos V5 OID, the
 * second the token id 01 00 and the third an [APPLICATION 14] item. It then passes that item's
 * contents, with the caller's keys, to KerberosApRequest. The decoded request reaches the caller
 * only through apRequestConsumer, and every failure surfaces as a DecodingException.
 */
package com.dalretec.jaaslounge;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.security.auth.kerberos.KerberosKey;

import org.apache.kerby.asn1.Asn1Converter;
import org.apache.kerby.asn1.parse.Asn1Container;
import org.apache.kerby.asn1.parse.Asn1ParseResult;
import org.apache.kerby.asn1.parse.Asn1Parser;
import org.apache.kerby.asn1.type.Asn1ObjectIdentifier;
import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.kerberos.KerberosApRequest;
import org.jaaslounge.decoding.kerberos.KerberosToken;

class KerberosTokenExtensionImpl
        implements KerberosToken.KerberosTokenExtension
{
    @Override
    public void decodeToken(
            final byte[] bytes,
            final KerberosKey[] kerberosKeys,
            final Consumer< KerberosApRequest > apRequestConsumer
    )
            throws DecodingException
    {
        // The supplier keeps the message from being built unless FINE logging is on.
        logger.fine( () -> "Decoding Kerberos token with " + KerberosTokenExtensionImpl.class.getSimpleName() );

        final List< Asn1ParseResult > children;
        final Asn1ObjectIdentifier oid;
        try
        {
            children = ( (Asn1Container)Asn1Parser.parse( ByteBuffer.wrap( bytes ) ) ).getChildren();
            oid = (Asn1ObjectIdentifier)Asn1Converter.convertAs( children.get( 0 ), Asn1ObjectIdentifier.class );
        }
        catch ( final IOException e )
        {
            // A length that overruns the input, e.g. 60 7f 06 09, makes the parser throw
            // IOException, which is kept here as the cause.
            throw new DecodingException( "kerberos.token.malformed", null, e );
        }
        // Only this exact dotted string passes, so the SPNEGO OID and 1.2.840.48018.1.2.2 are both
        // rejected.
        if ( !KERBEROS_V5_OID.equals( oid.getValue() ) )
        {
            throw new DecodingException( "kerberos.token.invalid", null, null );
        }

        // the token id 01 00 is read as an empty item of tag 1
        if ( children.size() < 3
                || !children.get( 1 ).tag().isUniversal()
                || children.get( 1 ).tag().tagNo() != 1
                || children.get( 1 ).getBodyLength() != 0
                || !children.get( 2 ).tag().isAppSpecific()
                || children.get( 2 ).tag().tagNo() != 14 )
        {
            // A token id of 02 00 parses as tag 2 and fails here; the third child must be 0x6e,
            // the constructed [APPLICATION 14] tag of an AP-REQ.
            throw new DecodingException( "kerberos.token.malformed", null, null );
        }
        // readBodyBytes drops the [APPLICATION 14] header, so KerberosApRequest gets the inner
        // SEQUENCE; the keys pass through unchanged, null included.
        apRequestConsumer.accept( new KerberosApRequest( children.get( 2 ).readBodyBytes(), kerberosKeys ) );
    }

    private static final String KERBEROS_V5_OID = "1.2.840.113554.1.2.2";

    private static final Logger logger =
            Logger.getLogger( KerberosTokenExtensionImpl.class.getName() );

}
