package com.dalretec.jaaslounge;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.apache.kerby.asn1.Asn1Converter;
import org.apache.kerby.asn1.parse.Asn1Parser;
import org.apache.kerby.asn1.type.Asn1Constructed;
import org.apache.kerby.asn1.type.Asn1IntegerEnumerated;
import org.apache.kerby.asn1.type.Asn1ObjectIdentifier;
import org.apache.kerby.asn1.type.Asn1OctetString;
import org.apache.kerby.asn1.type.Asn1Sequence;
import org.apache.kerby.asn1.type.Asn1Type;
import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.DecodingExtensionFactory;
import org.jaaslounge.decoding.spnego.SpnegoTargToken;

public class SpnegoTargTokenExtensionFactory
        implements DecodingExtensionFactory< SpnegoTargToken.SpnegoTargTokenExtension >
{

    @Override
    public SpnegoTargToken.SpnegoTargTokenExtension createExtension(
    )
    {
        return new GatewaySpnegoTargTokenExtension();
    }

    public Class< SpnegoTargToken.SpnegoTargTokenExtension > extensionType(
    )
    {
        return SpnegoTargToken.SpnegoTargTokenExtension.class;
    }


    @SuppressWarnings( "unused" )
    public class GatewaySpnegoTargTokenExtension
            implements SpnegoTargToken.SpnegoTargTokenExtension
    {
        @Override
        public void parseToken(
                final byte[] tokenData,
                final Consumer< Integer > resultConsumer,
                final Consumer< String > mechanismConsumer,
                final Consumer< byte[] > mechanismTokenConsumer,
                final Consumer< byte[] > mechanismListMICConsumer
        )
                throws DecodingException
        {
            logger.fine( () -> rc[ 1 ] + GatewaySpnegoTargTokenExtension.class.getSimpleName() );

            final Asn1Sequence asn1Sequence;
            try
            {
                asn1Sequence = (Asn1Sequence)Asn1Converter.convertAs(
                        Asn1Parser.parse( ByteBuffer.wrap( tokenData ) ),
                        Asn1Sequence.class );
            }
            catch ( final IOException e )
            {
                throw new DecodingException( rc[ 0 ], null, e );
            }

            final Iterator< Asn1Type > iterator = asn1Sequence.getValue().iterator();
            while ( iterator.hasNext() )
            {
                final Asn1Type element = iterator.next();

                final int elementNo = element.tag().tagNo();
                switch ( elementNo )
                {
                    case 0:
                        final Asn1IntegerEnumerated asn1Enumerated =
                                (Asn1IntegerEnumerated)( (Asn1Constructed)element ).getValue().get( 0 );
                        resultConsumer.accept( asn1Enumerated.getValue().intValue() );
                        break;
                    case 1:
                        final Asn1ObjectIdentifier asn1ObjectIdentifier =
                                (Asn1ObjectIdentifier)( (Asn1Constructed)element ).getValue().get( 0 );
                        final String oid = asn1ObjectIdentifier.getValue();
                        mechanismConsumer.accept( oid );
                        break;
                    case 2:
                        final Asn1OctetString mechanismToken =
                                (Asn1OctetString)( (Asn1Constructed)element ).getValue().get( 0 );
                        mechanismTokenConsumer.accept( mechanismToken.getValue() );
                        break;
                    case 3:
                        final Asn1OctetString mechanismListMIC =
                                (Asn1OctetString)( (Asn1Constructed)element ).getValue().get( 0 );
                        mechanismListMICConsumer.accept( mechanismListMIC.getValue() );
                        break;
                    default:
                        throw new DecodingException( rc[ 2 ], new Object[]{ elementNo }, null );
                }
            }
        }

        private static final Logger logger =
                Logger.getLogger( SpnegoTargToken.SpnegoTargTokenExtension.class.getName() );
        private static final String[] rc;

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
                        k = 0x62;
                        break;
                    case 1:
                        k = 0x07;
                        break;
                    case 2:
                        k = 0x3e;
                        break;
                    case 3:
                        k = 0x45;
                        break;
                    case 4:
                        k = 0x24;
                        break;
                    case 5:
                        k = 0x6c;
                        break;
                    default:
                        k = 0x2c;
                        break;
                }
                chars[ i ] = (char)( chars[ i ] ^ k );
            }
            return new String( chars ).intern();
        }

        private static char[] bootStrap(
                final String rawConstant
        )
        {
            final char[] chars = rawConstant.toCharArray();
            if ( chars.length < 2 )
            {
                chars[ 0 ] = (char)( chars[ 0 ] ^ 0x2c );
            }
            return chars;
        }

        static
        {
            final String groupedConstants =
                    "\u0011wP C\u0003\u0002\u0016hU JBA\u0003kX*V\u0001I\u0006 &b]*@\u0005B\u0005'm\u0015j)k-'J$V\u000b\u000c\u0016hU JL[\u000bsVe\u0014\u0011wP C\u0003\u0002\u0004n[)@BE\u000cq_)M\u0008";

            final int len = groupedConstants.length();
            final String[] constants = new String[ 3 ];
            int index = 0;
            int sizeIndex = -1;
            int endSizeIndex;
            int size = 0x16;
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
                rc = constants;
                break;
            } while ( true );

        }

    }
}
