/*
 * Hashes each string of a fixed suite with a new Md5Hasher and compares the result with the
 * expected lowercase hex digest. Inputs run from empty to 80 characters, so padding within one
 * block and messages spilling into a second block are both reached.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Md5Hasher.hash against the test suite of RFC 1321, across one and two 64-byte blocks. */
public class Md5HasherTest {
    @Test
    public void hashGivesTheMd5DigestOfAsciiText() {
        String[][] suite = {
                {"", "d41d8cd98f00b204e9800998ecf8427e"},
                {"a", "0cc175b9c0f1b6a831c399e269772661"},
                {"abc", "900150983cd24fb0d6963f7d28e17f72"},
                {"message digest", "f96b697d7cb7938d525a2f31aaf161d0"},
                {"abcdefghijklmnopqrstuvwxyz", "c3fcd3d76192e4007dfb496cca67e13b"},
                {"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "d174ab98d277d9f5a5611c2c9f419d9f"},
                {"12345678901234567890123456789012345678901234567890123456789012345678901234567890",
                        "57edf4a22be3c955ac49da2e2107b67a"}};
        for (String[] c : suite)
            assertEquals(c[0], c[1], new Md5Hasher().hash(c[0]));
    }
}
