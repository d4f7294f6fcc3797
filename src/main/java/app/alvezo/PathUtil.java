package app.alvezo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.dive.settings.AppSettings;

/**
 * Path and text helpers: file-name parts, tokenizing, folders, time-stamped names.
 */
public class PathUtil {

    private static int uniqueCounter = 0;

    /**
     * Returns field number index of text, fields being separated by any of the delimiter
     * characters; runs of delimiters count as one. Null when there is no such field.
     */
    public static String getToken(String text, int index, char[] delimiters) {
        return extractToken(text, index, delimiters, false);
    }

    /**
     * With keep set, chars are the characters a token consists of (the token is trimmed);
     * otherwise chars are the delimiters, as in getToken.
     */
    public static String extractToken(String text, int index, char[] chars, boolean keep) {
        if (text == null) return null;
        int count = 0;
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            while (pos < len && contains(chars, text.charAt(pos)) != keep) pos++;
            int start = pos;
            while (pos < len && contains(chars, text.charAt(pos)) == keep) pos++;
            if (pos > start) {
                String token = text.substring(start, pos);
                if (keep) token = token.trim();
                if (token.length() > 0) {
                    if (count == index) return token;
                    count++;
                }
            }
        }
        return null;
    }

    private static boolean contains(char[] chars, char c) {
        for (char ch : chars) if (ch == c) return true;
        return false;
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    /** Last segment of a path or URL. */
    public static String getFileName(String path) {
        if (path == null) return "";
        return path.substring(lastSeparator(path) + 1);
    }

    public static String fileName(String path) {
        return getFileName(path);
    }

    /** Path without its extension. */
    public static String withoutExtension(String path) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        if (dot > lastSeparator(path)) return path.substring(0, dot);
        return path;
    }

    public static String stripExtension(String path) {
        return withoutExtension(path);
    }

    /** File name without folder and extension. */
    public static String getBaseName(String path) {
        return withoutExtension(getFileName(path)).trim();
    }

    public static String baseName(String path) {
        return getBaseName(path);
    }

    public static String trimName(String path) {
        return getBaseName(path);
    }

    public static String cleanPath(String path) {
        return getBaseName(path);
    }

    /** Display name of a map file. */
    public static String resolve(String path) {
        return getBaseName(path);
    }

    /** Folder of a path, without the trailing separator. */
    public static String getDirectory(String path) {
        if (path == null) return "";
        int sep = lastSeparator(path);
        if (sep < 0) return "";
        return path.substring(0, sep);
    }

    public static String parentPath(String path) {
        return getDirectory(path);
    }

    public static String getParent(String path) {
        return getDirectory(path);
    }

    public static String resolvePath(String path) {
        return getDirectory(path);
    }

    /** Goes levels folders up; the result ends with '/'. */
    public static String upLevels(String path, int levels) {
        String p = path;
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        for (int i = 0; i < levels; i++) p = getDirectory(p);
        return p + "/";
    }

    /** Forward slashes, no doubled separators. */
    public static String normalizePath(String path) {
        if (path == null) return null;
        String p = path.replace('\\', '/');
        while (p.contains("//")) p = p.replace("//", "/");
        return p;
    }

    public static String normalize(String path) {
        return normalizePath(path);
    }

    public static String absolutePath(String path) {
        return new File(path).getAbsolutePath();
    }

    /** Replaces the characters a file name may not hold (in the name part only). */
    public static String makeValidPath(String path) {
        if (path == null) return null;
        int sep = lastSeparator(path);
        String name = path.substring(sep + 1).replaceAll("[\\\\:*?\"<>|]", "_");
        return path.substring(0, sep + 1) + name;
    }

    public static String validPath(String path) {
        return makeValidPath(path);
    }

    /** Current local time as yyyyMMdd_HHmmss, for file names. */
    public static String getTimestamp() {
        DateTime t = TimeUtil.splitTimestamp(TimeUtil.currentLocalTimestamp());
        return String.format("%04d%02d%02d_%02d%02d%02d", t.year, t.month, t.dayOfMonth, t.hour, t.minute, t.second);
    }

    /** Name for a new tour: "T" and the time. */
    public static String newTourName() {
        return "T" + getTimestamp();
    }

    public static String newUniqueName() {
        return getTimestamp() + "_" + (++uniqueCounter);
    }

    /** Label of a new map object: today's date. */
    public static String newLabel() {
        return TimeUtil.formatDate(TimeUtil.currentLocalTimestamp());
    }

    public static String defaultLabel() {
        return newLabel();
    }

    /** Data buffer of a track the logger starts on fileName: empty until points are written. */
    public static byte[] createBuffer(String fileName) {
        return new byte[0];
    }

    /** Data of the stored track at basePath: the bytes of its .TUR file, or null when unreadable. */
    public static byte[] readBuffer(String basePath) {
        return readBytes(basePath + ".TUR");
    }

    private static byte[] readBytes(String path) {
        try {
            RandomAccessFile f = new RandomAccessFile(path, "r");
            byte[] b = new byte[(int) f.length()];
            f.readFully(b);
            f.close();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    public static String defaultRoot() {
        return AppSettings.mapPath;
    }

    /** True when the named file or folder exists in the map folder. */
    public static boolean checkPath(String name) {
        return new File(AppSettings.mapPath + name).exists();
    }

    /** Makes sure the map folder exists. */
    public static void init(Context context) {
        new File(AppSettings.mapPath).mkdirs();
    }

    public static void deleteRecursive(String path) {
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File file) {
        File[] files = file.listFiles();
        if (files != null) for (File f : files) deleteRecursive(f);
        file.delete();
    }

    /** Zips the files under folder into zipFile; entry names are relative to folder. A failed zip is removed and its error passed on. */
    public static void zipFolder(String folder, String zipFile) throws Exception {
        try {
            new File(getDirectory(zipFile)).mkdirs();
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                File root = new File(folder);
                addToZip(zos, root, root.getAbsolutePath().length() + 1);
            } finally {
                zos.close();
            }
        } catch (Exception e) {
            new File(zipFile).delete();
            throw e;
        }
    }

    private static void addToZip(ZipOutputStream zos, File file, int prefixLength) throws Exception {
        File[] files = file.listFiles();
        if (files == null) return;
        byte[] buffer = new byte[8192];
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zos, f, prefixLength);
            } else {
                zos.putNextEntry(new ZipEntry(f.getAbsolutePath().substring(prefixLength)));
                FileInputStream in = new FileInputStream(f);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) zos.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    /** Bytes of the app's signing certificate, or null. */
    public static byte[] readSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return info.signatures[0].toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** 8-byte key from the signing certificate (zeros when unreadable). */
    public static byte[] deriveKey(Context context) {
        byte[] key = new byte[8];
        byte[] signature = readSignature(context);
        if (signature != null) System.arraycopy(signature, 0, key, 0, Math.min(8, signature.length));
        return key;
    }

    /** A free-text field of a share link: '&' becomes "|amp;" so it cannot split fields. */
    public static String encodeField(String text) {
        return text.replace("&", "|amp;");
    }

    /**
     * User comment of a PDF file, as the EXIF comment is a picture's: the Subject of its document
     * information, or null when it has none.
     */
    public static String readComment(String path) {
        byte[] pdf = readBytes(path);
        if (pdf == null) return null;
        Matcher m = Pattern.compile("/Subject\\s*\\(((?:\\\\.|[^\\\\)])*)\\)").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        if (!m.find()) return null;
        String s = m.group(1).replaceAll("\\\\(.)", "$1");
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        // a text string with a byte order mark is UTF-16
        if (b.length > 1 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        return s;
    }
}
