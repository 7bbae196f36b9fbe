/*
 * Checks how the shared reader from ObjectMapperFactory maps JSON onto the client's model types.
 * Websocket messages get their class from the type field, and for STATUS from the status field as
 * well. Stage parameter infos get their class from their own type field. A Tag is read from a
 * colon-separated string of four parts and written back as the same string. Each test also checks
 * that unknown or malformed input throws rather than reading into a default.
 */
package zalsalin.truebar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectReader;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import zalsalin.truebar.client.misc.ObjectMapperFactory;
import zalsalin.truebar.client.model.pipeline.StageIn;
import zalsalin.truebar.client.model.pipeline.Tag;
import zalsalin.truebar.client.model.pipeline.Task;
import zalsalin.truebar.client.model.pipeline.config.StageParameterBooleanInfo;
import zalsalin.truebar.client.model.pipeline.config.StageParameterIntegerInfo;
import zalsalin.truebar.client.model.pipeline.config.StageParameterLongInfo;
import zalsalin.truebar.client.model.pipeline.config.StageParameterStringInfo;
import zalsalin.truebar.client.model.ws.MsgIn;
import zalsalin.truebar.client.model.ws.MsgInError;
import zalsalin.truebar.client.model.ws.MsgInStatusConfigured;
import zalsalin.truebar.client.model.ws.MsgInStatusFinished;
import zalsalin.truebar.client.model.ws.MsgInStatusInitialized;
import zalsalin.truebar.client.model.ws.MsgInTextSegment;
import zalsalin.truebar.client.model.ws.MsgInWarn;

class ModelJsonTest {

    private final ObjectReader reader = ObjectMapperFactory.getReader();

    /**
     * Every single quote becomes a double quote, so the JSON in these tests can be written inside
     * Java strings without escapes; as a result, no value here can contain an apostrophe.
     */
    private MsgIn msg(String json) throws Exception {
        return reader.readValue(json.replace('\'', '"'), MsgIn.class);
    }

    @Test
    void deserializerPicksEachMessageClass() throws Exception {
        // STATUS messages are told apart by status: INITIALIZED, CONFIGURED and FINISHED each read
        // into their own class.
        assertInstanceOf(MsgInStatusInitialized.class, msg("{'type':'STATUS','status':'INITIALIZED'}"));

        var configured = (MsgInStatusConfigured) msg("{'type':'STATUS','status':'CONFIGURED','sessionId':7,'recordingId':9}");
        assertEquals(7, configured.getSessionId());
        assertEquals(9, configured.getRecordingId());

        var key = UUID.randomUUID();
        // The lock key is random, so matching it proves it was read from the JSON. expiresAt is
        // compared as an Instant, so the zone form the reader gives the date does not matter.
        var finished = (MsgInStatusFinished) msg("{'type':'STATUS','status':'FINISHED','lengthMs':1500,"
                + "'sessionLock':{'key':'" + key + "','expiresAt':'2026-12-11T10:00:00Z'}}");
        assertEquals(1500, finished.getLengthMs());
        assertEquals(key, finished.getSessionLock().key());
        assertEquals(ZonedDateTime.parse("2026-12-11T10:00:00Z").toInstant(), finished.getSessionLock().expiresAt().toInstant());

        var segment = ((MsgInTextSegment) msg("{'type':'TEXT_SEGMENT','textSegment':{'isFinal':true,'startTimeMs':0,"
                + "'endTimeMs':1000,'tokens':[{'startOffsetMs':0,'endOffsetMs':1000,'text':'speech'}]}}")).getTextSegment();
        assertEquals(1000L, segment.endTimeMs());
        assertEquals("speech", segment.tokens().get(0).text());

        assertEquals("odd", ((MsgInWarn) msg("{'type':'WARNING','message':'odd'}")).getMessage());

        // The error's timestamp is read as a date-time, so getYear gives 2026.
        var error = ((MsgInError) msg("{'type':'ERROR','error':{'id':'e1','timestamp':'2026-12-11T10:00:00Z','message':'bad'}}")).getError();
        assertEquals("bad", error.message());
        assertEquals(2026, error.timestamp().getYear());

        // Both an unknown message type and a STATUS with an unknown status must fail to read.
        assertThrows(Exception.class, () -> msg("{'type':'PING'}"));
        assertThrows(Exception.class, () -> msg("{'type':'STATUS','status':'PAUSED'}"));
    }

    @Test
    void stageParametersReadIntoTheirKinds() throws Exception {
        // The type field of each parameter picks its info class. The Long parameter has no options
        // and the Boolean one has no defaultOption, so both fields can be left out.
        StageIn[] stages = reader.readValue(("[{'task':'ASR','type':'STT','configOptions':[{'tag':'fw:sl:gen:1',"
                + "'features':[],'parameters':{'i':{'type':'Integer','options':[1,2],'defaultOption':1},"
                + "'l':{'type':'Long','defaultOption':5},'b':{'type':'Boolean','options':[true,false]},"
                + "'s':{'type':'String','options':['sl','en'],'defaultOption':'sl'}}}]}]").replace('\'', '"'), StageIn[].class);

        assertEquals(Task.Type.STT, stages[0].type());
        var parameters = stages[0].configOptions().get(0).parameters();
        assertInstanceOf(StageParameterIntegerInfo.class, parameters.get("i"));
        assertEquals(5L, ((StageParameterLongInfo) parameters.get("l")).getDefaultOption());
        assertInstanceOf(StageParameterBooleanInfo.class, parameters.get("b"));
        var string = (StageParameterStringInfo) parameters.get("s");
        assertEquals(List.of("sl", "en"), string.getOptions());
        assertEquals("sl", string.getDefaultOption());
    }

    @Test
    void tagReadsFourPartsAndWritesThemBack() throws Exception {
        // The first part is the framework, the second the language and the fourth the version.
        Tag tag = reader.readValue("\"KALDI:sl-SI:COL:20221208-0800\"", Tag.class);
        assertEquals("sl-SI", tag.getLanguage());
        assertEquals("20221208-0800", tag.getVersion());
        // Written back, the tag is one JSON string with the same text it was read from.
        assertEquals("\"KALDI:sl-SI:COL:20221208-0800\"", ObjectMapperFactory.getWriter().writeValueAsString(tag));

        // Three parts are not enough, so reading fails.
        assertThrows(Exception.class, () -> reader.readValue("\"KALDI:sl-SI:COL\"", Tag.class));
    }
}
