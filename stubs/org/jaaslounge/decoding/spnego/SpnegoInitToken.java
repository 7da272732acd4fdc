// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding.spnego;

import java.util.function.Consumer;

import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.DecodingExtensions;

public class SpnegoInitToken {

    private String[] mechanisms;
    private String mechanism;
    private byte[] mechanismToken;

    public SpnegoInitToken(byte[] token) throws DecodingException {
        DecodingExtensions.getExtensionFactory(SpnegoInitTokenExtension.class).createExtension()
                .parseToken(token, list -> mechanisms = list, first -> mechanism = first,
                        mechToken -> mechanismToken = mechToken, flags -> { });
    }

    public String getMechanism() {
        return mechanism;
    }

    public String[] getMechanisms() {
        return mechanisms;
    }

    public byte[] getMechanismToken() {
        return mechanismToken;
    }

    public interface SpnegoInitTokenExtension {

        void parseToken(byte[] token, Consumer<String[]> mechanisms, Consumer<String> mechanism,
                Consumer<byte[]> mechanismToken, Consumer<Integer> reqFlags) throws DecodingException;
    }
}
