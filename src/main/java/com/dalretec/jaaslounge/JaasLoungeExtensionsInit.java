package com.dalretec.jaaslounge;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.jaaslounge.decoding.DecodingExtensions;
import org.jaaslounge.decoding.kerberos.KerberosApRequest;
import org.jaaslounge.decoding.kerberos.KerberosEncData;
import org.jaaslounge.decoding.kerberos.KerberosRelevantAuthData;
import org.jaaslounge.decoding.kerberos.KerberosTicket;
import org.jaaslounge.decoding.kerberos.KerberosToken;
import org.jaaslounge.decoding.spnego.SpnegoInitToken;
import org.jaaslounge.decoding.spnego.SpnegoTargToken;

public class JaasLoungeExtensionsInit
{

    private JaasLoungeExtensionsInit(
    )
    {

    }

    public static void init(
    )
    {
        if ( initialized.compareAndSet( false, true ) )
        {
            log.fine( rc[ 0 ] );

            DecodingExtensions.registerExtensionFactory(
                    KerberosApRequest.KerberosApRequestExtension.class,
                    new KerberosApRequestExtensionFactory() );
            DecodingExtensions.registerExtensionFactory(
                    KerberosEncData.KerberosEncDataExtension.class,
                    new KerberosEncDataExtensionFactory() );
            DecodingExtensions.registerExtensionFactory(
                    KerberosRelevantAuthData.KerbRelAuthDataExtension.class,
                    new KerberosRelevantAuthDataExtensionFactory() );
            DecodingExtensions.registerExtensionFactory(
                    KerberosTicket.KerberosTicketExtension.class,
                    new KerberosTicketExtensionFactory() );
            DecodingExtensions.registerExtensionFactory(
                    KerberosToken.KerberosTokenExtension.class,
                    new KerberosTokenExtensionFactory() );
            DecodingExtensions.registerExtensionFactory(
                    SpnegoInitToken.SpnegoInitTokenExtension.class,
                    new SpnegoInitTokenExtensionFactory() );
            DecodingExtensions.registerExtensionFactory(
                    SpnegoTargToken.SpnegoTargTokenExtension.class,
                    new SpnegoTargTokenExtensionFactory() );
        }
        log.fine( rc[ 1 ] );
    }

    private static final Logger log;
    private static final String[] rc;
    private static final AtomicBoolean initialized;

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
                    k = 0x11;
                    break;
                case 1:
                    k = 0x28;
                    break;
                case 2:
                    k = 0x1e;
                    break;
                case 3:
                    k = 0x6d;
                    break;
                case 4:
                    k = 0x40;
                    break;
                case 5:
                    k = 0x3a;
                    break;
                default:
                    k = 0x41;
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
            chars[ 0 ] = (char)( chars[ 0 ] ^ 0x41 );
        }
        return chars;
    }

    static
    {
        final String groupedConstants =
                        "CMy\u00043N$cAp\n`p p[R\u00025T&t\u0008z\u0008#U%xFyM%B5tFm\u0004/T2?.[I\u007f\u001e\u000cU4\u007fO{M$_\"~Lw\u0003'\u001a$i\\{\u00033S.\u007f[>\u000c2_acMy\u00043N$cMzC";

        final int len = groupedConstants.length();
        final String[] constants = new String[ 2 ];
        int index = 0;
        int sizeIndex = -1;
        int endSizeIndex;
        int size = '+';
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

        log = Logger.getLogger( JaasLoungeExtensionsInit.class.getName() );
        initialized = new AtomicBoolean( false );
    }

}
