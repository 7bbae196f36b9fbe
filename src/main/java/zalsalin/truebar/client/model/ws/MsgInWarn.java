/*
 * Warning message with one text field, null until Jackson fills it during deserialization.
 */
package zalsalin.truebar.client.model.ws;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@JsonDeserialize
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class MsgInWarn extends MsgIn {
    private final String message = null;
}
