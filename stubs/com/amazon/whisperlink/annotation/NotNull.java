// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.annotation;

import java.lang.annotation.Documented;

/** Marks a parameter that must not be null. */
@Documented
public @interface NotNull {
}
