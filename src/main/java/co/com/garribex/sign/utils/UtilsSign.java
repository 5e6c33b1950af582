/*
 * Reads a whole file into memory, or writes bytes to a path, creating the file or truncating an
 * existing one.
 */
package co.com.garribex.sign.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UtilsSign {

    public static byte[] getBytesFromFile(String filePath) throws IOException {
        return Files.readAllBytes(Paths.get(filePath));
    }

    public static void saveSignedFile(String signedPath, byte[] signed) throws IOException {
        Files.write(Paths.get(signedPath), signed);
    }
}
