/*
 * Text segment with a final flag, millisecond start and end times, and its tokens.
 */
package zalsalin.truebar.client.model.pipeline;

import java.util.List;

public record TextSegmentDto(Boolean isFinal, Long startTimeMs, Long endTimeMs, List<TokenDto> tokens) {
}
