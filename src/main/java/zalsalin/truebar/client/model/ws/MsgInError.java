/*
 * Error message whose nested error body starts as null and is filled in by Jackson through
 * reflection after the protected no-arg constructor runs.
 */
package zalsalin.truebar.client.model.ws;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import zalsalin.truebar.client.model.rest.TruebarErrorIn;

@Getter
@JsonDeserialize
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class MsgInError extends MsgIn {
    private final TruebarErrorIn error = null;
}
