package com.dalretec.jaaslounge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.apache.kerby.asn1.parse.Asn1Parser;
import org.apache.kerby.asn1.type.Asn1Integer;
import org.apache.kerby.asn1.type.Asn1ObjectIdentifier;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.apache.kerby.kerberos.kerb.type.ticket.TicketFlags;

/** Builds what a Kerberos client sends, with Kerby's types and a little DER. */
final class Tokens {

    static final String SPNEGO_OID = "1.3.6.1.5.5.2";
    /**
     * The same string the token decoder requires.
     */
    static final String KRB5_OID = "1.2.840.113554.1.2.2";

    private Tokens() {
    }

    /**
     * Joins the arrays in order; none may be null.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** DER tag, length and contents. */
    static byte[] tlv(int tag, byte[]... parts) {
        byte[] body = concat(parts);
        int length = body.length;
        // Short form below 128; otherwise 0x81 and one length byte, or 0x82 and two big-endian
        // bytes, e.g. a 300-byte body gives 82 01 2c; covers bodies up to 65535 bytes.
        byte[] header = length < 0x80 ? new byte[] {(byte) tag, (byte) length}
                : length < 0x100 ? new byte[] {(byte) tag, (byte) 0x81, (byte) length}
                : new byte[] {(byte) tag, (byte) 0x82, (byte) (length >> 8), (byte) length};
        return concat(header, body);
    }

    static byte[] oid(String oid) {
        try {
            return new Asn1ObjectIdentifier(oid).encode();
        } catch (IOException e) {
            // Rethrown unchecked so that static initializers such as SpnegoTokensTest's MECH_TYPES
            // can call this.
            throw new UncheckedIOException(e);
        }
    }

    static byte[] integer(int value) throws IOException {
        return new Asn1Integer(value).encode();
    }

    static byte[] body(byte[] der) throws Exception {
        // Returns the contents under the outermost tag and length, e.g. a Ticket's SEQUENCE
        // without its application header.
        return Asn1Parser.parse(ByteBuffer.wrap(der)).readBodyBytes();
    }

    static EncryptionKey serviceKey() throws Exception {
        // Each call gives a new random key, which is how the tests get a wrong key.
        return EncryptionHandler.random2Key(EncryptionType.AES128_CTS_HMAC_SHA1_96);
    }

    static KerberosKey[] keys(EncryptionKey key) {
        // Version 1, matching the kvno that ticket sets.
        return new KerberosKey[] {new KerberosKey(new KerberosPrincipal("HTTP/web.example.com@EXAMPLE.COM"),
                key.getKeyData(), key.getKeyType().getValue(), 1)};
    }

    /** The ticket part a KDC seals for the service, for alice/admin of EXAMPLE.COM. */
    static EncTicketPart ticketPart() throws Exception {
        EncTicketPart part = new EncTicketPart();
        part.setFlags(new TicketFlags(0));
        part.setKey(serviceKey());
        part.setCrealm("EXAMPLE.COM");
        part.setCname(new PrincipalName("alice/admin"));
        part.setAuthTime(KerberosTime.now());
        // Valid from now for one hour, 3 600 000 ms.
        part.setEndTime(KerberosTime.now().extend(3600_000L));
        return part;
    }

    /** A ticket for HTTP/web.example.com of EXAMPLE.COM, sealed with key usage 2 and a kvno. */
    static Ticket ticket(EncTicketPart part, EncryptionKey key) throws Exception {
        EncryptedData sealed = EncryptionHandler.encrypt(part.encode(), key, KeyUsage.KDC_REP_TICKET);
        // Tests that need another kvno change it after this call.
        sealed.setKvno(1);
        Ticket ticket = new Ticket();
        ticket.setRealm("EXAMPLE.COM");
        ticket.setSname(new PrincipalName("HTTP/web.example.com"));
        ticket.setEncryptedEncPart(sealed);
        return ticket;
    }

    /** The AP-REQ's inner SEQUENCE with mutual-required set; extra fields go last. */
    static byte[] apReq(int pvno, int messageType, Ticket ticket, byte[]... extraFields) throws IOException {
        // [2] holds a BIT STRING, 03 05, with zero unused bits and flag bytes 20 00 00 00, the
        // mutual-required bit; extraFields land after [4].
        return tlv(0x30, tlv(0xa0, integer(pvno)), tlv(0xa1, integer(messageType)),
                tlv(0xa2, new byte[] {0x03, 0x05, 0x00, 0x20, 0x00, 0x00, 0x00}), tlv(0xa3, ticket.encode()),
                // stands for the authenticator, which the decoder passes over
                tlv(0xa4, ticket.getEncryptedEncPart().encode()), concat(extraFields));
    }
}
