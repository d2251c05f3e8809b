/*
 * Declares a Gradle task whose options of type T are configured per source file: source registers
 * an action for one file, while Options exposes each file's options as a provider and lists all
 * configured sources.
 */
package dev.brinerex.commons.tasks.options;

import java.io.File;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.file.RegularFile;
import org.gradle.api.provider.Provider;

public interface PerSourceOptionsTask<T> extends Task {
	PerSourceOptionsTask<T> source(Object file, Action<? super T> action);
	Options<T> getOptions();

	interface SourceOptions<T> {
		Provider<RegularFile> getSourceFile();
		T getOptions();
	}

	interface Options<T> {
		void forSource(File file, Action<? super T> action);

		Provider<T> forSource(File file);

		void all(Action<? super SourceOptions<T>> action);

		Provider<List<SourceOptions<T>>> forAllSources();
	}
}
