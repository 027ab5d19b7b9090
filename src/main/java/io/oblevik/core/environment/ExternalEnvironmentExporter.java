/*
 * Uploads a zip file to an external environment and hands the response text to a caller-supplied
 * extractor. The file is sent as the multipart form field "file" in a POST to the configured url,
 * authenticated with HTTP basic auth from the configuration. The service uses its own RestTemplate
 * with default settings. Under the default error handler, a 4xx or 5xx reply throws before the
 * extractor runs.
 */
package io.oblevik.core.environment;

import java.nio.file.Path;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
@NoArgsConstructor
@Slf4j
public class ExternalEnvironmentExporter {

    private final RestTemplate restTemplate = new RestTemplate();

    public EnvironmentExportResult export(ExternalEnvironmentConfiguration environmentConfiguration, Path superpackZipPath,
                                          EnvironmentResultExtractor resultExtractor) {
        log.info("exporting file to {} environment: {}", environmentConfiguration.getEnvironmentCode(), environmentConfiguration.getUrl());
        HttpEntity<LinkedMultiValueMap<String, Object>> requestEntity = createRequestEntity(environmentConfiguration, superpackZipPath);
        ResponseEntity<String> result = restTemplate.exchange(environmentConfiguration.getUrl().toString(), HttpMethod.POST, requestEntity, String.class);
        // getBody returns null when the reply has no body, and the extractor receives that null.
        return resultExtractor.extract(result.getBody());
    }

    private HttpEntity<LinkedMultiValueMap<String, Object>> createRequestEntity(ExternalEnvironmentConfiguration environmentConfiguration, Path superpackZipPath) {
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // FileSystemResource reads the file only when the request is written. The file must
        // therefore exist and stay readable until exchange returns.
        body.add("file", new FileSystemResource(superpackZipPath));
        return new HttpEntity<>(body, createNecessaryHeaders(environmentConfiguration));
    }

    private HttpHeaders createNecessaryHeaders(ExternalEnvironmentConfiguration environmentConfiguration) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Spring rejects a null username or password here with IllegalArgumentException. A code
        // configured without a password therefore fails at export time, not at startup.
        headers.setBasicAuth(environmentConfiguration.getUsername(), environmentConfiguration.getPassword());
        return headers;
    }
}
