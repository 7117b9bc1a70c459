/*
 * Accepts a POST on /transactions/dryrun/{partnerId} and rejects it while the server is shutting
 * down. Otherwise it passes the partner id and the validated body to DryRunService and returns the
 * service's result document as the body, with status 200. Each exception handler maps one
 * exception type to an HTTP status. All handlers build their error response through one shared
 * helper: it fills a ResponseMessageBuilder taken from the application context, and the Receive
 * converter factory turns the built message into the ResponseEntity. The class is abstract because
 * Spring implements the @Lookup method at runtime.
 */
package de.ei.eas2.rest.service.dryrun;

import de.ei.eas2.db.PartnerJDBCRepositoryImpl;
import de.ei.eas2.rest.service.ResponseEntityConverterFactory;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryQualifier;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryType;
import de.ei.eas2.rest.service.ResponseMessageBuilder;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.rest.service.ServerShuttingDownException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Lookup;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.ResourceAccessException;

/**
 * <p>{@link Controller Controller}
 * to perform a dry-run, i.e. to emulate the reception of a message
 * as if it came from the {@link de.ei.eas2.db.Partner Partner} identified by the given partner id.
 */
@Controller
public abstract class DryRunController
{
   /**
    * {partnerId} in this template is bound to the first parameter of receiveDryRun.
    */
   static final String POST_URI = "/transactions/dryrun/{partnerId}";
   private final DryRunService dryRunService;
   private final ResponseEntityConverterFactory responseEntityConverterFactory;

   /**
    * The qualifier selects the converter factory registered for the Receive type, so error bodies
    * are converted the same way as other receive-side responses.
    */
   DryRunController(final DryRunService dryRunService,
         @ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.Receive) final ResponseEntityConverterFactory responseEntityConverterFactory)
   {
      this.dryRunService = dryRunService;
      this.responseEntityConverterFactory = responseEntityConverterFactory;
   }

   /**
    * Provides a {@link ResponseMessageBuilder ResponseMessageBuilder} looked up from the application context.
    *
    * @return {@link ResponseMessageBuilder ResponseMessageBuilder} from the application context.
    */
   @Lookup
   abstract ResponseMessageBuilder responseMessageBuilder();

   @RequestMapping(value = POST_URI, method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.OK)
   @ResponseBody
   DryRunResultDocument receiveDryRun(@PathVariable("partnerId") String partnerId,
         @Valid @RequestBody DryRunRequestDocument requestDocument)
   {
      // The shutdown check runs before the service call, so no transaction is written while
      // shutting down; the thrown exception becomes a 503 in the handler below.
      RestApplication.ensureServerIsNotShuttingDown();
      return dryRunService.receiveDryRun(partnerId, requestDocument);
   }

   /**
    * Answers with 503 Service Unavailable while the server shuts down.
    */
   @ExceptionHandler(ServerShuttingDownException.class)
   ResponseEntity<?> handleServerShuttingDownException(final HttpServletRequest request,
         final ServerShuttingDownException serverShuttingDownException)
   {
      return responseEntity(request, serverShuttingDownException, HttpStatus.SERVICE_UNAVAILABLE);
   }

   /**
    * Constraint violations become 400 Bad Request.
    */
   @ExceptionHandler(ConstraintViolationException.class)
   ResponseEntity<?> handleValidationException(final HttpServletRequest request,
         final ConstraintViolationException constraintViolationException)
   {
      return responseEntity(request, constraintViolationException, HttpStatus.BAD_REQUEST);
   }

   /**
    * An unknown partner id becomes 404 Not Found.
    */
   @ExceptionHandler(PartnerJDBCRepositoryImpl.PartnerDoesNotExistException.class)
   ResponseEntity<?> partnerNotFound(final HttpServletRequest request,
         final PartnerJDBCRepositoryImpl.PartnerDoesNotExistException partnerDoesNotExistException)
   {
      return responseEntity(request, partnerDoesNotExistException, HttpStatus.NOT_FOUND);
   }

   /**
    * Spring's ResourceAccessException, which signals an I/O failure on a client call, becomes 500.
    */
   @ExceptionHandler(ResourceAccessException.class)
   ResponseEntity<?> handleResourceException(final HttpServletRequest request,
         final ResourceAccessException resourceAccessException)
   {
      return responseEntity(request, resourceAccessException, HttpStatus.INTERNAL_SERVER_ERROR);
   }

   /**
    * The builder comes from the context on each call and is not kept in a field. It is given this
    * controller class, the exception, the request and the status, and is then built and converted.
    */
   private ResponseEntity<?> responseEntity(final HttpServletRequest request, final Exception exception,
         final HttpStatus status)
   {
      ResponseMessageBuilder responseMessageBuilder = responseMessageBuilder();
      return responseEntityConverterFactory
            .convert(responseMessageBuilder.withControllerClass(DryRunController.class).withException(exception)
                  .withRequest(request).withStatus(status).build());
   }
}
