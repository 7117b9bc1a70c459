/*
 * Runs one background thread that takes tracking events off a static queue shared by all callers
 * and posts each as a JSON body to a single URL. Other threads call queueEvent, which accepts
 * events only while a handler's run loop is active, so events offered before start or after the
 * loop ends are dropped. run registers with Eas2Thread, sets the running flag, and clears it and
 * unregisters in finally. A failed post is logged and not retried.
 */
package de.ei.eas2.threads;

import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventJson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts the queued tracking events, one JSON document a request, to the tracking URL until shutdown.
 */
public class TTHandler extends Eas2Thread {

    private static final Logger logger = LoggerFactory.getLogger(TTHandler.class);

    private static final BlockingQueue<TTEvent> queue = new LinkedBlockingQueue<>();
    /**
     * Static and volatile so queueEvent on other threads sees the handler start and stop; it is
     * true only from the start of run's loop until its finally block.
     */
    private static volatile boolean running = false;

    private final URI url;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public TTHandler(String url) {
        this.url = URI.create(url);
    }

    @Override
    protected String getThreadName() {
        return "TTHandler";
    }

    public static boolean isTtHandlerRunning() {
        return running;
    }

    /**
     * Suppressed events are dropped, and so is every event while no handler runs.
     */
    public static void queueEvent(TTEvent event) {
        if (event.shallBeSupressed() || !running) {
            return;
        }
        queue.add(event);
    }

    @Override
    public void run() {
        if (!register()) {
            return;
        }
        running = true;
        logger.info("tracking events go to {}", url);
        try {
            while (!isShuttingDown()) {
                // Waits at most one second, so even with an empty queue the loop checks
                // isShuttingDown about once a second.
                TTEvent event = queue.poll(1, TimeUnit.SECONDS);
                if (event != null) {
                    post(event);
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and leaves the loop; an InterruptedException from
            // client.send in post also ends up here.
            Thread.currentThread().interrupt();
        } finally {
            running = false;
            unregister();
        }
    }

    private void post(TTEvent event) throws InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(url)
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(TTEventJson.json(event)))
                .build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division groups status codes by hundreds: 200 to 299 give 2 and count as
            // accepted, while 404 gives 4 and is logged as refused.
            if (response.statusCode() / 100 != 2) {
                logger.warn("tracking server refused {}: HTTP {} {}", event, response.statusCode(), response.body());
            } else {
                logger.debug("posted {}", event);
            }
        } catch (IOException ex) {
            // Only connection and I/O failures are caught here; the event is dropped after
            // logging.
            logger.warn("could not post {} to {}: {}", event, url, ex.toString());
        }
    }
}
