/*
 * Loads and initialises every compiled main class found under target/classes, so any static
 * initialiser that throws fails the build.
 */
package co.ralravik.cryptovault;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ClassLoadingTest {

	@Test
	void everyMainClassInitialises() throws Exception {
		Path classes = Paths.get("target", "classes");
		List<String> names;
		try (Stream<Path> files = Files.walk(classes)) {
			names = files.map(p -> classes.relativize(p).toString()).filter(f -> f.endsWith(".class"))
					.map(f -> f.replace('/', '.').replace(".class", "")).collect(Collectors.toList());
		}
		// Guards against a wrong or empty folder, which would let the loop pass with nothing
		// checked.
		assertTrue(names.size() > 100);
		for (String name : names) {
			// The true flag runs static initialisers as well as loading the class.
			Class.forName(name, true, getClass().getClassLoader());
		}
	}
}
