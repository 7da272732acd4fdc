package com.dalretec.jaaslounge;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.security.auth.kerberos.KerberosKey;

import org.apache.kerby.asn1.type.Asn1BitString;
import org.apache.kerby.asn1.type.Asn1Constructed;
import org.apache.kerby.asn1.type.Asn1Integer;
import org.apache.kerby.asn1.type.Asn1Sequence;
import org.apache.kerby.asn1.type.Asn1Type;
import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.kerberos.KerberosApRequest;
import org.jaaslounge.decoding.kerberos.KerberosTicket;

class KerberosApRequestExtensionImpl
        implements KerberosApRequest.KerberosApRequestExtension
{
    @Override
    public void decodeToken(
            final byte[] bytes,
            final KerberosKey[] kerberosKeys,
            final Supplier< Byte > apOptionsSupplier,
            final Consumer< Byte > apOptionsFlagConsumer,
            final Consumer< KerberosTicket > kerberosTicketConsumer
    )
            throws DecodingException
    {
        logger.fine( () -> rc[ 4 ] + KerberosApRequestExtensionImpl.class.getSimpleName() );

        final Asn1Sequence asn1Sequence = new Asn1Sequence();
        asn1Sequence.useDER();
        try
        {
            asn1Sequence.decode( bytes );
        }
        catch ( final IOException e )
        {
            throw new DecodingException( rc[ 6 ], null, null );
        }

        final Iterator< Asn1Type > iterator = asn1Sequence.getValue().iterator();
        while ( iterator.hasNext() )
        {
            final Asn1Type element = iterator.next();

            final int elementNo = element.tag().tagNo();

            switch ( elementNo )
            {
                case 0:
                {
                    final Asn1Constructed constructedProtocolVersion = (Asn1Constructed)element;
                    final Asn1Integer integerProtocolVersion = (Asn1Integer)constructedProtocolVersion.
                            getValue().get( 0 );
                    if ( !( integerProtocolVersion.getValue().equals( new BigInteger( "5" ) ) ) )
                    {
                        throw new DecodingException( rc[ 3 ], new Object[]{ "5", integerProtocolVersion }, null );
                    }
                }
                break;
                case 1:
                {
                    final Asn1Constructed constructedMessageType = (Asn1Constructed)element;
                    final Asn1Integer integerMessageType = (Asn1Integer)constructedMessageType.getValue().get( 0 );
                    if ( !( integerMessageType.getValue().equals( new BigInteger( rc[ 2 ] ) ) ) )
                    {
                        throw new DecodingException( rc[ 0 ], null, null );
                    }
                }
                break;
                case 2:
                {
                    final Asn1Constructed constructedApOptions = (Asn1Constructed)element;
                    final Asn1BitString bitStringApOptions = (Asn1BitString)constructedApOptions.getValue().get( 0 );
                    final byte apOptionsFlag = ( bitStringApOptions.getValue() )[ 0 ];
                    apOptionsFlagConsumer.accept( apOptionsFlag );
                }
                break;
                case 3:
                {
                    final Asn1Constructed constructedTicket = (Asn1Constructed)element;
                    final Asn1Constructed constructedTicketWrapper =
                            (Asn1Constructed)( constructedTicket.getValue().get( 0 ) );
                    final Asn1Sequence sequenceTicket = (Asn1Sequence)constructedTicketWrapper.getValue().get( 0 );
                    try
                    {
                        final KerberosTicket kerberosTicket = new KerberosTicket(
                                sequenceTicket.encode(),
                                apOptionsSupplier.get(),
                                kerberosKeys );
                        kerberosTicketConsumer.accept( kerberosTicket );
                    }
                    catch ( final IOException e )
                    {
                        throw new DecodingException( rc[ 5 ], null, null );
                    }
                }
                break;
                case 4:
                    break;
                default:
                    throw new DecodingException( rc[ 1 ], new Object[]{ element }, null );
            }
        }
    }

    private static final Logger logger =
            Logger.getLogger( KerberosApRequestExtensionImpl.class.getName() );
    private static final String[] rc;

    private static char[] bootStrap(
            final String rawConstant
    )
    {
        final char[] chars = rawConstant.toCharArray();
        if ( chars.length < 2 )
        {
            chars[ 0 ] = (char)( chars[ 0 ] ^ 0x66 );
        }
        return chars;
    }

    private static String xorDec(
            final char[] chars
    )
    {
        for ( int i = 0, l = chars.length; l > i; ++i )
        {
            int k;
            switch ( i % 7 )
            {
                case 0:
                    k = 0x0d;
                    break;
                case 1:
                    k = 0x78;
                    break;
                case 2:
                    k = 0x4a;
                    break;
                case 3:
                    k = 0x67;
                    break;
                case 4:
                    k = 0x7b;
                    break;
                case 5:
                    k = 0x39;
                    break;
                default:
                    k = 0x66;
                    break;
            }
            chars[ i ] = (char)( chars[ i ] ^ k );
        }
        return new String( chars ).intern();
    }

    static
    {
        String groupedConstants =
                "f\u001d8\u0005\u001eK\u0009~V8\u0002\nL\u0003~\u000cd\u000e\u0015O\u0007a\u0011.\u0016f\u001d8\u0005\u001eK\u0009~V,\u000e\u001eU\u0002#\u0011$\u0011\u001aU\u000fi\u0002<L\u0018f\u001d8\u0005\u001eK\u0009~V<\u0002\u0009J\u000fb\u0016d\u000e\u0015O\u0007a\u0011.\u0015I\u001d)\u0008\u001fP\u0008jX\u000b7Vk#\\X=\u000e\u000fQF";

        int len = groupedConstants.length();
        final String[] constants = new String[ 7 ];
        int index = 0;
        int sizeIndex = -1;
        int endSizeIndex;
        int size = 0x18;
        boolean secondGroup = false;
        do
        {
            endSizeIndex = ++sizeIndex + size;
            final String workString = groupedConstants.substring( sizeIndex, endSizeIndex );
            constants[ index++ ] = xorDec( bootStrap( workString ) );
            sizeIndex += size;
            if ( sizeIndex < len )
            {
                size = (int)( groupedConstants.charAt( sizeIndex ) );
                continue;
            }
            if ( !secondGroup )
            {
                // the remaining constants are stored in a second group
                groupedConstants = "f\u001d8\u0005\u001eK\u0009~V>\u000e\u0018R\u0003yV'\u0006\u0017_\u0009\u007f\u0015/\u0003\u001af\u001d8\u0005\u001eK\u0009~V8\u0002\nL\u0003~\u000cd\n\u001aU\u0000b\n'\u0002\u001f";
                len = groupedConstants.length();
                size = 0x19;
                sizeIndex = -1;
                secondGroup = true;
                continue;
            }
            rc = constants;
            break;
        } while ( true );

    }

}
