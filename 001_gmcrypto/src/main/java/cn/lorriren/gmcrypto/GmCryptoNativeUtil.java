/*
 * Extracts a native library bundled on the classpath into a GmNative folder under the JVM temp
 * directory, loads it once when the class is initialized, and exposes its functions as native
 * instance methods. The static block calls loadLib, which builds a resource name from the OS,
 * architecture and file extension helpers. It then names the extracted copy after the bundled
 * file's MD5, copies the library only when that copy is missing or its MD5 differs, loads it, and
 * deletes every other file in the folder. Any failure in that chain fails class initialization, so
 * no native method can run without the library.
 */
package cn.lorriren.gmcrypto;

import cn.lorriren.gmcrypto.util.ByteUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 国密核心工具类 native 类
 *
 */
public class GmCryptoNativeUtil {
    /**
     * Used only to log warnings from hashing failures and stream-close failures.
     */
    private static final Logger logger = LoggerFactory.getLogger(GmCryptoNativeUtil.class);

    static {
        // Runs once per class loader; an exception thrown here surfaces as
        // ExceptionInInitializerError and leaves the class unusable.
        loadLib("libGmCryptoN");
    }

    /**
     * Every native method below is implemented in the library loaded by the static block; the Java
     * side passes arguments straight through without checking or converting them.
     */
    public native String getVersion();

    //====================== sm2 ======================
    public native String[] generateKeyPair();

    public native String getPublicKey(String prvk);

    //====================== sm3 ======================
    public native byte[] sm3EncryptFromData(byte[] data);

    public native String sm3EncryptFromHex(String hexdata);

    public native String sm3EncryptFromText(String textdata);

    //====================== sm4 ======================
    public native byte[] sm4EcbEncryptFromData(byte[] data, byte[] key);

    public native byte[] sm4EcbDecryptToData(byte[] data, byte[] key);

    public native String sm4EcbEncryptFromHex(String hexdata, String key);

    public native String sm4EcbDecryptToHex(String hexdata, String key);

    public native String sm4EcbEncryptFromText(String textdata, String key);

    public native String sm4EcbDecryptToText(String textdata, String key);

    public native byte[] sm4CbcEncryptFromData(byte[] data, byte[] key, byte[] ivec);

    public native byte[] sm4CbcDecryptToData(byte[] data, byte[] key, byte[] ivec);

    public native String sm4CbcEncryptFromHex(String hexdata, String key, String ivec);

    public native String sm4CbcDecryptToHex(String hexdata, String key, String ivec);

    public native String sm4CbcEncryptFromText(String textdata, String key, String ivec);

    public native String sm4CbcDecryptToText(String textdata, String key, String ivec);

    //================= sm4 No Padding ==================
    public native byte[] sm4EcbNoPaddingEncryptFromData(byte[] data, byte[] key);

    public native byte[] sm4EcbNoPaddingDecryptToData(byte[] data, byte[] key);

    public native String sm4EcbNoPaddingEncryptFromHex(String hexdata, String key);

    public native String sm4EcbNoPaddingDecryptToHex(String hexdata, String key);

    public native String sm4EcbNoPaddingEncryptFromText(String textdata, String key);

    public native String sm4EcbNoPaddingDecryptToText(String textdata, String key);

    public native byte[] sm4CbcNoPaddingEncryptFromData(byte[] data, byte[] key, byte[] ivec);

    public native byte[] sm4CbcNoPaddingDecryptToData(byte[] data, byte[] key, byte[] ivec);

    public native String sm4CbcNoPaddingEncryptFromHex(String hexdata, String key, String ivec);

    public native String sm4CbcNoPaddingDecryptToHex(String hexdata,String key, String ivec);

    public native String sm4CbcNoPaddingEncryptFromText(String textdata, String key, String ivec);

    public native String sm4CbcNoPaddingDecryptToText(String textdata, String key, String ivec);

    //================= sm2 Encrypt =====================
    public native byte[] sm2EncryptFromData(int mode, byte[] pubk, byte[] data);

    /**
     * The mode value is handed unchanged to native code, which alone decides which values it
     * accepts.
     */
    public native byte[] sm2DecryptToData(int mode, byte[] prvk, byte[] data);

    public native String sm2EncryptFromHex(int mode, String pubk, String hexdata);

    public native String sm2DecryptToHex(int mode, String prvk, String hexdata);

    public native String sm2EncryptFromText(int mode, String pubk, String textdata);

    public native String sm2DecryptToText(int mode, String prvk, String textdata);

    public native byte[] sm2EncryptASN1FromData(byte[] data, byte[] pubk);

    public native byte[] sm2DecryptASN1ToData(byte[] data, byte[] prvk);

    public native String sm2EncryptASN1FromHex(String hexdata, String pubk);

    public native String sm2DecryptASN1ToHex(String hexdata, String prvk);

    public native String sm2EncryptASN1FromText(String textdata, String pubk);

    public native String sm2DecryptASN1ToText(String textdata, String prvk);

    //===================== sm2 Sign ====================
    public native byte[] sm2SignFromData(byte[] data, byte[] prvk);

    /**
     * The meaning of the int result is decided by the native library, not by any Java code here.
     */
    public native int sm2VerifySignFromData(byte[] data, byte[] pubk, byte[] sig);

    public native String sm2SignFromHex(String hexdata, String prvk);

    public native int sm2VerifySignFromHex(String hexdata, String pubk, String hexsig);

    public native String sm2SignFromText(String textdata,String prvk);

    public native int sm2VerifySignFromText(String textdata, String pubk, String hexsig);

    public native byte[] sm2SignASN1FromData(byte[] data, byte[] prvk);

    public native int sm2VerifySignASN1FromData(byte[] data, byte[] pubk, byte[] sig);

    public native String sm2SignASN1FromHex(String hexdata, String prvk);

    public native int sm2VerifySignASN1FromHex(String hexdata, String pubk, String hexsig);

    public native String sm2SignASN1FromText(String textdata, String prvk);

    public native int sm2VerifySignASN1FromText(String textdata, String pubk, String hexsig);

    //======================= utils ======================
    private static String getOsName() {
        // The initial value is always overwritten; any OS name matching no rule falls back to
        // linux, e.g. "Windows 11" gives win and "Linux" gives linux via "nux".
        String osType = "win";
        // Locale.ROOT keeps lowercasing independent of the default locale, so the substring tests
        // behave the same everywhere.
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (osName.contains("win")) {
            osType = "win";
        } else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            osType = "linux";
        } else if (osName.contains("mac")) {
            osType = "mac";
        } else {
            osType = "linux";
        }
        return osType;
    }

    private static String getExtension() {
        // Tests the same substrings in the same order as getOsName, so the OS part of the name and
        // its extension stay paired: win with .dll, mac with .dylib, everything else with .so.
        String extension = ".so";
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (osName.contains("win")) {
            extension = ".dll";
        } else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            extension = ".so";
        } else if (osName.contains("mac")) {
            extension = ".dylib";
        } else {
            extension = ".so";
        }
        return extension;
    }

    private static String getArchName() {
        String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // The empty default sends JVMs without this property to the os.arch rules below.
        String sunArch = System.getProperty("sun.arch.data.model", "").toLowerCase(Locale.ROOT);
        String archType = "x64";
        // A 64-bit JVM gives arm64 for arm64 or aarch64 and x64 otherwise; e.g. "64" with
        // "aarch64" yields arm64.
        if ("64".equals(sunArch)) {
            if (osArch.contains("arm64") || osArch.contains("aarch64")) {
                archType = "arm64";
            } else {
                archType = "x64";
            }
        } else if ("32".equals(sunArch)) {
            // Any 32-bit JVM maps to x86, whatever os.arch says.
            archType = "x86";
        } else {
            // amd64 and x86_64 must be tested before plain x86, because "x86_64" also contains
            // "x86".
            if (osArch.contains("amd64") || osArch.contains("x86_64")) {
                archType = "x64";
            } else if (osArch.contains("x86") || osArch.contains("i386") || osArch.contains("i486") || osArch.contains("i586") || osArch.contains("i686")) {
                archType = "x86";
            } else if (osArch.contains("arm64") || osArch.contains("aarch64")) {
                archType = "arm64";
            } else {
                archType = "x64";
            }
        }
        return archType;
    }

    /**
     * Resolves the platform-specific name, extracts the library if needed, loads it, and only then
     * clears other files from the folder. Removal comes after the load and excludes the loaded
     * name, so the file in use is never removed.
     */
    private synchronized static void loadLib(String libName) {
        // 获取操作系统类型
        String osName = GmCryptoNativeUtil.getOsName();
        // 获取操作系统架构类型
        String archName = GmCryptoNativeUtil.getArchName();
        // 获取系统类库的拓展名
        String libExtension = getExtension();

        // 动态库全名
        String libFullName = libName + "-" + osName + "-" + archName + libExtension;
        // 获取动态库文件的MD5值
        String libFileMd5 = getFileMD5(libFullName, null);
        // 生成带MD5值的动态库名
        String libMd5Name = libName + "-" + osName + "-" + archName + "-" + libFileMd5 + libExtension;

        // For Linux on x64 the resource is /libGmCryptoN-linux-x64.so and the extracted copy is
        // libGmCryptoN-linux-x64-<md5 hex>.so, so a different bundled build gets a different file
        // name.
        String tempDir = System.getProperty("java.io.tmpdir");
        // 生成动态库文件路径
        File smNativeFile = new File(tempDir, "GmNative");
        // mkdir creates only this last level, so it relies on the temp directory itself existing.
        if (!smNativeFile.exists()) {
            smNativeFile.mkdir();
        }
        // 拷贝动态库到指定的路径，已有的文件与包内动态库MD5值不同时重新拷贝
        File extractedLibFile = new File(smNativeFile + "/" + libMd5Name);
        // Re-copies when the file is absent or its on-disk MD5 no longer matches the bundled
        // resource, for example after a partial write under the same name.
        if (!extractedLibFile.exists() || !libFileMd5.equals(getFileMD5(libFullName, extractedLibFile))) {
            GmCryptoNativeUtil.copyFile(libFullName, extractedLibFile);
        }
        // 载入动态库
        System.load(extractedLibFile.toString());
        // 删除目录下其他的动态库文件
        removeLib(smNativeFile,new String[]{libMd5Name});
    }

    /**
     * 获取文件的 MD5 值，libFile 为 null 时取包内的动态库
     */
    private static String getFileMD5(String libFullName, File libFile) {
        // A null libFile hashes the classpath resource at "/" plus the name; otherwise it hashes
        // the file on disk. The try-with-resources closes either stream.
        try (InputStream in = libFile != null ? new FileInputStream(libFile) : GmCryptoNativeUtil.class.getResourceAsStream("/" + libFullName)){
            // The digest serves only as a content fingerprint for naming the copy and detecting
            // stale files.
            MessageDigest md = MessageDigest.getInstance("MD5");
            int read = 0;
            // 一次性最多读取1024个字节
            byte[] buffer = new byte[1024];
            // 读取数据，无数据则返回-1
            while ((read = in.read(buffer)) != -1) {
                // 更新摘要
                md.update(buffer, 0, read);
            }
            // 获取md5数字字节
            byte[] digest = md.digest();
            // 转成十六进制字符
            String md5Hex = ByteUtils.bytesToHex(digest);
            // 返回结果
            return md5Hex;
        } catch (NoSuchAlgorithmException ex) {
            logger.warn("获取动态库MD5异常：" + ex.getMessage());
        } catch (IOException ex) {
            logger.warn("获取动态库MD5异常：" + ex.getMessage());
        }
        // Reached only after one of the catch blocks logs a failure, so null is the caller's
        // failure signal.
        return null;
    }

    /**
     * 拷贝动态库到指定路径
     */
    private static void copyFile(String libFullName, File extractedLibFile) {
        // Declared outside the try so the finally block can close them; the resource stream itself
        // is closed by the try-with-resources.
        BufferedInputStream reader = null;
        FileOutputStream writer = null;
        try (InputStream in = GmCryptoNativeUtil.class.getResourceAsStream("/" + libFullName)) {
            // 读取文件复制到系统的某个路径
            reader = new BufferedInputStream(in);
            // FileOutputStream truncates an existing file, so a stale copy under the same name is
            // fully replaced.
            writer = new FileOutputStream(extractedLibFile);

            // 一次性最多读取1024个字节
            byte[] buffer = new byte[1024];
            // With a non-empty buffer read blocks until at least one byte arrives, so the > 0 test
            // ends the loop only at end of stream (-1).
            int read;
            // 读取数据，无数据则返回-1
            while ((read = reader.read(buffer)) > 0) {
                // 写入拷贝文件
                writer.write(buffer, 0, read);
                buffer = new byte[1024];
            }
        } catch (IOException e) {
            // 删除不完整的文件，不载入也不在下次启动时复用
            extractedLibFile.delete();
            // Wrapping in an unchecked exception lets the failure propagate out of the static
            // initializer without a throws clause.
            throw new UncheckedIOException("拷贝动态库异常：" + e.getMessage(), e);
        } finally {
            // Close failures are only logged, so they never replace an exception already thrown
            // from the try block.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.warn("关闭动态库文件流异常：" + e.getMessage());
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logger.warn("关闭动态库文件流异常：" + e.getMessage());
                }
            }
        }
    }

    /**
     * 删除指定目录下排除列表以外的文件
     */
    private static void removeLib(File dir, String[] excludeLibName) {
        // Names are collected first and deleted after the listing loop finishes.
        List<String> rmFiles = new ArrayList<>();
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            // Every entry, including subdirectories, is a deletion candidate unless its name is
            // excluded.
            for (File file : files) {
                // 如果存在排除列表内，则不删除此文件
                if (inExclude(file.getName(), excludeLibName)) {
                    continue;
                }
                rmFiles.add(file.getName());
            }
        }

        for (String rmFile : rmFiles) {
            // The boolean result is not checked, so a file that cannot be deleted, such as a
            // non-empty directory, stays in place without an error.
            new File(dir, rmFile).delete();
        }
    }

    /**
     * 文件是否存在排除列表内
     */
    private static boolean inExclude(String fileName, String[] excludeLibName) {
        // A null or empty exclusion list matches nothing, so every file would be removed. Matching
        // is exact and case-sensitive on the file name alone.
        if (excludeLibName != null && excludeLibName.length > 0) {
            for (String libName : excludeLibName) {
                if (libName.equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
