/*
 * Abstract base for parameter descriptions; Jackson reads the JSON "type" property and
 * instantiates the subclass registered under that name, e.g. {"type":"Long"} becomes
 * StageParameterLongInfo. The protected no-arg constructor allows only subclasses to create
 * instances.
 */
package zalsalin.truebar.client.model.pipeline.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

// Polymorphic deserialization
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // The "Integer" name maps to a class that stores its options and its default as Long
        // values.
        @JsonSubTypes.Type(value = StageParameterIntegerInfo.class, name = "Integer"),
        @JsonSubTypes.Type(value = StageParameterLongInfo.class, name = "Long"),
        @JsonSubTypes.Type(value = StageParameterBooleanInfo.class, name = "Boolean"),
        @JsonSubTypes.Type(value = StageParameterStringInfo.class, name = "String")
})
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class StageParameterInfo {

}
