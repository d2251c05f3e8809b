/*
 * Builds a throwaway Gradle project around the directory given as the first argument, registers a
 * task that writes upper-cased copies of the files under DIR/src into DIR/build/upper, and calls
 * its action directly with a hand-made InputChanges. The task passes those changes and its sources
 * through the previous-state object stored at DIR/build/upper.state. For each change it either
 * deletes the matching output or reads the file into a Text, and it writes output only inside the
 * update callback. Paths given after DIR become the reported changes, and with none the run is
 * non-incremental.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.FileCollection;
import org.gradle.api.file.FileSystemLocation;
import org.gradle.api.file.FileType;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Nested;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.work.ChangeType;
import org.gradle.work.FileChange;
import org.gradle.work.InputChanges;

import dev.brinerex.commons.tasks.options.PreviousStateFile;

/**
 * Upper-cases each source into an output folder, skipping sources unchanged since the last run.
 * Usage: UpperCase DIR [FILE...]; with FILEs (relative to DIR/src) the run is incremental.
 */
public class UpperCase {
	public abstract static class UpperCaseTask extends DefaultTask {
		@InputFiles
		@PathSensitive(PathSensitivity.RELATIVE)
		public abstract ConfigurableFileCollection getSources();

		@OutputDirectory
		public abstract DirectoryProperty getOutput();

		@Nested
		public abstract PreviousStateFile getPreviousState();

		@TaskAction
		public void run(InputChanges changes) {
			// setDidWork takes the boolean that load returns, so the "did work" line printed by
			// main reports that result.
			setDidWork(getPreviousState().load(state -> state.forChanges(changes, c -> c.forSources(getSources(), change -> {
				// The output mirrors the normalized path, so the change "sub/b.txt" writes
				// DIR/build/upper/sub/b.txt.
				var out = getOutput().file(change.getNormalizedPath()).get().getAsFile();
				// A removed source only loses its output, because there is no file left to read.
				if (change.getChangeType() == ChangeType.REMOVED) {
					out.delete();
					return;
				}
				try {
					// The same Text is both handed to outOfDate and stored by update, so the
					// comparison and the saved snapshot come from one read.
					var text = new Text(Files.readString(change.getFile().toPath()));
					change.outOfDate(text, entry -> entry.update(text, t -> {
						try {
							// Nested paths need their parent folders before the write.
							out.getParentFile().mkdirs();
							Files.writeString(out.toPath(), t.text().toUpperCase());
						} catch (IOException e) {
							// The checked exception is wrapped because the callback cannot throw
							// it. The test shows a throwing action leaves the source out of date,
							// so a failed write is retried on the next run.
							throw new RuntimeException(e);
						}
						System.out.println("wrote " + change.getNormalizedPath());
					}));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}))));
		}
	}

	record Text(String text) implements PreviousStateFile.Sx {
		@Override
		public Object snapshot() {
			return text;
		}
	}

	public static void main(String[] args) {
		var dir = new File(args[0]).getAbsoluteFile();
		Project project = ProjectBuilder.builder().withProjectDir(dir).build();
		var src = new File(dir, "src");
		var task = project.getTasks().register("upperCase", UpperCaseTask.class, t -> {
			t.getSources().from(src);
			t.getOutput().set(new File(dir, "build/upper"));
			t.getPreviousState().getLocation().set(new File(dir, "build/upper.state"));
		}).get();
		// The output folder is created up front.
		task.getOutput().get().getAsFile().mkdirs();
		var reported = new ArrayList<FileChange>();
		for (var i = 1; i < args.length; i++) {
			var path = args[i];
			var file = new File(src, path);
			// Existence alone picks the type: a file that exists is reported MODIFIED even if it
			// is new, and a missing one is REMOVED.
			var type = file.exists() ? ChangeType.MODIFIED : ChangeType.REMOVED;
			reported.add(new FileChange() {
				@Override
				public File getFile() {
					return file;
				}

				@Override
				public ChangeType getChangeType() {
					return type;
				}

				@Override
				public FileType getFileType() {
					return FileType.FILE;
				}

				@Override
				public String getNormalizedPath() {
					return path;
				}
			});
		}
		task.run(new InputChanges() {
			@Override
			public boolean isIncremental() {
				// With no paths after DIR the list is empty, which makes this a full run.
				return !reported.isEmpty();
			}

			@Override
			public Iterable<FileChange> getFileChanges(FileCollection parameter) {
				return reported;
			}

			@Override
			public Iterable<FileChange> getFileChanges(Provider<? extends FileSystemLocation> parameter) {
				return reported;
			}
		});
		System.out.println("did work: " + task.getDidWork());
	}
}
