package de.ei.eas2.rest.service;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Collects what an error response says. Prototype scoped: every lookup gets a fresh builder, since it holds one
 * request's exception, request and status.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ResponseMessageBuilder {
    private Class<?> controllerClass = ResponseMessageBuilder.class;
    private Exception exception;
    private HttpServletRequest request;
    private HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;

    public ResponseMessageBuilder withControllerClass(Class<?> controllerClass) {
        this.controllerClass = controllerClass;
        return this;
    }

    public ResponseMessageBuilder withException(Exception exception) {
        this.exception = exception;
        return this;
    }

    public ResponseMessageBuilder withRequest(HttpServletRequest request) {
        this.request = request;
        return this;
    }

    public ResponseMessageBuilder withStatus(HttpStatus status) {
        this.status = status;
        return this;
    }

    /**
     * Logs the exception under the controller's name and builds the message: status code, the exception's message
     * (its class name when it has none) and the request's path.
     */
    public ResponseMessage build() {
        String message = exception == null ? status.getReasonPhrase()
                : exception.getMessage() != null ? exception.getMessage() : exception.getClass().getName();
        String path = request == null ? null : request.getRequestURI();
        LoggerFactory.getLogger(controllerClass).warn("{} {}: {}", status.value(), path, message);
        return new ResponseMessage(status.value(), message, path);
    }

    /**
     * The JSON body of an error response.
     */
    public static class ResponseMessage {
        private final int status;
        private final String message;
        private final String path;

        ResponseMessage(int status, String message, String path) {
            this.status = status;
            this.message = message;
            this.path = path;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public String getPath() {
            return path;
        }
    }
}
