/*
 * Compares HashUtils.hash with fixed digests for the empty text, short ASCII, a URL and Chinese
 * text; the last one catches any charset other than UTF-8.
 */
package com.obvetro.loc.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Cache file names: the MD5 of the text's UTF-8 bytes in lower-case hex. */
public class HashUtilsTest {

    @Test
    public void namesAreMd5HexOfUtf8() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtils.hash(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.hash("abc"));
        assertEquals("db29b2edbd381a8de345e77b322c6681", HashUtils.hash("https://files.example/head/1.png"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", HashUtils.hash("中文"));
    }
}
