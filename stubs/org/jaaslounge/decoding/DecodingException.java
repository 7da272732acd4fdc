// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding;

import java.io.IOException;
import java.util.Arrays;

public class DecodingException extends IOException {

    public DecodingException(String key, Object[] args, Throwable cause) {
        super(args == null || args.length == 0 ? key : key + " " + Arrays.toString(args), cause);
    }
}
