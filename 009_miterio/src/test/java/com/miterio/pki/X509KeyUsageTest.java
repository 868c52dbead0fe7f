/*
 * Checks that X509KeyUsage sets named bits on top of an initial mask and encodes them as bytes,
 * and how MyStringTokenizer splits on a set of delimiters.
 */
package com.miterio.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.miterio.utils.MyStringTokenizer;

import org.junit.jupiter.api.Test;

/** Key usage values and the rotating tokenizer. */
class X509KeyUsageTest {
    @Test
    void keyUsageAndTokenizer() {
        X509KeyUsage ku = new X509KeyUsage(0x8000, true);
        ku.setKeyUsage("digitalSignature");
        ku.setKeyUsage("nonRepudiation");
        // 0x8000 with digitalSignature and nonRepudiation gives 0x80C0, so these two names add
        // 0x80 and 0x40.
        assertEquals(0x80C0, ku.getKeyUsage());
        assertEquals("keyUsage", ku.getName());
        // decipherOnly is the first bit of the second byte
        X509KeyUsage decipher = new X509KeyUsage(0, false);
        decipher.setKeyUsage("decipherOnly");
        assertArrayEquals(new byte[] {0, (byte) 0x80}, (byte[]) decipher.getValue());

        // When two delimiters are adjacent, the second starts the next token instead of being
        // skipped, which gives [,d].
        MyStringTokenizer st = new MyStringTokenizer("a,b;c,,d", ",;");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            sb.append('[').append(st.nextToken()).append(']');
        }
        assertEquals("[a][b][c][,d]", sb.toString());
        assertFalse(st.hasMoreTokens());
    }
}
