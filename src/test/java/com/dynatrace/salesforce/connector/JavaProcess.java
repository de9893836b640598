/*
 * Launches a main class in a separate JVM that uses the running JVM's java binary and classpath
 * plus the given environment variables. Standard output and standard error go together into one
 * file. Tests then poll that file until the expected text appears, the child exits, or the time
 * runs out.
 */
package com.dynatrace.salesforce.connector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts one of the programs in a JVM of its own, as a user would, with the test's classpath and
 * the given environment, writing its output to a file.
 */
public class JavaProcess {
    public final Process process;
    private final Path output;

    public JavaProcess(Class<?> mainClass, Map<String, String> environment, Path output) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass.getName());
        builder.environment().putAll(environment);
        // Merging stderr into stdout lets output() and awaitOutput see log lines from either
        // stream. Writing to a file rather than a pipe means the child never blocks on output that
        // nobody reads.
        builder.redirectErrorStream(true).redirectOutput(output.toFile());
        this.process = builder.start();
        this.output = output;
    }

    public String output() throws IOException {
        return Files.readString(output);
    }

    /**
     * Waits up to 30 s until the program wrote the given text.
     */
    public void awaitOutput(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!output().contains(text)) {
            // A child that has already exited ends the wait at once instead of after the full 30
            // s, and the failure message shows everything it wrote.
            if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                fail("The program did not write '" + text + "':\n" + output());
            }
            Thread.sleep(100);
        }
    }
}
