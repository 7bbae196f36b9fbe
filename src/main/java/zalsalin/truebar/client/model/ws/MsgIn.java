/*
 * Base type for every incoming message, decoded by the nested deserializer. It reads each JSON
 * object into a tree, checks its "type" field and, for STATUS, its "status" field. It then
 * re-reads the same tree as the matching subclass.
 */
package zalsalin.truebar.client.model.ws;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@JsonDeserialize(using = MsgIn.Deserializer.class)
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class MsgIn {
    public static class Deserializer extends JsonDeserializer<MsgIn> {
        // Picks the concrete message class from the "type" field and, for statuses, the "status" field
        @Override
        public MsgIn deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException {
            final var codec = jsonParser.getCodec();
            // Buffering the whole object lets the discriminator fields be read first, wherever
            // they appear in the JSON.
            final JsonNode node = codec.readTree(jsonParser);
            // The tree is replayed through a fresh parser, closed by try-with-resources once the
            // subclass is built.
            try (var nodeParser = node.traverse(codec)) {
                // Requires a "type" field, since node.get returns null when the field is absent.
                return switch (node.get("type").asText()) {
                    case "STATUS" -> switch (node.get("status").asText()) {
                        case "INITIALIZED" -> nodeParser.readValueAs(MsgInStatusInitialized.class);
                        case "CONFIGURED" -> nodeParser.readValueAs(MsgInStatusConfigured.class);
                        case "FINISHED" -> nodeParser.readValueAs(MsgInStatusFinished.class);
                        // A status outside the three listed, e.g. "status":"PAUSED", is rejected
                        // with an exception bound to the original parser.
                        default -> throw new JsonMappingException(jsonParser, "Unexpected value: " + node.get("status").asText());
                    };
                    case "TEXT_SEGMENT" -> nodeParser.readValueAs(MsgInTextSegment.class);
                    case "WARNING" -> nodeParser.readValueAs(MsgInWarn.class);
                    case "ERROR" -> nodeParser.readValueAs(MsgInError.class);
                    // Any other type value is rejected the same way.
                    default -> throw new JsonMappingException(jsonParser, "Unknown status type: " + node.get("type").asText());
                };
            }
        }
    }
}
