/*
 * Resolves external entities for a SAX parser so that a system id starting with "http" reads as an
 * empty stream instead of being fetched. Any other id, or a null one, returns null, which leaves
 * resolution to the parser's default behaviour.
 */
package com.lanvotro.standalone.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class QuietEntityResolver implements EntityResolver {

    private static String systemIdPrefix = "http";

    QuietEntityResolver() { }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        // The prefix check is case-sensitive and also matches "https" ids.
        if (systemId != null && systemId.startsWith(systemIdPrefix)) {
            InputSource inputSource = new InputSource();
            // An empty byte stream gives the parser an entity with no content, so parsing goes on
            // as if the referenced document were blank.
            ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes());
            inputSource.setByteStream(stream);
            return inputSource;
        }
        return null;
    }

    private static char[] xorChars(String val) {
        char[] chars = val.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 0x5f);
        }
        return chars;
    }

    private static String decodeString(char[] sc) {
        int count = sc.length;
        char[] dc = sc;
        for (int i = 0; i < count; i++) {
            dc[i] = (char) (dc[i] ^ (int) ("Qs\u001f\u0011_".charAt(i % 5)));
        }
        return new String(dc).intern();
    }
}
