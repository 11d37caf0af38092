/*
 * Builds an in-memory zip archive holding one entry, PointrContent.json, copied byte for byte from
 * the class-path resource of that name, and returns the finished archive as a fresh readable
 * stream on each call.
 */
package stubs.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the content zip an app bundles (PointrContent.zip): the example content
 * (example/resources/PointrContent.json, on the test class path) zipped in the format {@link Content} reads,
 * as a stream for {@code PTRParams}.
 */
public final class ExampleContent {
    private ExampleContent() {}

    public static InputStream zip() {
        try (InputStream json = ExampleContent.class.getResourceAsStream("/PointrContent.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The zip stream must be closed before toByteArray is read, because closing writes the
            // central directory; reading the bytes inside this block would give an archive with no
            // directory.
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("PointrContent.json"));
                json.transferTo(zip);
                zip.closeEntry();
            }
            return new ByteArrayInputStream(bytes.toByteArray());
        } catch (IOException e) {
            // IOException is wrapped unchecked, so callers of zip need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
