/*
 * Tests SpnegoInitToken and SpnegoTargToken on DER written by hand with Tokens.tlv, after
 * registering the decoding extensions once. Init tokens are an [APPLICATION 0] wrapper holding an
 * OID and a [0] NegTokenInit sequence of the given fields; response tokens are written out in full
 * in each test. The failure tests compare the exact class of the cause, which tells a
 * DecodingException raised inside the decoder apart from an IOException thrown by the ASN.1
 * parser.
 */
package com.dalretec.jaaslounge;

import static com.dalretec.jaaslounge.Tokens.KRB5_OID;
import static com.dalretec.jaaslounge.Tokens.SPNEGO_OID;
import static com.dalretec.jaaslounge.Tokens.oid;
import static com.dalretec.jaaslounge.Tokens.tlv;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.spnego.SpnegoInitToken;
import org.jaaslounge.decoding.spnego.SpnegoTargToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpnegoTokensTest {

    /**
     * Listed first in MECH_TYPES, so it is the mechanism the init token reports.
     */
    private static final String MS_KRB5_OID = "1.2.840.48018.1.2.2";
    /**
     * Only ever compared byte for byte, so any short DER serves.
     */
    private static final byte[] MECH_TOKEN = {0x60, 0x03, 0x06, 0x01, 0x00};
    /**
     * [0] mechTypes: a SEQUENCE of two OIDs, order kept.
     */
    private static final byte[] MECH_TYPES = tlv(0xa0, tlv(0x30, oid(MS_KRB5_OID), oid(KRB5_OID)));

    @BeforeAll
    static void init() {
        JaasLoungeExtensionsInit.init();
    }

    private static byte[] initToken(String oid, byte[]... fields) {
        return tlv(0x60, oid(oid), tlv(0xa0, tlv(0x30, fields)));
    }

    @Test
    void initTokenGivesMechanismsAndMechanismToken() throws Exception {
        // [2] mechToken holds MECH_TOKEN in an OCTET STRING.
        SpnegoInitToken token = new SpnegoInitToken(initToken(SPNEGO_OID, MECH_TYPES, tlv(0xa2, tlv(0x04, MECH_TOKEN))));

        assertArrayEquals(new String[] {MS_KRB5_OID, KRB5_OID}, token.getMechanisms());
        // getMechanism gives the first listed OID.
        assertEquals(MS_KRB5_OID, token.getMechanism());
        assertArrayEquals(MECH_TOKEN, token.getMechanismToken());
    }

    @Test
    void initTokenRejectsAnotherOidAnUnknownFieldAndBytesThatAreNotAsn1() {
        DecodingException otherOid = assertThrows(DecodingException.class,
                () -> new SpnegoInitToken(initToken(KRB5_OID, MECH_TYPES)));
        assertEquals(DecodingException.class, otherOid.getCause().getClass());
        DecodingException unknownField = assertThrows(DecodingException.class,
                () -> new SpnegoInitToken(initToken(SPNEGO_OID, MECH_TYPES, tlv(0xa5, tlv(0x04)))));
        assertEquals(DecodingException.class, unknownField.getCause().getClass());
        DecodingException notAsn1 = assertThrows(DecodingException.class,
                () -> new SpnegoInitToken(new byte[] {0x60, 0x7f, 0x06, 0x06}));
        assertEquals(IOException.class, notAsn1.getCause().getClass());
    }

    @Test
    void responseTokenGivesResultMechanismTokenAndMic() throws Exception {
        byte[] mic = {5, 6, 7};
        // Inside the [1] NegTokenResp wrapper: [0] negState as ENUMERATED 1 (accept-incomplete),
        // [1] supportedMech, [2] responseToken and [3] mechListMIC.
        SpnegoTargToken token = new SpnegoTargToken(tlv(0xa1, tlv(0x30, tlv(0xa0, new byte[] {0x0a, 0x01, 0x01}),
                tlv(0xa1, oid(KRB5_OID)), tlv(0xa2, tlv(0x04, MECH_TOKEN)), tlv(0xa3, tlv(0x04, mic)))));

        assertEquals(1, token.getResult());
        assertEquals(KRB5_OID, token.getMechanism());
        assertArrayEquals(MECH_TOKEN, token.getMechanismToken());
        assertArrayEquals(mic, token.getMechanismListMIC());
    }

    @Test
    void responseTokenRejectsAnUnknownFieldAndMalformedBytes() {
        // [4] comes after the four known fields and is rejected.
        assertThrows(DecodingException.class, () -> new SpnegoTargToken(tlv(0xa1, tlv(0x30, tlv(0xa4, tlv(0x04))))));
        DecodingException malformed = assertThrows(DecodingException.class,
                () -> new SpnegoTargToken(new byte[] {(byte) 0xa1, 0x04, 0x30, 0x7f, 0x0a, 0x01}));
        assertEquals(IOException.class, malformed.getCause().getClass());
    }
}
