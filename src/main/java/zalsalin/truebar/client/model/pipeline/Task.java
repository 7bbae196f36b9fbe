/*
 * Stage task identifiers, with a nested Type enum of STT, TTT and TTS.
 */
package zalsalin.truebar.client.model.pipeline;

public enum Task {

    ASR,
    NLP_pc,
    NLP_tc,
    NLP_tn,
    NLP_itn,
    NLP_g2a,
    NLP_nmt,
    NLP_ac,
    TTS;

    public enum Type {

        STT, TTT, TTS

    }

}
