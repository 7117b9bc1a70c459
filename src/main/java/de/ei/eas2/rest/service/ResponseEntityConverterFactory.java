package de.ei.eas2.rest.service;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Turns an error message of the receiving side of the REST API into a JSON response carrying the message's status.
 */
@Component
@ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.Receive)
public class ResponseEntityConverterFactory {

    public ResponseEntity<?> convert(ResponseMessageBuilder.ResponseMessage message) {
        return ResponseEntity.status(message.getStatus()).contentType(MediaType.APPLICATION_JSON).body(message);
    }
}
