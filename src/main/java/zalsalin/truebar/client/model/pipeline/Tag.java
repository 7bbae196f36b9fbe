/*
 * Colon-separated identifier of framework, language, domain and version; Jackson builds it from a
 * single string through the @JsonCreator constructor and writes it back as that string through
 * toString.
 */
package zalsalin.truebar.client.model.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Tag {

    private final String framework;
    private final String language;
    private final String domain;
    private final String version;

    @JsonCreator
    public Tag(final String tag) {
        // split drops trailing empty strings, so "a:b:c:" yields three parts and is rejected,
        // while "a::c:d" yields four and is accepted with an empty domain.
        final String[] splittedTag = tag.split(":");
        if (splittedTag.length != 4
                || splittedTag[0] == null || splittedTag[1] == null || splittedTag[2] == null || splittedTag[3] == null
        ) {
            throw new RuntimeException("Tag is not in te expected format : <framework><language>:<domain>:<version>");
        }
        framework = splittedTag[0];
        language = splittedTag[1];
        domain = splittedTag[2];
        version = splittedTag[3];
    }

    @JsonValue
    @Override
    public String toString() {
        // Rebuilds the four parts in parsing order, so a parsed tag serializes back to its input
        // string.
        return "%s:%s:%s:%s".formatted(framework, language, domain, version);
    }

}
