/*
 * The example service's start: a plain Spring Boot application. The LanvoRo starter comes in as a
 * dependency and switches on from lanvoro.* settings in the environment or the local files.
 */
package com.example.users;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** Starts the example service. */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
