/*
 * Exercises the Kerberos decoders, from the GSS token through the AP-REQ and ticket down to the
 * sealed ticket part and its authorization data, on messages built with Kerby through Tokens. One
 * random AES128 service key and one ticket sealed with it are made once, after the extensions are
 * registered, and shared by all tests; a test that needs another version or kvno builds its own
 * ticket. Each decoder gets just the bytes it reads, so a ticket is passed through body to strip
 * its [APPLICATION 1] header. Failure tests check that a DecodingException is thrown and, where it
 * matters, which exception caused it.
 */
package com.dalretec.jaaslounge;

import static com.dalretec.jaaslounge.Tokens.KRB5_OID;
import static com.dalretec.jaaslounge.Tokens.SPNEGO_OID;
import static com.dalretec.jaaslounge.Tokens.apReq;
import static com.dalretec.jaaslounge.Tokens.body;
import static com.dalretec.jaaslounge.Tokens.integer;
import static com.dalretec.jaaslounge.Tokens.keys;
import static com.dalretec.jaaslounge.Tokens.oid;
import static com.dalretec.jaaslounge.Tokens.serviceKey;
import static com.dalretec.jaaslounge.Tokens.ticket;
import static com.dalretec.jaaslounge.Tokens.ticketPart;
import static com.dalretec.jaaslounge.Tokens.tlv;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.LoginException;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationData;
import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationDataEntry;
import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationType;
import org.apache.kerby.kerberos.kerb.type.ap.ApOptions;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.HostAddress;
import org.apache.kerby.kerberos.kerb.type.base.HostAddresses;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.kerberos.KerberosApRequest;
import org.jaaslounge.decoding.kerberos.KerberosAuthData;
import org.jaaslounge.decoding.kerberos.KerberosEncData;
import org.jaaslounge.decoding.kerberos.KerberosTicket;
import org.jaaslounge.decoding.kerberos.KerberosToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KerberosTokensTest {

    /**
     * Shared by every test and never modified; variants start from a fresh ticket.
     */
    private static EncryptionKey key;
    private static Ticket ticket;

    @BeforeAll
    static void init() throws Exception {
        // Must come first, because the decoders find their extensions through the registry this
        // fills.
        JaasLoungeExtensionsInit.init();
        key = serviceKey();
        ticket = ticket(ticketPart(), key);
    }

    /**
     * Builds the 0x60 wrapper that KerberosTokenExtensionImpl checks: the OID, a two-byte token
     * id, then the AP-REQ.
     */
    private static byte[] gssToken(String oid, byte[] tokenId, byte[] apReq) {
        return tlv(0x60, oid(oid), tokenId, apReq);
    }

    @Test
    void gssTokenGivesItsApRequest() throws Exception {
        ApReq apReq = new ApReq();
        // 0x20000000 sets the mutual-required bit; its first byte is the 0x20 that getApOptions
        // reports.
        apReq.setApOptions(new ApOptions(0x20000000));
        apReq.setTicket(ticket);
        // Only the ticket is checked, so the authenticator just seals 16 zero bytes with the
        // AP-REQ authenticator key usage.
        apReq.setEncryptedAuthenticator(EncryptionHandler.encrypt(new byte[16], key, KeyUsage.AP_REQ_AUTH));

        // ApReq.encode() already carries the [APPLICATION 14] header that the token decoder
        // requires of the third child.
        KerberosTicket decoded = new KerberosToken(gssToken(KRB5_OID, new byte[] {1, 0}, apReq.encode()), keys(key))
                .getApRequest().getTicket();

        assertEquals("HTTP/web.example.com", decoded.getServerPrincipalName());
        assertEquals("alice/admin", decoded.getEncData().getUserName());
    }

    @Test
    void gssTokenRejectsAnotherOidOrTokenIdAndMalformedBytes() throws Exception {
        // The inner SEQUENCE from Tokens.apReq needs the 0x6e [APPLICATION 14] header added by
        // hand here.
        byte[] apReq = tlv(0x6e, apReq(5, 14, ticket));
        assertThrows(DecodingException.class,
                () -> new KerberosToken(gssToken(SPNEGO_OID, new byte[] {1, 0}, apReq), keys(key)));
        assertThrows(DecodingException.class,
                () -> new KerberosToken(gssToken(KRB5_OID, new byte[] {2, 0}, apReq), keys(key)));
        DecodingException malformed = assertThrows(DecodingException.class,
                () -> new KerberosToken(new byte[] {0x60, 0x7f, 0x06, 0x09}, keys(key)));
        assertInstanceOf(IOException.class, malformed.getCause());
    }

    @Test
    void apRequestGivesOptionsAndTicket() throws Exception {
        // KerberosApRequest takes the inner SEQUENCE with no application header.
        KerberosApRequest request = new KerberosApRequest(apReq(5, 14, ticket), keys(key));

        // The bit string in Tokens.apReq is 00 20 00 00 00: a zero unused-bits count, then the
        // flag bytes, of which the first, 0x20, is returned.
        assertEquals(0x20, request.getApOptions());
        assertEquals("EXAMPLE.COM", request.getTicket().getServerRealm());
    }

    @Test
    void apRequestRejectsAnotherVersionOrMessageTypeAndUnknownFields() {
        // Protocol version 4 instead of 5.
        assertThrows(DecodingException.class, () -> new KerberosApRequest(apReq(4, 14, ticket), keys(key)));
        // Message type 15 instead of 14, the AP-REQ type.
        assertThrows(DecodingException.class, () -> new KerberosApRequest(apReq(5, 15, ticket), keys(key)));
        // A field [5] after the authenticator [4] is not part of an AP-REQ and is rejected.
        assertThrows(DecodingException.class,
                () -> new KerberosApRequest(apReq(5, 14, ticket, tlv(0xa5, integer(0))), keys(key)));
    }

    @Test
    void ticketGivesServerAndClientWithTheGivenKeys() throws Exception {
        // body strips the Ticket's outer header, leaving the SEQUENCE the ticket decoder reads;
        // the keys are passed in directly.
        KerberosTicket decoded = new KerberosTicket(body(ticket.encode()), (byte) 0, keys(key));

        assertEquals("HTTP/web.example.com", decoded.getServerPrincipalName());
        assertEquals("EXAMPLE.COM", decoded.getServerRealm());
        assertEquals("EXAMPLE.COM", decoded.getEncData().getUserRealm());

        // after a key change a keytab holds the new key (kvno 2) and, after it, the old one
        Ticket sealedWithKvno2 = ticket(ticketPart(), key);
        // Only the sealed part's kvno changes; the bytes are still sealed with key.
        sealedWithKvno2.getEncryptedEncPart().setKvno(2);
        // Same key bytes and type as key, but version 2.
        KerberosKey newKey = new KerberosKey(keys(key)[0].getPrincipal(), key.getKeyData(), key.getKeyType().getValue(), 2);
        // A different random key of the same type, as version 1; decoding works only with newKey,
        // which is both first in the array and the version-2 key.
        KerberosKey oldKey = new KerberosKey(newKey.getPrincipal(), serviceKey().getKeyData(), newKey.getKeyType(), 1);
        assertEquals("alice/admin", new KerberosTicket(body(sealedWithKvno2.encode()), (byte) 0,
                new KerberosKey[] {newKey, oldKey}).getEncData().getUserName());
    }

    @Test
    void ticketTakesTheServiceKeysFromItsKeytabWhenNoneAreGiven(@TempDir Path dir) throws Exception {
        Path keytab = dir.resolve("http.keytab");
        // The keytab holds only the service key, as version 1.
        Files.write(keytab, keytab(keys(key)[0]));
        // With null keys the ticket decoder loads the keys named by these two properties.
        System.setProperty("jaaslounge.keytab", keytab.toString());
        System.setProperty("jaaslounge.principal", "HTTP/web.example.com@EXAMPLE.COM");
        try {
            assertEquals("alice/admin", new KerberosTicket(body(ticket.encode()), (byte) 0, null).getEncData().getUserName());
        } finally {
            System.clearProperty("jaaslounge.keytab");
            System.clearProperty("jaaslounge.principal");
        }
    }

    @Test
    void ticketRejectsEmptyOtherVersionMissingOrWrongKeyAndNoCredentials() throws Exception {
        byte[] token = body(ticket.encode());
        Ticket version4 = ticket(ticketPart(), key);
        // Ticket version 4, where 5 is expected.
        version4.setTktKvno(4);
        // Empty input.
        assertThrows(DecodingException.class, () -> new KerberosTicket(new byte[0], (byte) 0, keys(key)));
        assertThrows(DecodingException.class, () -> new KerberosTicket(body(version4.encode()), (byte) 0, keys(key)));
        // An AES256 key for a ticket sealed with AES128, so no given key has the ticket's
        // encryption type.
        assertThrows(DecodingException.class, () -> new KerberosTicket(token, (byte) 0,
                keys(EncryptionHandler.random2Key(EncryptionType.AES256_CTS_HMAC_SHA1_96))));
        // Same encryption type but another random key, so decryption fails and a
        // GeneralSecurityException is the cause.
        DecodingException wrongKey = assertThrows(DecodingException.class, () -> new KerberosTicket(token, (byte) 0,
                keys(serviceKey())));
        assertInstanceOf(GeneralSecurityException.class, wrongKey.getCause());
        DecodingException noCredentials = assertThrows(DecodingException.class,
                () -> new KerberosTicket(token, (byte) 0, null));
        assertInstanceOf(LoginException.class, noCredentials.getCause());
    }

    @Test
    void ticketPartGivesClientNameAddressesAndEveryAuthorization() throws Exception {
        EncTicketPart part = ticketPart();
        HostAddresses addresses = new HostAddresses();
        // Two addresses, expected back in the same order.
        addresses.add(new HostAddress(InetAddress.getByName("192.0.2.7")));
        addresses.add(new HostAddress(InetAddress.getByName("198.51.100.9")));
        part.setClientAddresses(addresses);
        AuthorizationData authorizations = new AuthorizationData();
        // An AD-IF-RELEVANT entry wrapping two more entries, then a plain AD-KDC-ISSUED one.
        authorizations.add(new AuthorizationDataEntry(AuthorizationType.AD_IF_RELEVANT, relevantAuthData()));
        authorizations.add(new AuthorizationDataEntry(AuthorizationType.AD_KDC_ISSUED, new byte[] {4}));
        part.setAuthorizationData(authorizations);

        KerberosEncData decoded = new KerberosTicket(body(ticket(part, key).encode()), (byte) 0, keys(key)).getEncData();

        assertEquals("alice/admin", decoded.getUserName());
        assertEquals(List.of(InetAddress.getByName("192.0.2.7"), InetAddress.getByName("198.51.100.9")),
                decoded.getUserAddresses());
        // The wrapper is replaced in place by its contents: 128 and 129 from inside
        // AD-IF-RELEVANT, then 4 for AD-KDC-ISSUED.
        assertEquals(List.of(128, 129, 4), decoded.getUserAuthorizations().stream().map(KerberosAuthData::getType).toList());
    }

    @Test
    void relevantAuthDataGivesEveryEntryInside() throws Exception {
        // Type 1 is AD-IF-RELEVANT, whose data is parsed as a list of further entries.
        List<KerberosAuthData> entries = KerberosAuthData.parse(1, relevantAuthData(), keys(key)[0]);

        assertEquals(2, entries.size());
        assertEquals(128, entries.get(0).getType());
        // Inner entries keep their data bytes unchanged.
        assertArrayEquals(new byte[] {1, 2}, entries.get(0).getData());
        assertEquals(129, entries.get(1).getType());
    }

    /** AD-IF-RELEVANT's contents: a PAC's and an etype negotiation's entries. */
    private static byte[] relevantAuthData() throws IOException {
        AuthorizationData relevant = new AuthorizationData();
        relevant.add(new AuthorizationDataEntry(AuthorizationType.AD_WIN2K_PAC, new byte[] {1, 2}));
        relevant.add(new AuthorizationDataEntry(AuthorizationType.AD_ETYPE_NEGOTIATION, new byte[] {3}));
        return relevant.encode();
    }

    /** The service's keytab, as the JDK reads it: version 0x0502 and one entry. */
    private static byte[] keytab(KerberosKey serviceKey) throws IOException {
        // The single entry is built first, because the file writes its size ahead of it.
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entry);
        // Component count of 2, for HTTP and web.example.com; the realm, written first, is not
        // counted.
        out.writeShort(2);
        for (String part : new String[] {"EXAMPLE.COM", "HTTP", "web.example.com"}) {
            // Each string is a 16-bit length followed by its ASCII bytes.
            out.writeShort(part.length());
            out.writeBytes(part);
        }
        // Name type 1, then a timestamp of 0.
        out.writeInt(1);
        out.writeInt(0);
        // Key version in one byte, then the encryption type, the key's length and its bytes.
        out.writeByte(serviceKey.getVersionNumber());
        out.writeShort(serviceKey.getKeyType());
        out.writeShort(serviceKey.getEncoded().length);
        out.write(serviceKey.getEncoded());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(file);
        header.writeShort(0x0502);
        // The entry's size as a signed 32-bit integer precedes the entry.
        header.writeInt(entry.size());
        header.write(entry.toByteArray());
        return file.toByteArray();
    }
}
