/*
 * Checks that the first use of GmCryptoNativeUtil copies the bundled shared library for this CPU
 * into java.io.tmpdir/GmNative, under a name carrying the MD5 of its contents, and loads it.
 * Before that, the test plants a stale copy with another suffix and a wrong file under the
 * expected name, then asserts that only the real library is left.
 */
package cn.lorriren.gmcrypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

// Runs in a JVM of its own (reuseForks=false), so GmCryptoNativeUtil is first loaded here.
class LoadLibTest {
    @Test
    void extractsTheBundledLibraryByMd5LoadsItAndRemovesStaleCopies() throws Exception {
        // Only aarch64 maps to arm64; every other architecture is treated as x64.
        String lib = "libGmCryptoN-linux-" + (System.getProperty("os.arch").contains("aarch64") ? "arm64" : "x64");
        byte[] bundled = Files.readAllBytes(Paths.get(LoadLibTest.class.getResource("/" + lib + ".so").toURI()));
        File dir = new File(System.getProperty("java.io.tmpdir"), "GmNative");
        dir.mkdirs();
        Files.write(new File(dir, "libGmCryptoN-linux-x64-0123.so").toPath(), new byte[] {1});
        // a file placed first under the expected name, not the bundled library, is replaced
        String expected = String.format("%s-%032x.so", lib, new BigInteger(1, MessageDigest.getInstance("MD5").digest(bundled)));
        Files.write(new File(dir, expected).toPath(), new byte[] {2});

        // Creating the instance triggers extraction and loading, and getVersion proves that the
        // loaded library answers.
        assertEquals(System.getProperty("project.version"), new GmCryptoNativeUtil().getVersion());

        File[] left = dir.listFiles();
        assertEquals(1, left.length);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(left[0].toPath()));
        String name = left[0].getName();
        assertTrue(name.endsWith(String.format("-%032x.so", new BigInteger(1, md5))), name);
        assertEquals(expected, name);
    }
}
