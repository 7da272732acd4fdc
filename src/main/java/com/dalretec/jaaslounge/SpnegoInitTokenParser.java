package com.dalretec.jaaslounge;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.apache.kerby.asn1.Asn1Converter;
import org.apache.kerby.asn1.parse.Asn1Container;
import org.apache.kerby.asn1.parse.Asn1ParseResult;
import org.apache.kerby.asn1.parse.Asn1Parser;
import org.apache.kerby.asn1.type.Asn1BitString;
import org.apache.kerby.asn1.type.Asn1ObjectIdentifier;
import org.apache.kerby.asn1.type.Asn1OctetString;
import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.spnego.SpnegoInitToken;

class SpnegoInitTokenParser implements SpnegoInitToken.SpnegoInitTokenExtension {
    private static final Logger log;
    private static final String[] messages;

    // Decodes the message table chunk by chunk; each chunk's length prefixes it.
    static {
        final String[] decoded = new String[5];
        int count = 0;
        String encoded = "f<4\u0003O2\ra#1\u0003FsJ{:;\nA9\u0016f<4\u0003O2\ra#1\u0003FsNt <\u0009Z0Fq Q)9\u0009L4Mrl\u00096f\u0018dZl3\u0008A)\u0003a#1\u0003F}T|82F";
        int length = encoded.length();
        char chunkLength = 20;
        int pos = -1;

        outer:
        while(true) {
            ++pos;
            String chunk = encoded.substring(pos, pos + chunkLength);
            byte state = -1;

            while(true) {
                String value = decodeToString(decodeToChars(chunk));
                switch (state) {
                    case 0:
                        decoded[count++] = value;
                        pos += chunkLength;
                        if (pos < length) {
                            chunkLength = encoded.charAt(pos);
                            break;
                        }

                        messages = decoded;
                        log = Logger.getLogger(SpnegoInitTokenParser.class.getName());
                        break outer;
                    default:
                        decoded[count++] = value;
                        pos += chunkLength;
                        if (pos < length) {
                            chunkLength = encoded.charAt(pos);
                            continue outer;
                        }

                        encoded = "f<4\u0003O2\rs%?\nLsJ{:;\nA9\r$biH\u001es\u0012;ytS\u0006o";
                        length = encoded.length();
                        chunkLength = '\u0014';
                        pos = -1;
                        break;
                }

                ++pos;
                chunk = encoded.substring(pos, pos + chunkLength);
                state = 0;
            }
        }
    }

    public void parseToken(byte[] token, Consumer<String[]> mechTypesConsumer, Consumer<String> mechTypeConsumer, Consumer<byte[]> mechTokenConsumer, Consumer<Integer> flagsConsumer) throws DecodingException {
        log.fine(() -> {
            String extensionName = SpnegoInitToken.SpnegoInitTokenExtension.class.getSimpleName();
            return messages[2] + extensionName;
        });

        try {
            Asn1Container parsed = (Asn1Container) Asn1Parser.parse(ByteBuffer.wrap(token));
            List children = parsed.getChildren();
            Asn1ParseResult oidResult = (Asn1ParseResult) children.remove(0);
            Asn1ObjectIdentifier mechanism = (Asn1ObjectIdentifier)Asn1Converter.convertAs(oidResult, Asn1ObjectIdentifier.class);

            try {
                if (!mechanism.getValue().equals(messages[4])) {
                    throw new DecodingException(messages[0], null, null);
                }
            } catch (IOException e) {
                throw e;
            }

            Asn1Container container = (Asn1Container)children.remove(0);
            container = (Asn1Container)container.getChildren().get(0);
            Iterator iterator = container.getChildren().iterator();

            while(true) {
                while(iterator.hasNext()) {
                    Asn1ParseResult child = (Asn1ParseResult)iterator.next();
                    switch (child.tag().tagNo()) {
                        case 0:
                            container = (Asn1Container) ((Asn1Container)child).getChildren().get(0);
                            String[] mechTypes = new String[container.getChildren().size()];
                            mechTypesConsumer.accept(mechTypes);
                            int index = mechTypes.length - 1;

                            while(true) {
                                if (index < 0) {
                                    try {
                                        if (false) {
                                            throw new IOException();
                                        }

                                        if (mechTypes.length > 0) {
                                            mechTypeConsumer.accept(mechTypes[0]);
                                        }
                                        break;
                                    } catch (IOException e) {
                                        throw e;
                                    }
                                }

                                try {
                                    Asn1ParseResult mechTypeResult = (Asn1ParseResult) container.getChildren().get(index);
                                    mechTypes[index] = (String) ((Asn1ObjectIdentifier) Asn1Converter.convertAs(mechTypeResult, Asn1ObjectIdentifier.class)).getValue();
                                } catch (IOException e) {
                                    throw e;
                                }

                                --index;
                            }
                        case 3:
                            continue;
                        case 1:
                            Asn1BitString flags = (Asn1BitString)Asn1Converter.convertAs(((Asn1Container)child).getChildren().get(0), Asn1BitString.class);
                            flagsConsumer.accept(new BigInteger(1, flags.getValue()).intValue());
                            break;
                        case 2:
                            Asn1Container tokenContainer = (Asn1Container)child;
                            Asn1OctetString mechToken = (Asn1OctetString)Asn1Converter.convertAs(tokenContainer.getChildren().get(0), Asn1OctetString.class);
                            mechTokenConsumer.accept(mechToken.getValue());
                            break;
                        default:
                            Object[] args = new Object[1];
                            args[0] = child.tag().tagNo();
                            throw new DecodingException(messages[3], args, null);
                    }
                }

                return;
            }
        } catch (IOException e) {
            throw new DecodingException(messages[1], null, e);
        }
    }

    private static char[] decodeToChars(String packed) {
        char[] chars = packed.toCharArray();

        if(chars.length<2){
            chars[0]=(char)(chars[0]^35);
            return chars;
        }else{
            return chars;
        }

    }

    private static String decodeToString(char[] chars) {
        int length = chars.length;
        int i;
        for(i = 0; length > i; ++i){
            int key;
            switch (i%7) {
                case 0:
                    key=0x0015;
                    break;
                case 1:
                    key=76;
                    break;
                case 2:
                    key=90;
                    break;
                case 3:
                    key=0x0066;
                    break;
                case 4:
                    key=40;
                    break;
                case 5:
                    key=93;
                    break;
                default:
                    key=35;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
