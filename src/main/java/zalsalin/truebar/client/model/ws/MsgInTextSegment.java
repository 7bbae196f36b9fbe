/*
 * Message holding one text segment; the field starts as null and Jackson sets it reflectively
 * after the protected no-arg constructor.
 */
package zalsalin.truebar.client.model.ws;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import zalsalin.truebar.client.model.pipeline.TextSegmentDto;

@Getter
@JsonDeserialize
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class MsgInTextSegment extends MsgIn {
    private final TextSegmentDto textSegment = null;
}
