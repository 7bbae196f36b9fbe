/*
 * Outgoing REST body that pairs a list of pipeline stages with a list of text segments.
 */
package zalsalin.truebar.client.model.rest;

import java.util.List;

import zalsalin.truebar.client.model.pipeline.StageOut;
import zalsalin.truebar.client.model.pipeline.TextSegmentDto;

public record NlpRequestTextSegmentOut(
        List<StageOut> pipeline,
        List<TextSegmentDto> textSegments) {
}
