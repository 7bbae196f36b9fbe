/*
 * Shared parent of the status messages, which the MsgIn deserializer picks by their "status"
 * value.
 */
package zalsalin.truebar.client.model.ws;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@JsonDeserialize
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class MsgInStatus extends MsgIn {
}
