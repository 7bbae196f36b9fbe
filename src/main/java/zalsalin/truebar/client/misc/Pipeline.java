/*
 * Fluent builder that keeps StageOut entries in insertion order; each addStage call wraps the tag
 * and parameters in a StageConfigOut and returns the same instance for chaining.
 */
package zalsalin.truebar.client.misc;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import zalsalin.truebar.client.model.pipeline.StageOut;
import zalsalin.truebar.client.model.pipeline.Tag;
import zalsalin.truebar.client.model.pipeline.Task;
import zalsalin.truebar.client.model.pipeline.config.StageConfigOut;

@Getter
public class Pipeline {

    private final List<StageOut> stages;

    public Pipeline() {
        stages = new LinkedList<>();
    }

    /**
     * No validation happens here: null values and repeated tasks are appended exactly as given.
     */
    public Pipeline addStage(Task task, Tag tag, StageOut.ExceptionHandlingPolicy exceptionHandlingPolicy, Map<String, Object> parameters) {
        stages.add(new StageOut(task, exceptionHandlingPolicy, new StageConfigOut(tag, parameters)));
        return this;
    }

}
