// Stand-in for the app's backend (test support, not the real server): the byte-level helpers of
// BackendServer, i.e. multipart bodies, image headers, package zips and fixture files.
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class BackendFiles
{
    /**
     * Fixture files are classpath resources in tests, else read below the working directory.
     */
    static final String FixtureDirectory = "stubs/fixture";

    private static final Pattern PatternBoundary = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PatternName = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern PatternFileName = Pattern.compile("filename=\"([^\"]*)\"");

    static final class Part
    {
        String _name;
        String _fileName;
        byte[] _data;
    }

    static final class Resource
    {
        int _id;
        String _hash;
        String _extension;
        String _fileName;
        byte[] _data;
        int _pixelWidth;
        int _pixelHeight;

        String getMediaType()
        {
            if (_extension.equals("png")) return "image/png";
            if (_extension.equals("jpg") || _extension.equals("jpeg")) return "image/jpeg";
            return "application/octet-stream";
        }
    }

    private BackendFiles()
    {
    }

    /**
     * Parts by field name. The app writes the boundary `*****` without quotes, which RFC 2046 does
     * not allow, so the boundary is taken as written; a body without a closing delimiter ends its
     * last part at the end.
     */
    static Map<String, Part> parseMultipart(byte[] body, String contentType)
    {
        Map<String, Part> parts = new HashMap<>();
        Matcher matcher = PatternBoundary.matcher(contentType == null ? "" : contentType);
        String boundary = matcher.find() ? matcher.group(1).trim() : "*****";
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // a leading line break lets the first delimiter match like the others
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);

        int position = indexOf(data, delimiter, 0);
        while (position >= 0)
        {
            int lineEnd = position + delimiter.length;
            if (lineEnd + 1 < data.length && data[lineEnd] == '-' && data[lineEnd + 1] == '-') break;
            lineEnd = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), lineEnd);
            if (lineEnd < 0) break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), lineEnd);
            if (headersEnd < 0) break;
            int contentStart = headersEnd + 4;
            int next = indexOf(data, delimiter, contentStart);
            int contentEnd = next < 0 ? data.length : next;

            String headers = new String(data, lineEnd + 2, Math.max(0, headersEnd - lineEnd - 2), StandardCharsets.UTF_8);
            Matcher name = PatternName.matcher(headers);
            if (name.find())
            {
                Part part = new Part();
                part._name = name.group(1);
                Matcher fileName = PatternFileName.matcher(headers);
                part._fileName = fileName.find() ? fileName.group(1) : null;
                part._data = Arrays.copyOfRange(data, contentStart, contentEnd);
                parts.put(part._name, part);
            }
            position = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * A resource for the bytes; a null extension is taken from the PNG or JPEG signature ("bin" for
     * anything else). Width and height come from the PNG IHDR or the JPEG SOF header, else 0.
     */
    static Resource resource(byte[] data, String hash, String extension, String fileName)
    {
        Resource resource = new Resource();
        resource._data = data;
        resource._hash = hash;
        boolean isPng = data.length >= 24 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        boolean isJpeg = data.length >= 4 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8;
        if (extension == null || extension.isEmpty()) extension = isPng ? "png" : isJpeg ? "jpg" : "bin";
        resource._extension = extension.toLowerCase();
        resource._fileName = fileName != null ? fileName : hash + "." + resource._extension;

        if (isPng)
        {
            resource._pixelWidth = readInt(data, 16, 4);
            resource._pixelHeight = readInt(data, 20, 4);
        }
        else if (isJpeg)
        {
            int i = 2;
            while (i + 9 < data.length)
            {
                if ((data[i] & 0xff) != 0xFF || (data[i + 1] & 0xff) == 0xFF)
                {
                    i++;
                    continue;
                }
                int marker = data[i + 1] & 0xff;
                if (marker == 0xD9 || marker == 0xDA) break;
                if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8))
                {
                    i += 2;
                    continue;
                }
                // SOF0..SOF15 except DHT (C4), JPG (C8) and DAC (CC): length, precision, height, width
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
                {
                    resource._pixelHeight = readInt(data, i + 5, 2);
                    resource._pixelWidth = readInt(data, i + 7, 2);
                    break;
                }
                i += 2 + readInt(data, i + 2, 2);
            }
        }
        return resource;
    }

    private static int readInt(byte[] data, int offset, int length)
    {
        int value = 0;
        for (int i = 0; i < length; i++) value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }

    static String sha1(byte[] data)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A flat zip of those of the named files that exist in the directory; null when none does.
     */
    static byte[] zip(File directory, String... names)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (String name : names)
            {
                byte[] data = readFile(new File(directory, name));
                if (data == null) continue;
                zip.putNextEntry(new ZipEntry(name));
                zip.write(data);
                zip.closeEntry();
                count++;
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return count == 0 ? null : bytes.toByteArray();
    }

    /**
     * The fixture file of that relative name, or null.
     */
    static byte[] readFixtureFile(String name)
    {
        try (InputStream in = BackendFiles.class.getResourceAsStream("/" + name))
        {
            if (in != null) return in.readAllBytes();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return readFile(new File(FixtureDirectory, name));
    }

    static byte[] readFile(File file)
    {
        try
        {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The last path segment, so a hash sent as a local path or a name with directories names only
     * a file.
     */
    static String baseName(String path)
    {
        return path == null ? null : new File(path).getName();
    }
}
