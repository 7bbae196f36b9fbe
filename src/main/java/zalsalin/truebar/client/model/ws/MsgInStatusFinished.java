/*
 * Status message with a length in milliseconds and a LockIn value; the forced no-arg constructor
 * starts them at zero and null until Jackson populates them.
 */
package zalsalin.truebar.client.model.ws;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import zalsalin.truebar.client.model.LockIn;

@Getter
@JsonDeserialize
@NoArgsConstructor(force = true, access = AccessLevel.PROTECTED)
public class MsgInStatusFinished extends MsgInStatus {
    private final long lengthMs;
    private final LockIn sessionLock;
}
