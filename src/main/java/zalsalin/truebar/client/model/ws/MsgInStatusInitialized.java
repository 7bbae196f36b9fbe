/*
 * Carries no fields; the MsgIn deserializer chooses it when the status is INITIALIZED.
 */
package zalsalin.truebar.client.model.ws;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@JsonDeserialize
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class MsgInStatusInitialized extends MsgInStatus {
}
