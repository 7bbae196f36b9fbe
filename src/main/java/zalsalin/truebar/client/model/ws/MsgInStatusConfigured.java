/*
 * Status message with session and recording ids; force = true makes the no-arg constructor zero
 * both final fields until Jackson sets them.
 */
package zalsalin.truebar.client.model.ws;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@JsonDeserialize
@NoArgsConstructor(force = true, access = AccessLevel.PROTECTED)
public class MsgInStatusConfigured extends MsgInStatus {
    private final long sessionId;
    private final long recordingId;
}
