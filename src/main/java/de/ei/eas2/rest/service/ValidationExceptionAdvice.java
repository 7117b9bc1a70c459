/*
 * Handles a failed body validation for all REST controllers: every constraint message of the
 * binding result is joined into one text, put into a fresh ResponseMessageBuilder with the request
 * and status 400, and turned into the JSON response by the Receive converter factory.
 */
package de.ei.eas2.rest.service;

import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * A request body failing its constraints (@Valid) is rejected before the controller method runs; this turns it
 * into a 400 with the same JSON error body as the controllers' own handlers.
 */
@ControllerAdvice
class ValidationExceptionAdvice {
    /**
     * A provider because the builder is prototype scoped: getObject returns a new builder per
     * request, so concurrent requests share no builder state.
     */
    private final ObjectProvider<ResponseMessageBuilder> responseMessageBuilders;
    private final ResponseEntityConverterFactory responseEntityConverterFactory;

    /**
     * The qualifier picks the converter factory bean of type Receive.
     */
    ValidationExceptionAdvice(ObjectProvider<ResponseMessageBuilder> responseMessageBuilders,
            @ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.Receive)
            ResponseEntityConverterFactory responseEntityConverterFactory) {
        this.responseMessageBuilders = responseMessageBuilders;
        this.responseEntityConverterFactory = responseEntityConverterFactory;
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    ResponseEntity<?> handleInvalidBody(HttpServletRequest request, MethodArgumentNotValidException exception) {
        // Two failing constraints with messages "must not be null" and "size must be between 1 and
        // 35" give "must not be null; size must be between 1 and 35".
        String message = exception.getBindingResult().getAllErrors().stream()
                .map(error -> error.getDefaultMessage())
                .collect(Collectors.joining("; "));
        // The warning that build logs then appears under the controller's logger, not this
        // class's.
        Class<?> controllerClass = exception.getParameter().getContainingClass();
        // The joined text is wrapped in an exception because build takes the response message from
        // the exception's message.
        return responseEntityConverterFactory.convert(responseMessageBuilders.getObject()
                .withControllerClass(controllerClass)
                .withException(new IllegalArgumentException(message, exception))
                .withRequest(request).withStatus(HttpStatus.BAD_REQUEST).build());
    }
}
