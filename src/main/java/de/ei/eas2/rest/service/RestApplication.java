package de.ei.eas2.rest.service;

import de.ei.eas2.db.PartnerJDBCRepositoryImpl;
import de.ei.eas2.db.PartnerService;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;

/**
 * The REST API: a Spring Boot application holding the beans of de.ei.eas2.rest and the partner lookup of the
 * database package. eas2s starts it on the REST port; its shutdown hook sets the shutting-down flag and stops it.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan("de.ei.eas2.rest")
@Import({PartnerService.class, PartnerJDBCRepositoryImpl.class})
public class RestApplication {
    private static volatile boolean shuttingDown;
    private static ConfigurableApplicationContext context;

    /**
     * Starts the application with its web server on the given port and returns once it is up.
     */
    public static synchronized void start(int port) {
        // reload4j stays the logging backend: Boot must not reconfigure logging
        if (System.getProperty("org.springframework.boot.logging.LoggingSystem") == null) {
            System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
        }
        context = new SpringApplicationBuilder(RestApplication.class)
                .properties("server.port=" + port)
                .registerShutdownHook(false)
                .run();
    }

    public static void setShuttingDown(boolean shuttingDown) {
        RestApplication.shuttingDown = shuttingDown;
    }

    public static void ensureServerIsNotShuttingDown() {
        if (shuttingDown) {
            throw new ServerShuttingDownException("Server is shutting down");
        }
    }

    public static synchronized void stop() {
        if (context != null) {
            context.close();
            context = null;
        }
    }
}
