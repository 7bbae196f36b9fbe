/*
 * Client exception holding a numeric response code and the parsed TruebarErrorIn, both exposed
 * through Lombok getters.
 */
package zalsalin.truebar.client.exception;

import lombok.Getter;

import zalsalin.truebar.client.model.rest.TruebarErrorIn;

@Getter
public class TruebarClientRequestException extends TruebarClientException {

    private final int responseCode;
    private final TruebarErrorIn truebarErrorIn;
    
    public TruebarClientRequestException(int responseCode, TruebarErrorIn truebarErrorIn) {
        // The message embeds the code and the error's id and message; truebarErrorIn is
        // dereferenced here, so passing null throws NullPointerException.
        super("Request to true-bar service failed with response code %d. Error id: %s. Message: %s.".formatted(responseCode, truebarErrorIn.id(), truebarErrorIn.message()));
        this.responseCode = responseCode;
        this.truebarErrorIn = truebarErrorIn;
    }

}
