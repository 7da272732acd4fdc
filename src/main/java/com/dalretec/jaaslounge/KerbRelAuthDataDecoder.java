package com.dalretec.jaaslounge;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.kerby.asn1.Asn1Converter;
import org.apache.kerby.asn1.parse.Asn1Container;
import org.apache.kerby.asn1.parse.Asn1ParseResult;
import org.apache.kerby.asn1.parse.Asn1Parser;
import org.apache.kerby.asn1.type.Asn1Integer;
import org.apache.kerby.asn1.type.Asn1OctetString;
import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.kerberos.KerberosAuthData;
import org.jaaslounge.decoding.kerberos.KerberosRelevantAuthData;

class KerbRelAuthDataDecoder implements KerberosRelevantAuthData.KerbRelAuthDataExtension {

    private static final Logger logger;

    private static final String[] messages;

    static {
        // unpacks the message table from a length-prefixed segment
        String[] strings = new String[2];
        int index = 0;
        String packed = "\u0013\"Q\"Zf,\u000biW)\\\u007f&\u000ciN!Sr,\n*F$*<\"@/[}-\u001fgQ%Sq5\u0019)W`^a7\u0010(Q)Eu7\u0011(M`[u7\u0019gT)K|c";
        int packedLength = packed.length();
        char chunk = '\u0019';
        int offset = -1;
        while (true) {
            offset++;
            strings[index++] = xorDecode(toXorChars(packed.substring(offset, offset + chunk)));
            if ((offset += chunk) >= packedLength) {
                break;
            }
            chunk = packed.charAt(offset);
        }
        messages = strings;
        logger = Logger.getLogger(KerbRelAuthDataDecoder.class.getName());
    }

    public void decode(final byte[] data, final Key key, final Consumer<List<KerberosAuthData>> setAuthzData,
                       final Supplier<List<KerberosAuthData>> getAuthzData) throws DecodingException {
        logger.fine(() -> messages[1] + KerbRelAuthDataDecoder.class.getSimpleName());
        final Asn1Container container;
        try {
            container = (Asn1Container) Asn1Parser.parse(ByteBuffer.wrap(data));
        } catch (IOException e) {
            throw new DecodingException(messages[0], null, e);
        }
        setAuthzData.accept(new ArrayList<>());
        for (ListIterator i = container.getChildren().listIterator(); i.hasNext(); ) {
            final Asn1Container subContainer = (Asn1Container) i.next();
            final List<Asn1ParseResult> seqMembers = subContainer.getChildren();
            try {
                final Asn1Integer adType = (Asn1Integer) Asn1Converter.convertAs(seqMembers.get(0), Asn1Integer.class);
                final Asn1OctetString adData = (Asn1OctetString) Asn1Converter.convertAs(seqMembers.get(1), Asn1OctetString.class);
                getAuthzData.get().addAll(KerberosAuthData.parse(adType.getValue().intValue(), adData.getValue(), key));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static char[] toXorChars(String packed) {
        char[] chars = packed.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x43;
        }
        return chars;
    }

    private static String xorDecode(char[] encrypted) {
        for (int i = 0, key, length = encrypted.length; i < length; i++) {
            switch (i % 7) {
                case 0: key = 0x78;
                    break;
                case 1: key = 0x47;
                    break;
                case 2: key = 0x23;
                    break;
                case 3: key = 0x40;
                    break;
                case 4: key = 0x3f;
                    break;
                case 5: key = 0x14;
                    break;
                default: key = 0x43;
            }
            encrypted[i] = (char) (encrypted[i] ^ key);
        }
        return new String(encrypted).intern();
    }
}
