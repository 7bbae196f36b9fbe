/*
 * Each MultipartFormObject supplies the field name, file name, media type and content stream of
 * one part, and the parts are chained in list order into a single InputStream. Each part is its
 * boundary header block, then the raw content, then CRLF, and a closing boundary line ends the
 * body.
 */
package zalsalin.truebar.client.misc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.List;

import zalsalin.truebar.client.model.MediaType;

// Body publisher for multipart/form-data requests.
public class CustomBodyPublishers {

    public static HttpRequest.BodyPublisher ofMultipartFormData(List<MultipartFormObject> multipartFormObjects, String boundary) {
        // The chained stream is assembled inside the supplier, so it is built when the HTTP client
        // asks for the body rather than when this method is called.
        return HttpRequest.BodyPublishers.ofInputStream(() -> {
            // An empty starting stream lets every loop step wrap the previous result; with an
            // empty list the body is only the closing boundary.
            InputStream finalStream = new ByteArrayInputStream(new byte[]{});
            for (var currentObject : multipartFormObjects) {
                finalStream = new SequenceInputStream(finalStream, new ByteArrayInputStream(String.format(
                        """
                                --%s\r
                                Content-Disposition: form-data; name="%s"; filename="%s"\r
                                Content-Type: %s\r
                                \r
                                """,
                        boundary, currentObject.fieldName, currentObject.fileName, currentObject.mediaType.getValue()
                ).getBytes(StandardCharsets.UTF_8)));
                // The caller's content stream is appended as-is and is read only while the body is
                // being sent.
                finalStream = new SequenceInputStream(finalStream, currentObject.contentStream);
                finalStream = new SequenceInputStream(finalStream, new ByteArrayInputStream("\r\n".getBytes(StandardCharsets.UTF_8)));
            }
            // The closing delimiter wraps the boundary in double hyphens, e.g. boundary abc gives
            // --abc--, with no trailing CRLF.
            finalStream = new SequenceInputStream(finalStream, new ByteArrayInputStream(String.format("--%s--", boundary).getBytes(StandardCharsets.UTF_8)));
            return finalStream;
        });
    }

    public record MultipartFormObject(String fieldName, String fileName, MediaType mediaType, InputStream contentStream) {

    }

}
