package ralrinia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import torvitor.Cache;

/**
 * Test helper: caches written by ../shared/mkcache.py, the shipped names.dat, and the FX thread.
 */
public class TestCaches {

	private static boolean fxStarted;

	/**
	 * Writes a cache with mkcache.py and loads it as Load cache does
	 */
	public static Cache load(Path dir) throws Exception {
		Path script = Path.of(System.getProperty("basedir"), "..", "shared", "mkcache.py");
		// Needs python3 on the path; a nonzero exit fails the test.
		if(new ProcessBuilder("python3", script.toString(), dir.toString()).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("mkcache.py failed");
		}
		// Replaces the shared cache, so code reading Constants uses this one.
		Constants.cacheDir = dir.toString();
		Constants.cache = new Cache(Constants.cacheDir);
		return Constants.cache;
	}

	/**
	 * Puts the shipped names.dat in the working directory and reads it as the start does
	 */
	public static void shippedNames() throws Exception {
		Files.copy(Path.of(System.getProperty("basedir"), "names.dat"), Path.of("names.dat"), StandardCopyOption.REPLACE_EXISTING);
		Utilities.potentialFiles.clear();
		Utilities.decodePotentialNames();
	}

	public static synchronized <T> T onFx(Callable<T> call) throws Exception {
		if(!fxStarted) {
			// startup may run only once per JVM, hence the flag and the lock.
			Platform.startup(() -> { });
			// A test that closes the last window must not end the FX thread.
			Platform.setImplicitExit(false);
			fxStarted = true;
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch(Throwable e) {
				result.completeExceptionally(e);
			}
		});
		// Blocks until the FX thread has run call, so calling this on the FX thread waits forever;
		// failures come as ExecutionException.
		return result.get();
	}
}
