/*
 * Exercises the export of a zipped package to a remote environment over HTTP, with a JDK
 * HttpServer on the loopback interface standing in for the receiving side. Each test gets a fresh
 * server from the set-up and tear-down pair, then points an ExternalEnvironmentConfiguration at
 * the server's port. It calls the exporter with a one-entry temporary zip and the JSON result
 * extractor. The handler records the raw request body and checks the Authorization header against
 * Basic stub:secret. A match gets a 200 with the JSON in answer, anything else a 401, and a test
 * can swap answer between calls to get a reply the extractor cannot parse.
 */
package io.oblevik.jobs.exports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.JobTestSupport;
import io.oblevik.core.environment.EnvironmentExportResult;
import io.oblevik.core.environment.ExternalEnvironmentConfiguration;
import io.oblevik.core.environment.ExternalEnvironmentConfigurationProvider;
import io.oblevik.core.environment.ExternalEnvironmentExporter;
import io.oblevik.core.environment.JsonEnvironmentResultExtractor;
import io.oblevik.core.environment.UnparsableExportResult;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.HttpClientErrorException;

/**
 * E5: a superpack zip posted to a remote studio, played here by a receiver on 127.0.0.1 that
 * checks the Basic credentials and the multipart part "file" and answers like the real one.
 */
class EnvironmentExportJobTest extends JobTestSupport {

    @Autowired
    ExternalEnvironmentExporter exporter;
    @Autowired
    JsonEnvironmentResultExtractor extractor;
    @Autowired
    ExternalEnvironmentConfigurationProvider configurationProvider;

    /**
     * Recreated before each test so that no state or port carries over from one test to the next.
     */
    private HttpServer receiver;
    /**
     * Written by the server's handler thread and read by the test thread, so the value is passed
     * through an atomic holder rather than a plain field.
     */
    private final AtomicReference<String> receivedBody = new AtomicReference<>();
    /**
     * Default reply: one step, executed, whose result the first test expects back; volatile
     * because the test thread replaces it while the handler thread reads it.
     */
    private volatile String answer = "{\"stepsCount\": 1, \"executedCount\": 1, "
            + "\"stepsResults\": [{\"stepName\": \"params/p.def\", \"result\": \"RECEIVED\"}]}";

    @BeforeEach
    void startReceiver() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default, so
        // parallel runs do not collide on a fixed port.
        receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String expected = "Basic " + Base64.getEncoder().encodeToString("stub:secret".getBytes(StandardCharsets.UTF_8));
        receiver.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // ISO-8859-1 maps every byte to exactly one character, so the binary zip in the
            // multipart body survives as a String and its text markers can be searched without
            // decoding errors.
            receivedBody.set(new String(body, StandardCharsets.ISO_8859_1));
            boolean authorized = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] out = (authorized ? answer : "unauthorized").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Sending the exact byte count as the content length lets the client read the reply
            // without chunking; a 401 is what the exporter surfaces as
            // HttpClientErrorException.Unauthorized.
            exchange.sendResponseHeaders(authorized ? 200 : 401, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        receiver.start();
    }

    @AfterEach
    void stopReceiver() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
        receiver.stop(0);
    }

    private ExternalEnvironmentConfiguration environment(String password) throws Exception {
        // The port is read back from the bound server because it was chosen at random in
        // startReceiver.
        URL url = new URL("http://127.0.0.1:" + receiver.getAddress().getPort() + "/superpack/import");
        return new ExternalEnvironmentConfiguration("local", url, "stub", password);
    }

    private static Path superpack() throws Exception {
        Path zip = Files.createTempFile("superpack", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("params/p.def"));
            out.write("definition".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    @Test
    void sendsThePackageAndReadsTheAnswer() throws Exception {
        EnvironmentExportResult result = exporter.export(environment("secret"), superpack(), extractor);

        assertThat(result.getStepsCount()).isEqualTo(1);
        assertThat(result.getExecutedCount()).isEqualTo(1);
        assertThat(result.getStepsResults()).extracting(EnvironmentExportResult.StepResult::getStepName,
                EnvironmentExportResult.StepResult::getResult).containsExactly(org.assertj.core.groups.Tuple.tuple("params/p.def", "RECEIVED"));
        assertThat(receivedBody.get()).contains("name=\"file\"").contains("params/p.def");
    }

    @Test
    void refusedCredentialsAndUnreadableAnswersFail() throws Exception {
        assertThatThrownBy(() -> exporter.export(environment("wrong"), superpack(), extractor))
                .isInstanceOf(HttpClientErrorException.Unauthorized.class);

        // After the refused call the credentials are right again, but the 200 reply now holds
        // HTML, which the JSON extractor reports as UnparsableExportResult.
        answer = "<html>ok</html>";
        assertThatThrownBy(() -> exporter.export(environment("secret"), superpack(), extractor))
                .isInstanceOf(UnparsableExportResult.class);
    }

    @Test
    void unknownEnvironmentCodeHasNoConfiguration() {
        // Both an unknown code and null give an empty result rather than an exception.
        assertThat(configurationProvider.getConfiguration("nowhere")).isEmpty();
        assertThat(configurationProvider.getConfiguration(null)).isEmpty();
    }
}
