/*
 * Drives PreviousStateFile through the same load, forChanges, forSources, outOfDate and update
 * chain the task uses, with an action that only records what reaches it. Before each test, setUp
 * creates src holding a.txt and sub/b.txt, plus a state file path, in a fresh temp dir. Each run
 * clears seen and then returns load's boolean. A full run is faked by a non-incremental
 * InputChanges with no reported changes, and an incremental one by hand-built FileChange objects.
 * The tests check that unchanged sources are skipped, that a removal is reported once, that
 * directory changes are ignored, and that an action which throws leaves its sources out of date.
 */
package dev.brinerex.commons.tasks.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.val;

import org.gradle.api.Project;
import org.gradle.api.file.FileCollection;
import org.gradle.api.file.FileSystemLocation;
import org.gradle.api.file.FileType;
import org.gradle.api.provider.Provider;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.work.ChangeType;
import org.gradle.work.FileChange;
import org.gradle.work.InputChanges;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreviousStateFileTest {
	@TempDir
	Path dir;

	private Path src;
	private Path stateFile;
	private FileCollection sources;
	private PreviousStateFile previous;
	// What reached the action in the last run: "path" for an update that ran, "removed path" for a removal.
	private final List<String> seen = new ArrayList<>();

	@BeforeEach
	void setUp() throws IOException {
		Project project = ProjectBuilder.builder().withProjectDir(dir.resolve("project").toFile()).build();
		src = Files.createDirectories(dir.resolve("src"));
		stateFile = dir.resolve("state");
		sources = project.files(src.toFile());
		// newInstance lets Gradle supply the abstract properties such as getLocation.
		previous = project.getObjects().newInstance(PreviousStateFile.class);
		previous.getLocation().set(stateFile.toFile());
		write("a.txt", "a");
		write("sub/b.txt", "b");
	}

	@Test
	void fullRunSkipsSourcesUnchangedSinceLastRun() throws IOException {
		// With no state file yet, both sources reach the action and load returns true.
		assertTrue(run(full()));
		assertEquals(List.of("a.txt", "sub/b.txt"), sorted(seen));
		// Nothing changed, so no action runs and load returns false.
		assertFalse(run(full()));
		assertEquals(List.of(), seen);
		// Only the content changes. The run picks it up because the Text snapshot is the whole
		// text.
		write("sub/b.txt", "B");
		assertTrue(run(full()));
		assertEquals(List.of("sub/b.txt"), seen);
	}

	@Test
	void emptyStateFileCountsAsNoEntries() throws IOException {
		Files.createFile(stateFile);
		assertTrue(run(full()));
		assertEquals(List.of("a.txt", "sub/b.txt"), sorted(seen));
	}

	@Test
	void fullRunReportsSourceRemovedSinceLastRunOnce() throws IOException {
		run(full());
		Files.delete(src.resolve("sub/b.txt"));
		// The full run reports no changes, yet the removal still arrives, so it must come from the
		// stored state; the next run no longer reports it.
		run(full());
		assertEquals(List.of("removed sub/b.txt"), seen);
		run(full());
		assertEquals(List.of(), seen);
	}

	@Test
	void incrementalRunFollowsReportedFileChanges() throws IOException {
		run(full());
		// The DIRECTORY change reaches no action; only a.txt does.
		assertTrue(run(incremental(change("a.txt", ChangeType.MODIFIED, FileType.FILE), change("sub", ChangeType.MODIFIED, FileType.DIRECTORY))));
		assertEquals(List.of("a.txt"), seen);
		// The file stays on disk. The next full run updates it as new, which shows the reported
		// removal dropped its entry.
		run(incremental(change("sub/b.txt", ChangeType.REMOVED, FileType.FILE)));
		assertEquals(List.of("removed sub/b.txt"), seen);
		run(full());
		assertEquals(List.of("sub/b.txt"), seen);
	}

	@Test
	void actionThatThrowsLeavesSourceOutOfDate() {
		// The exception thrown inside update escapes all the way out of load.
		assertThrows(RuntimeException.class, () -> previous.load(s -> s.forChanges(full(), c -> c.forSources(sources, change -> {
			change.outOfDate(new Text("x"), e -> e.update(new Text("x"), t -> {
				throw new IllegalStateException();
			}));
		}))));
		run(full());
		// Both sources update again, so no entry was kept from the failed run.
		assertEquals(List.of("a.txt", "sub/b.txt"), sorted(seen));
	}

	private boolean run(InputChanges changes) {
		seen.clear();
		return previous.load(s -> s.forChanges(changes, c -> c.forSources(sources, change -> {
			// Removals skip outOfDate entirely.
			if (change.getChangeType() == ChangeType.REMOVED) {
				seen.add("removed " + change.getNormalizedPath());
				return;
			}
			try {
				val text = new Text(Files.readString(change.getFile().toPath()));
				// The path is recorded only when update actually runs its callback.
				change.outOfDate(text, e -> e.update(text, t -> seen.add(change.getNormalizedPath())));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		})));
	}

	private void write(String path, String text) throws IOException {
		val file = src.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	private static List<String> sorted(List<String> list) {
		val copy = new ArrayList<>(list);
		// Sorting by natural order makes the comparison independent of the order in which sources
		// are visited.
		copy.sort(null);
		return copy;
	}

	private static InputChanges full() {
		return changes(false, List.of());
	}

	private static InputChanges incremental(FileChange... reported) {
		return changes(true, List.of(reported));
	}

	/**
	 * Both getFileChanges overloads return the same list whatever parameter they get.
	 */
	private static InputChanges changes(boolean incremental, List<FileChange> reported) {
		return new InputChanges() {
			@Override
			public boolean isIncremental() {
				return incremental;
			}

			@Override
			public Iterable<FileChange> getFileChanges(FileCollection parameter) {
				return reported;
			}

			@Override
			public Iterable<FileChange> getFileChanges(Provider<? extends FileSystemLocation> parameter) {
				return reported;
			}
		};
	}

	private FileChange change(String path, ChangeType type, FileType fileType) {
		return new FileChange() {
			@Override
			public File getFile() {
				// The file is resolved under src, so a REMOVED change can name a file that still
				// exists.
				return src.resolve(path).toFile();
			}

			@Override
			public ChangeType getChangeType() {
				return type;
			}

			@Override
			public FileType getFileType() {
				return fileType;
			}

			@Override
			public String getNormalizedPath() {
				return path;
			}
		};
	}

	record Text(String text) implements PreviousStateFile.Sx {
		@Override
		public Object snapshot() {
			// Any edit to the content changes the snapshot, e.g. "b" to "B".
			return text;
		}
	}
}
