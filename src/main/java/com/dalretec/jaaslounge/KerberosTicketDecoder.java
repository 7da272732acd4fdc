package com.dalretec.jaaslounge;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.List;
import java.util.ListIterator;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.LoginException;

import org.apache.kerby.asn1.type.Asn1Constructed;
import org.apache.kerby.asn1.type.Asn1GeneralString;
import org.apache.kerby.asn1.type.Asn1Integer;
import org.apache.kerby.asn1.type.Asn1OctetString;
import org.apache.kerby.asn1.type.Asn1Sequence;
import org.apache.kerby.asn1.type.Asn1Type;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.Function3Arity;
import org.jaaslounge.decoding.kerberos.KerberosCredentials;
import org.jaaslounge.decoding.kerberos.KerberosEncData;
import org.jaaslounge.decoding.kerberos.KerberosTicket;

class KerberosTicketDecoder implements KerberosTicket.KerberosTicketExtension {

    private static final Logger logger;
    private static final String[] messages;

    static {
        // unpacks the message table from two length-prefixed segments
        String[] strings = new String[8];
        int index = 0;
        String packed = "\u00120\u0000\u0002k(?\n{\u0006\u0009m15\r{\u0017\r~.)\u0015\u00120\u0000\u0002k(?\n{\u0019\u0005wt>\u0016!\u0014\u000f{44\u0015=0\u0011\u000fj3>\u001eu\u0006\u0009m15\ru\u0005\u0009z2p\u0018\u00120\u0000\u0002k(?\n{\u0004\u0005|)9\u0016;\\\u0009`,1\u0015<\u0016";
        int packedLength = packed.length();
        char chunk = '\u0015';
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
            packed = "=0\u0011\u0012w*$\u0010:\u001c@h;9\u00150\u0016Z.\u0016\u00120\u0000\u0002k(?\n{\u0014\u0009k64W<\u001c\u0016o69\u001d\u0015\u00120\u0000\u0002k(?\n{\u001e\u000fi3>W3\u0013\u0009b?4\u0017\u00120\u0000\u0002k(?\n{\u0016\u0005m()\u0009!\\\u0006o3<\u001c1";
            packedLength = packed.length();
            chunk = '\u0013';
            offset = -1;
        }
        messages = strings;
        logger = Logger.getLogger(KerberosTicketDecoder.class.getName());
    }

    public void decodeToken(final byte[] token, final KerberosKey[] credentials, final Consumer<String>
            setServerName, final Consumer<String> setRealm, final Consumer<KerberosEncData>
            setEncryptedData) throws DecodingException {
        logger.fine(() -> messages[2] + KerberosTicketDecoder.class.getSimpleName());
        if (token.length <= 0) {
            throw new DecodingException(messages[0], null, null);
        }
        final Asn1Sequence ticketSeq = new Asn1Sequence();
        ticketSeq.useDER();
        try {
            ticketSeq.decode(token);
        } catch (IOException e) {
            throw new DecodingException(messages[5], null, e);
        }
        for (final ListIterator i = ticketSeq.getValue().listIterator(); i.hasNext(); ) {
            final Asn1Type element = (Asn1Type) i.next();
            switch (element.tag().tagNo()) {
                case 0:
                    // version
                    final List values = ((Asn1Constructed) element).getValue();
                    final Asn1Integer version = (Asn1Integer) values.get(0);
                    if (!version.getValue().equals(new BigInteger("5"))) {
                        throw new DecodingException(messages[3], new Object[] {"5", version}, null);
                    }
                    break;
                case 1:
                    setRealm.accept(((Asn1GeneralString) (((Asn1Constructed)
                            element).getValue()).get(0)).getValue());
                    break;
                case 2:
                    final Asn1Constructed nameString = (Asn1Constructed) ((Asn1Sequence)
                            ((Asn1Constructed) element).getValue().get(0))
                            .getValue().get(1);
                    @SuppressWarnings ("unchecked") final List<Asn1Type> names =
                            (List<Asn1Type>) ((Asn1Sequence) nameString.getValue().get(0)).getValue();
                    final StringJoiner fullName = new StringJoiner("/");
                    for (final ListIterator j = names.listIterator(); j.hasNext(); ) {
                        fullName.add(((Asn1GeneralString) (j.next())).getValue());
                    }
                    setServerName.accept(fullName.toString());
                    break;
                case 3:
                    // encrypted ticket data
                    final Asn1Sequence encPart = (Asn1Sequence) ((Asn1Constructed) element).getValue().get(0);
                    final Asn1Integer etype = (Asn1Integer) ((Asn1Constructed)
                            encPart.getValue().get(0)).getValue().get(0);
                    final Asn1Integer kvno = (Asn1Integer) ((Asn1Constructed)
                            encPart.getValue().get(1)).getValue().get(0);
                    final Asn1OctetString ciphertext = (Asn1OctetString)
                            ((Asn1Constructed) encPart.getValue().get(2)).getValue().get(0);
                    KerberosKey[] keys = credentials;
                    if (keys == null) {
                        try {
                            keys = new KerberosCredentials().getKeys();
                        } catch (LoginException e) {
                            throw new DecodingException(messages[6], null, e);
                        }
                    }
                    KerberosKey key = null;
                    for (final KerberosKey candidate : keys) {
                        if (candidate.getKeyType() == etype.getValue().intValue()
                                && (key == null || candidate.getVersionNumber() == kvno.getValue().intValue())) {
                            key = candidate;
                        }
                    }
                    if (key == null) {
                        throw new DecodingException(messages[1], new Object[] {etype.getValue().intValue()}, null);
                    }
                    try {
                        final Function3Arity decryptMethod = (t, u, v) -> {
                            final EncryptionKey encryptionKey = new EncryptionKey((Integer) v, ((Key) u).getEncoded());
                            try {
                                return EncryptionHandler.decrypt((byte[]) t, encryptionKey, KeyUsage.KDC_REP_TICKET);
                            } catch (KrbException e) {
                                throw new GeneralSecurityException(messages[4] + e.getMessage());
                            }
                        };
                        setEncryptedData.accept(new KerberosEncData(KerberosEncData.decrypt(ciphertext.getValue(),
                                key, key.getKeyType(), decryptMethod), key));
                    } catch (GeneralSecurityException e) {
                        throw new DecodingException(messages[7], new Object[] {key.getKeyType()}, e);
                    }
                    break;
                default:
                    throw new DecodingException(messages[5], new Object[] {element.tag().tagNo()}, null);
            }
        }
    }

    private static char[] toXorChars(String packed) {
        char[] chars = packed.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x50;
        }
        return chars;
    }

    private static String xorDecode(char[] encrypted) {
        for (int i = 0, key, length = encrypted.length; i < length; i++) {
            switch (i % 7) {
                case 0: key = 0x79;
                    break;
                case 1: key = 0x55;
                    break;
                case 2: key = 0x72;
                    break;
                case 3: key = 0x60;
                    break;
                case 4: key = 0x0e;
                    break;
                case 5: key = 0x5a;
                    break;
                default: key = 0x50;
            }
            encrypted[i] = (char) (encrypted[i] ^ key);
        }
        return new String(encrypted).intern();
    }
}
