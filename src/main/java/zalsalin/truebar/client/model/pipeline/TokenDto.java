/*
 * Token with millisecond offsets, left- and right-handed flags, its text and a speaker code.
 */
package zalsalin.truebar.client.model.pipeline;

public record TokenDto(Long startOffsetMs, Long endOffsetMs, Boolean isLeftHanded, Boolean isRightHanded, String text, String speakerCode) {
}
