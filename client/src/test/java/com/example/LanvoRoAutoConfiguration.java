/*
 * A service's own copy of the LanvoRo configuration, as a project that copied the files in
 * would have it; the starter must stand down beside it.
 */
package com.example;

import org.springframework.context.annotation.Configuration;

/** The copied configuration, empty: only its name matters to the starter. */
@Configuration(proxyBeanMethods = false)
public class LanvoRoAutoConfiguration {
}
