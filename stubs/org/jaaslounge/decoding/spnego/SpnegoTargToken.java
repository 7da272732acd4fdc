// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding.spnego;

import java.util.Arrays;
import java.util.function.Consumer;

import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.DecodingExtensions;

public class SpnegoTargToken {

    private Integer result;
    private String mechanism;
    private byte[] mechanismToken;
    private byte[] mechanismListMIC;

    /** @param token a [1] tag around the NegTokenResp SEQUENCE, which the extension is handed */
    public SpnegoTargToken(byte[] token) throws DecodingException {
        // Skips the tag byte and the length bytes before passing the rest on: a length byte of
        // 0x82 makes start 4, while 0x30 or 0x80 leaves start at 2.
        int start = 2;
        if (token.length > 1 && (token[1] & 0xff) > 0x80) {
            start += (token[1] & 0x7f);
        }
        DecodingExtensions.getExtensionFactory(SpnegoTargTokenExtension.class).createExtension()
                .parseToken(Arrays.copyOfRange(token, Math.min(start, token.length), token.length),
                        r -> result = r, m -> mechanism = m, t -> mechanismToken = t, mic -> mechanismListMIC = mic);
    }

    public Integer getResult() {
        return result;
    }

    public String getMechanism() {
        return mechanism;
    }

    public byte[] getMechanismToken() {
        return mechanismToken;
    }

    public byte[] getMechanismListMIC() {
        return mechanismListMIC;
    }

    public interface SpnegoTargTokenExtension {

        void parseToken(byte[] token, Consumer<Integer> result, Consumer<String> mechanism,
                Consumer<byte[]> mechanismToken, Consumer<byte[]> mechanismListMIC) throws DecodingException;
    }
}
