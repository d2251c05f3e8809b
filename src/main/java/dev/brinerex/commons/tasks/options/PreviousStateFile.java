/*
 * Records, for each source file, a serialized snapshot of the options last used to process it, so
 * a task can redo only the sources whose snapshot changed. load(Action) builds a State bound to
 * the location file and passes it to the caller, who walks sources through forChanges. An
 * incremental run yields Gradle's own file changes, and a full run yields every file as ADDED plus
 * REMOVED entries for stored keys that have no file. On a change, outOfDate hands the caller a
 * StateEx whose update runs the work and then stores the new snapshot under the change's
 * normalized path. load reports whether any such callback ran.
 */
package dev.brinerex.commons.tasks.options;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import lombok.val;

import org.gradle.api.Action;
import org.gradle.api.file.FileCollection;
import org.gradle.api.file.FileType;
import org.gradle.api.file.FileVisitDetails;
import org.gradle.api.file.FileVisitor;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.OutputFile;
import org.gradle.work.ChangeType;
import org.gradle.work.FileChange;
import org.gradle.work.InputChanges;

public abstract class PreviousStateFile {
	@OutputFile
	public abstract RegularFileProperty getLocation();

	/**
	 * A fresh State, and so a fresh view of the state file, is built on each call. The result is
	 * true once any outOfDate callback has run its action.
	 */
	public boolean load(Action<? super State> action) {
		val result = new State();
		action.execute(result);
		return result.didWork;
	}

	/**
	 * The default allEntries gives an empty map; the anonymous implementation below overrides it
	 * by reading the stored keys.
	 */
	interface LoadedState {
		StateEntry stateOf(String key);

		default Map<String, StateEntry> allEntries() {
			return new HashMap<>();
		}
	}

	// The state file holds a serialized map of entry key to snapshot, accessed under a file lock.
	private static LoadedState load(Path path) {
		return new LoadedState() {
			@Override
			public StateEntry stateOf(String key) {
				return new StateEntry() {
					@Override
					public void delete() {
						// With no state file there is nothing to remove, so the call does nothing.
						if (Files.exists(path)) {
							// The exclusive lock from FileChannel.lock() blocks until it is
							// acquired and covers the whole read-modify-write, so a concurrent
							// writer cannot slip a change in between.
							try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw"); FileChannel channel = raf.getChannel(); FileLock lock = channel.lock()) {
								Map<String, Object> data;
								// A zero-length file, such as one just created by update, is read
								// as an empty map, because ObjectInputStream throws on an empty
								// stream.
								if (raf.length() > 0) {
									try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(path))) {
										data = (Map<String, Object>) ois.readObject();
									}
								} else {
									data = new HashMap<>();
								}
								data.remove(key);
								// The whole map is rewritten; Files.newOutputStream truncates by
								// default.
								try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(path))) {
									oos.writeObject(data);
									oos.flush();
								}
							} catch (IOException | ClassNotFoundException e) {
								// I/O and deserialization failures surface as unchecked exceptions
								// and fail the task.
								throw new RuntimeException(e);
							}
						}
					}

					@Override
					public boolean isOutOfDate(Object newState) {
						if (Files.exists(path)) {
							System.out.println("EXISTS " + path);
							try {
								try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw"); FileChannel channel = raf.getChannel(); FileLock lock = channel.lock()) {
									Map<String, Object> data;
									if (raf.length() > 0) {
										try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(path))) {
											data = (Map<String, Object>) ois.readObject();
										}
									} else {
										data = new HashMap<>();
									}
									val v = data.get(key);
									// A key counts as stale when it has no stored snapshot or the
									// stored one is not equal to newState. For example, stored
									// {"a/B.java": X} with an equal X gives false, and a missing
									// key gives true.
									return v == null || !v.equals(newState);
								}
							} catch (IOException | ClassNotFoundException e) {
								throw new RuntimeException(e);
							}
						} else {
							System.out.println("NOT EXISTS " + path);
							// No state file means nothing was ever recorded, so every key is
							// stale.
							return true;
						}
					}

					@Override
					public void update(Object newState) {
						if (!Files.exists(path)) {
							try {
								Files.createFile(path);
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
						}
						try {
							try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw"); FileChannel channel = raf.getChannel(); FileLock lock = channel.lock()) {
								Map<String, Object> data;
								if (raf.length() > 0) {
									try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(path))) {
										data = (Map<String, Object>) ois.readObject();
									}
								} else {
									data = new HashMap<>();
								}
								// Any earlier snapshot for the key is replaced. newState must be
								// Serializable, or writeObject throws NotSerializableException,
								// which is wrapped like any other IOException.
								data.put(key, newState);
								try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(path))) {
									oos.writeObject(data);
									oos.flush();
								}
							}
						} catch (IOException | ClassNotFoundException e) {
							throw new RuntimeException(e);
						}
					}
				};
			}

			@Override
			public Map<String, StateEntry> allEntries() {
				val result = new HashMap<String, StateEntry>();
				if (Files.exists(path)) {
					try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw"); FileChannel channel = raf.getChannel(); FileLock lock = channel.lock()) {
						if (raf.length() > 0) {
							try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(path))) {
								// Each stored key gets an entry that reopens and relocks the file
								// on every call; no snapshot values are kept here.
								for (val key : ((Map<String, Object>) ois.readObject()).keySet()) {
									result.put(key, stateOf(key));
								}
							}
						}
					} catch (IOException | ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
				}
				return result;
			}
		};
	}

	/**
	 * The object passed to load's action, and also the Changes used for full, non-incremental
	 * runs.
	 */
	public class State implements Changes {
		/**
		 * Set by the outOfDate callbacks, and read by load(Action) after the caller's action
		 * returns.
		 */
		boolean didWork;

		/**
		 * This is resolved when State is constructed, so the location must be set before
		 * load(Action) is called; an unset property makes get() throw.
		 */
		private final LoadedState loadedState = load(getLocation().get().getAsFile().toPath());

		public void forChanges(InputChanges changes, Action<? super Changes> action) {
			// When Gradle has no incremental changes to offer, this State itself scans the whole
			// file collection.
			if (changes.isIncremental()) {
				action.execute(new IncrementalChanges(changes));
			} else {
				action.execute(this);
			}
		}

		@Override
		public void forSources(FileCollection files, Action<? super OurFileChange> action) {
			// The stored keys are read once before the visit, and each visited file removes its
			// key. What remains are stored files that no longer exist, for example stored {a.txt,
			// b.txt} with only a.txt present, giving a.txt ADDED and b.txt REMOVED.
			val sources = loadedState.allEntries();
			files.getAsFileTree().visit(new FileVisitor() {
				@Override
				public void visitDir(FileVisitDetails dirDetails) {

				}

				@Override
				public void visitFile(FileVisitDetails details) {
					// details.getPath() is the same string the adapter returns as its normalized
					// path, so the keys written by update match on later scans.
					sources.remove(details.getPath());
					action.execute(new FileVisitDetailsAdapter(details));
				}
			});
			// Removed entries have no file, so getFile and outOfDate throw; callers must check the
			// change type first.
			sources.forEach((path, state) -> {
				action.execute(new OurFileChange() {
					@Override
					public File getFile() {
						throw new UnsupportedOperationException();
					}

					@Override
					public ChangeType getChangeType() {
						return ChangeType.REMOVED;
					}

					@Override
					public String getNormalizedPath() {
						return path;
					}

					@Override
					public <T extends Sx> void outOfDate(T state, Action<? super StateEx<T>> action) {
						throw new UnsupportedOperationException();
					}
				});
				// The stored entry is dropped only after the caller has seen the removal.
				state.delete();
			});
		}

		private final class FileVisitDetailsAdapter implements OurFileChange {
			private final FileVisitDetails details;

			private FileVisitDetailsAdapter(FileVisitDetails details) {
				this.details = details;
			}

			@Override
			public File getFile() {
				return details.getFile();
			}

			@Override
			public ChangeType getChangeType() {
				// Every file found in a full scan is reported as ADDED, and outOfDate then decides
				// whether it really needs work.
				return ChangeType.ADDED;
			}

			@Override
			public String getNormalizedPath() {
				return details.getPath();
			}

			@Override
			public <T extends Sx> void outOfDate(T state, Action<? super StateEx<T>> action) {
				System.out.println("WAT!!!! " + state);
				// The action runs only when the new snapshot differs from the stored one. The
				// finally block marks work as done even if the action throws.
				if (loadedState.stateOf(details.getPath()).isOutOfDate(state.snapshot())) {
					try {
						action.execute(new StateEx<T>() {
							@Override
							public void update(T v, Action<? super T> action) {
								action.execute(v);
								// The snapshot is stored only after the caller's action finishes,
								// so a failing action leaves the old snapshot and the file stays
								// out of date.
								loadedState.stateOf(getNormalizedPath()).update(v.snapshot());
							}
						});
					} finally {
						didWork = true;
					}
				}
			}

			@Override
			public String toString() {
				return "file '" + getNormalizedPath() + "' " + getChangeType();
			}
		}

		private final class IncrementalChanges implements Changes {
			private final InputChanges changes;

			public IncrementalChanges(InputChanges changes) {
				this.changes = changes;
			}

			@Override
			public void forSources(FileCollection files, Action<? super OurFileChange> action) {
				for (val change : changes.getFileChanges(files)) {
					// Directory changes are skipped; only regular files reach the caller or the
					// state file.
					if (change.getFileType() == FileType.FILE) {
						action.execute(new GradleFileChangeAdapter(change));
						if (change.getChangeType() == ChangeType.REMOVED) {
							// The stored snapshot for a deleted file is dropped after the caller
							// has handled its removal.
							loadedState.stateOf(change.getNormalizedPath()).delete();
						}
					}
				}
			}

			private final class GradleFileChangeAdapter implements OurFileChange {
				private final FileChange change;

				private GradleFileChangeAdapter(FileChange change) {
					this.change = change;
				}

				@Override
				public File getFile() {
					return change.getFile();
				}

				@Override
				public ChangeType getChangeType() {
					return change.getChangeType();
				}

				@Override
				public String getNormalizedPath() {
					return change.getNormalizedPath();
				}

				@Override
				public <T extends Sx> void outOfDate(T state, Action<? super StateEx<T>> action) {
					// Here Gradle has already reported this file as changed, so the action runs
					// without checking the stored snapshot.
					try {
						action.execute(new StateEx<T>() {
							@Override
							public void update(T v, Action<? super T> action) {
								action.execute(v);
								loadedState.stateOf(getNormalizedPath()).update(v.snapshot());
							}
						});
					} finally {
						didWork = true;
					}
				}

				@Override
				public String toString() {
					return "file '" + getNormalizedPath() + "' " + getChangeType();
				}
			}
		}
	}

	/**
	 * A snapshot is written with ObjectOutputStream and compared with equals, so it must be
	 * Serializable and compare by value.
	 */
	public interface Sx {
		Object snapshot();
	}

	/**
	 * update runs the given action on v and then records v.snapshot() for the current file.
	 */
	public interface StateEx<T extends Sx> {
		void update(T v, Action<? super T> action);
	}

	public interface OurFileChange {
		File getFile();
		ChangeType getChangeType();
		String getNormalizedPath();

		<T extends Sx> void outOfDate(T state, Action<? super StateEx<T>> action);
	}

	public interface Changes {
		void forSources(FileCollection files, Action<? super OurFileChange> action);
	}

	public interface StateData<T> {
		T getData();

		void exec(Action<? super T> action);
	}

	/**
	 * The operations on one key of the state file; each opens and locks the file by itself.
	 */
	interface StateEntry {
		void delete();
		boolean isOutOfDate(Object newState);
		void update(Object newState);
	}
}
