package io.oblevik.core.environment;

import java.net.URL;

import lombok.ToString;
import lombok.Value;

/**
 * Connection data of a remote environment to which a superpack is posted (HTTP Basic).
 */
@Value
public class ExternalEnvironmentConfiguration {

    String environmentCode;
    URL url;
    String username;
    @ToString.Exclude
    String password;
}
