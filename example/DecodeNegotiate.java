// Decodes a Negotiate token, the base64 value of an "Authorization: Negotiate" header, read from the
// file named on the command line, and prints what it holds. Run it as the README says.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import com.dalretec.jaaslounge.JaasLoungeExtensionsInit;
import org.jaaslounge.decoding.kerberos.KerberosApRequest;
import org.jaaslounge.decoding.kerberos.KerberosAuthData;
import org.jaaslounge.decoding.kerberos.KerberosEncData;
import org.jaaslounge.decoding.kerberos.KerberosTicket;
import org.jaaslounge.decoding.kerberos.KerberosToken;
import org.jaaslounge.decoding.spnego.SpnegoInitToken;
import org.jaaslounge.decoding.spnego.SpnegoTargToken;

public class DecodeNegotiate {

    /**
     * args[0] must name the token file; with no argument the call throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        // Runs before any token is built, because the SpnegoInitToken, SpnegoTargToken and
        // KerberosToken constructors decode through the extensions this registers; the tests call
        // it in their setup for the same reason.
        JaasLoungeExtensionsInit.init();
        // The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
        // a wrapped file still decodes; trim drops surrounding whitespace first.
        byte[] token = Base64.getMimeDecoder().decode(Files.readString(Path.of(args[0])).trim());
        // 0x60 is the DER tag of the [APPLICATION 0] wrapper that opens an initial token (OID,
        // then NegTokenInit); a response token starts otherwise, for instance with 0xa1, and goes
        // to the else branch.
        if ((token[0] & 0xff) == 0x60) {
            SpnegoInitToken init = new SpnegoInitToken(token);
            System.out.println("mechanisms:          " + String.join(", ", init.getMechanisms()));
            // no keys: the ticket is decrypted with the service's keys from its keytab
            KerberosApRequest request = new KerberosToken(init.getMechanismToken(), null).getApRequest();
            KerberosTicket ticket = request.getTicket();
            KerberosEncData client = ticket.getEncData();
            // %02x prints the byte unsigned; a request with mutual-required set shows 0x20, as
            // KerberosTokensTest expects.
            System.out.printf("AP options:          0x%02x%n", request.getApOptions());
            System.out.println("server:              " + ticket.getServerPrincipalName() + " @ " + ticket.getServerRealm());
            System.out.println("client:              " + client.getUserName() + " @ " + client.getUserRealm());
            // Lists the ticket leaves out can come back null; requireNonNullElse prints [] for
            // them instead.
            System.out.println("client addresses:    " + Objects.requireNonNullElse(client.getUserAddresses(), List.of()));
            // Prints only each entry's type number, e.g. [128, 129, 4] for a PAC and an etype
            // negotiation inside AD-IF-RELEVANT followed by a KDC-issued entry.
            System.out.println("authorization types: " + Objects.requireNonNullElse(client.getUserAuthorizations(),
                    List.<KerberosAuthData>of()).stream().map(KerberosAuthData::getType).toList());
        } else {
            SpnegoTargToken response = new SpnegoTargToken(token);
            System.out.println("result:              " + response.getResult());
            System.out.println("mechanism:           " + response.getMechanism());
            System.out.println("response token:      " + length(response.getMechanismToken()) + " bytes");
            System.out.println("mechanism list MIC:  " + length(response.getMechanismListMIC()) + " bytes");
        }
    }

    /**
     * Absent optional fields come back as null arrays and print as 0 bytes.
     */
    private static int length(byte[] bytes) {
        return bytes == null ? 0 : bytes.length;
    }
}
