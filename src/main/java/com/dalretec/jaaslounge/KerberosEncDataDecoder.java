package com.dalretec.jaaslounge;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.kerby.asn1.Asn1Converter;
import org.apache.kerby.asn1.parse.Asn1Container;
import org.apache.kerby.asn1.parse.Asn1Item;
import org.apache.kerby.asn1.parse.Asn1ParseResult;
import org.apache.kerby.asn1.parse.Asn1Parser;
import org.apache.kerby.asn1.type.Asn1GeneralString;
import org.apache.kerby.asn1.type.Asn1Integer;
import org.apache.kerby.asn1.type.Asn1OctetString;
import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.kerberos.KerberosAuthData;
import org.jaaslounge.decoding.kerberos.KerberosEncData;

class KerberosEncDataDecoder implements KerberosEncData.KerberosEncDataExtension {

    private static final Logger logger;
    private static final String[] messages;

    static {
        // unpacks the message table from two length-prefixed segments
        String[] strings = new String[5];
        int index = 0;
        String packed = "R/\u0005@#U\u000eqj\u0011F3T@\u001a}/\u0014M\"N\u000fed\u0003A$X\u0001b+HB&P\u0006y8\u000bJ#\u0016}/\u0014M\"N\u000fed\u0000F\"P\u00048#\u0008Y&P\u0009r";
        int packedLength = packed.length();
        char chunk = '\u000e';
        int offset = -1;
        boolean lastSegment = false;
        while (true) {
            offset++;
            strings[index++] = xorDecode(toXorChars(packed.substring(offset, offset + chunk)));
            if ((offset += chunk) < packedLength) {
                chunk = packed.charAt(offset);
                continue;
            }
            if (lastSegment) {
                break;
            }
            lastSegment = true;
            packed = "}/\u0014M\"N\u000fed\u0012F$W\u0005bd\u000bN+Z\u000fd'\u0003K\u001a}/\u0014M\"N\u000fed\u0007K#N\u0005e9HB&P\u0006y8\u000bJ#";
            packedLength = packed.length();
            chunk = '\u0019';
            offset = -1;
        }
        messages = strings;
        logger = Logger.getLogger(KerberosEncDataDecoder.class.getName());
    }

    public void decodeToken(final byte[] encData, final Key key, final Consumer<String>
            setUserRealm, final Consumer<String> setUserName, final Consumer<ArrayList<InetAddress>>
            setIpAddresses, final Supplier<ArrayList<InetAddress>> getIpAddresses, final
            Consumer<List<KerberosAuthData>> setAuthorizationData, final Supplier<List<KerberosAuthData>>
            getAuthorizationData) throws DecodingException {
        logger.fine(() -> messages[0] + KerberosEncDataDecoder.class.getSimpleName());
        final Asn1ParseResult tree;
        try {
            tree = ((Asn1Container) Asn1Parser.parse(ByteBuffer.wrap(encData))).getChildren().get(0);
        } catch (IOException e) {
            throw new DecodingException(messages[1], null, e);
        }
        for (final Asn1ParseResult element : ((Asn1Container) tree).getChildren()) {
            switch (element.tag().tagNo()) {
                case 0:
                    // flags
                    continue;
                case 1:
                    // key
                    continue;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // fields that are not used here
                    continue;
                case 2:
                    // realm
                    final Asn1Item realmItem = (Asn1Item) ((Asn1Container) element).getChildren().get(0);
                    final Asn1GeneralString realm;
                    try {
                        realm = (Asn1GeneralString) Asn1Converter.convertAs(realmItem, Asn1GeneralString.class);
                    } catch (IOException e) {
                        throw new DecodingException(messages[3], null, e);
                    }
                    setUserRealm.accept(realm.getValue());
                    continue;
                case 3:
                    @SuppressWarnings("rawtypes") final List sequence =
                            ((Asn1Container) (((Asn1Container) ((Asn1Container) ((Asn1Container)
                                    element).getChildren().get(0)).getChildren().get(1)).getChildren().get(0))).getChildren();
                    final StringJoiner userName = new StringJoiner("/");
                    for (final ListIterator i = sequence.listIterator(); i.hasNext(); ) {
                        try {
                            final Asn1GeneralString generalString =
                                    (Asn1GeneralString) Asn1Converter.convertAs((Asn1ParseResult) i.next(),
                                            Asn1GeneralString.class);
                            userName.add(generalString.getValue());
                        } catch (IOException e) {
                            throw new DecodingException(messages[3], null, e);
                        }
                    }
                    setUserName.accept(userName.toString());
                    continue;
                case 9:
                    // ip addresses
                    setIpAddresses.accept(new ArrayList<>());
                    for (final ListIterator m = ((Asn1Container) ((Asn1Container) element).getChildren().get(0))
                            .getChildren().listIterator(); m.hasNext(); ) {
                        final List<Asn1ParseResult> seqMembers = ((Asn1Container) m.next())
                                .getChildren();
                        final Asn1Item item3 = (Asn1Item) ((Asn1Container) seqMembers.get(0)).getChildren().get(0);
                        final Asn1Item item4 = (Asn1Item) ((Asn1Container) seqMembers.get(1)).getChildren().get(0);
                        try {
                            final Asn1Integer i = (Asn1Integer) Asn1Converter.convertAs(item3, Asn1Integer.class);
                            final Asn1OctetString o = (Asn1OctetString) Asn1Converter.convertAs(item4,
                                    Asn1OctetString.class);
                            if (i.getValue().intValue() == 2) {
                                InetAddress a = null;
                                try {
                                    a = InetAddress.getByAddress(o.getValue());
                                } catch (UnknownHostException e) {
                                    // an address of illegal length is stored as null
                                }
                                getIpAddresses.get().add(a);
                            }
                        } catch (IOException e) {
                            throw new DecodingException(messages[4], null, e);
                        }
                    }
                    continue;
                case 10:
                    // authz data
                    setAuthorizationData.accept(new ArrayList<>());
                    for (final ListIterator k = ((Asn1Container) ((Asn1Container) element).getChildren().get(0))
                            .getChildren().listIterator(); k.hasNext(); ) {
                        final List<Asn1ParseResult> seqMembers = ((Asn1Container) k.next())
                                .getChildren();
                        final Asn1Item item3 = (Asn1Item) ((Asn1Container) (seqMembers.get(0)))
                                .getChildren().get(0);
                        final Asn1Item item4 = (Asn1Item) ((Asn1Container) (seqMembers.get(1)))
                                .getChildren().get(0);
                        try {
                            final Asn1OctetString encAuthData = (Asn1OctetString) Asn1Converter.convertAs(item4,
                                    Asn1OctetString.class);
                            getAuthorizationData.get().addAll(KerberosAuthData.parse(((Asn1Integer)
                                    Asn1Converter.convertAs(item3, Asn1Integer.class)).getValue()
                                    .intValue(), encAuthData.getValue(), key));
                        } catch (IOException e) {
                            throw new DecodingException(messages[3], null, e);
                        }
                    }
                    continue;
                default:
                    throw new DecodingException(messages[2], new Object[] {element.tag().tagNo()}, null);
            }
        }
    }

    private static char[] toXorChars(String packed) {
        char[] chars = packed.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x60;
        }
        return chars;
    }

    private static String xorDecode(char[] encrypted) {
        for (int i = 0, key, length = encrypted.length; i < length; i++) {
            switch (i % 7) {
                case 0: key = 0x16;
                    break;
                case 1: key = 0x4a;
                    break;
                case 2: key = 0x66;
                    break;
                case 3: key = 0x2f;
                    break;
                case 4: key = 0x47;
                    break;
                case 5: key = 0x3c;
                    break;
                default: key = 0x60;
            }
            encrypted[i] = (char) (encrypted[i] ^ key);
        }
        return new String(encrypted).intern();
    }
}
