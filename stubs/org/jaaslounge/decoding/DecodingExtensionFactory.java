// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding;

public interface DecodingExtensionFactory<T> {

    T createExtension();
}
