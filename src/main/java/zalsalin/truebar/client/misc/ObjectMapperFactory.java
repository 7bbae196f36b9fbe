/*
 * Holds one Jackson ObjectMapper for the client, built once when the class loads, and hands out
 * readers and writers made from it. java.time values are written as ISO-8601 text, and JSON
 * properties with no matching field are skipped when reading rather than failing.
 */
package zalsalin.truebar.client.misc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

// Shared JSON mapper: ISO-8601 dates, unknown properties ignored.
public class ObjectMapperFactory {

    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * ObjectReader is immutable in Jackson, so a caller can derive its own configured reader
     * without changing the shared mapper.
     */
    public static ObjectReader getReader() {
        return objectMapper.reader();
    }

    public static ObjectWriter getWriter() {
        return objectMapper.writer();
    }

}
