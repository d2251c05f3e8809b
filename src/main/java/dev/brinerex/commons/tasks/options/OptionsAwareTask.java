/*
 * Declares a Gradle task that exposes one options object of type T.
 */
package dev.brinerex.commons.tasks.options;

import org.gradle.api.Task;

public interface OptionsAwareTask<T> extends Task {
	T getOptions();
}
