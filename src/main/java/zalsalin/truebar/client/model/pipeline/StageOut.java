/*
 * Record of one stage to run: its task, an exception policy of SKIP, RETRY_AND_THROW or THROW, and
 * its configuration.
 */
package zalsalin.truebar.client.model.pipeline;

import zalsalin.truebar.client.model.pipeline.config.StageConfigOut;

public record StageOut(Task task, StageOut.ExceptionHandlingPolicy exceptionHandlingPolicy, StageConfigOut config) {

    public enum ExceptionHandlingPolicy {

        SKIP, RETRY_AND_THROW, THROW

    }

}
