// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding;

import java.security.GeneralSecurityException;

public interface Function3Arity<T, U, V, R> {

    R apply(T t, U u, V v) throws GeneralSecurityException;
}
