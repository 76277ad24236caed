package com.brivanix.sdk.jni;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

/** A resumed download (DownloadThread: init(saved state), then update per written chunk) ends with the file's MD5. */
public class DmMD5Test {

    @Test
    public void digestResumedFromSavedStatesEqualsOnePassAndJavaMd5() throws Exception {
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        byte[] expected = MessageDigest.getInstance("MD5").digest(data);

        DmMD5 onePass = new DmMD5();
        onePass.update(data);
        assertArrayEquals(expected, onePass.digest());

        // stops inside a word, at a block end, one past it, and several blocks in; each resume starts a new DmMD5
        int[] stops = { 1, 63, 64, 65, 130, 4097, 4999 };
        byte[] state = null;
        int done = 0;
        for (int stop : stops) {
            DmMD5 resumed = new DmMD5();
            // On the first pass the state is null and must act as a fresh digest; each later pass
            // feeds the state the previous update returned.
            resumed.init(state);
            // Only bytes done to stop are fed.
            state = resumed.update(data, done, stop - done);
            done = stop;
        }
        // The tail after 4999 is one byte.
        DmMD5 last = new DmMD5();
        last.init(state);
        last.update(data, done, data.length - done);
        assertArrayEquals(expected, last.digest());
    }
}
