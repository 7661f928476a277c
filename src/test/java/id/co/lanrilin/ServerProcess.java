/*
 * Runs a program of the project in its own JVM. The constructor copies the run directory into a
 * new temporary folder, and setConfig edits that copy. start launches the JVM there, and a daemon
 * thread gathers its output. Tests then poll the output with waitFor, talk to the program with
 * request, and end it with stop or close. Using the class in try-with-resources kills the process
 * even when an assertion fails.
 */
package id.co.lanrilin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * A program of the project started as a user starts it: its own JVM, working in a copy of the
 * run directory the repository ships (with the example plugins the build puts there).
 */
public class ServerProcess implements AutoCloseable
{
	public final Path mDirectory;
	/**
	 * Appended to by the reader thread while tests read it, hence the synchronized StringBuffer.
	 */
	private final StringBuffer mOutput = new StringBuffer();
	private Process mProcess;

	public ServerProcess() throws IOException
	{
		mDirectory = Files.createTempDirectory("run");
		// Without a basedir property the path is ../run.
		Path tRunDirectory = Paths.get(System.getProperty("basedir", ".."), "run");
		try (Stream<Path> tPaths = Files.walk(tRunDirectory))
		{
			// Files.walk lists each directory before its contents, so folders exist before files
			// are copied into them. The root relativizes to the empty path, which resolves to the
			// temporary folder itself.
			for (Path tPath : (Iterable<Path>) tPaths::iterator)
			{
				Path tCopy = mDirectory.resolve(tRunDirectory.relativize(tPath).toString());
				if (Files.isDirectory(tPath))
				{
					Files.createDirectories(tCopy);
				}
				else
				{
					Files.copy(tPath, tCopy);
				}
			}
		}
	}

	/**
	 * Replaces one element's text in one of the copied configuration files.
	 */
	public void setConfig(String pFile, String pElement, String pValue) throws IOException
	{
		Path tFile = mDirectory.resolve(pFile);
		// Only the first match changes, and the old text must hold no '<'. pValue is a regex
		// replacement, so '$' or a backslash in it is special. A missing element leaves the file
		// unchanged.
		String tText = Files.readString(tFile).replaceFirst("<" + pElement + ">[^<]*</" + pElement + ">", "<" + pElement + ">" + pValue + "</" + pElement + ">");
		Files.writeString(tFile, tText);
	}

	public ServerProcess start(String pMainClass, List<String> pJvmOptions, String... pArguments) throws IOException
	{
		// The child uses this JDK's java, the Surefire class path when that property is set, and a
		// logging.properties resolved against the copied directory.
		List<String> tCommand = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-Djava.util.logging.config.file=logging.properties", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		tCommand.addAll(pJvmOptions);
		tCommand.add(pMainClass);
		tCommand.addAll(Arrays.asList(pArguments));
		// Standard error is merged into the output so one reader gathers both.
		mProcess = new ProcessBuilder(tCommand).directory(mDirectory.toFile()).redirectErrorStream(true).start();
		Thread tReader = new Thread(() -> {
			try (BufferedReader tOutput = new BufferedReader(new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8)))
			{
				String tLine;
				while ((tLine = tOutput.readLine()) != null)
				{
					mOutput.append(tLine).append('\n');
				}
			}
			catch (IOException ex)
			{
				mOutput.append(ex);
			}
		});
		// A daemon, so the reader never keeps the test JVM alive; draining the pipe also keeps a
		// full pipe from blocking the child.
		tReader.setDaemon(true);
		tReader.start();
		return this;
	}

	/**
	 * The server, as the README starts it, with the given JVM options.
	 */
	public ServerProcess startServer(String... pJvmOptions) throws IOException
	{
		return start("id.co.lanrilin.systemcore.general.Main", Arrays.asList(pJvmOptions), "system-config");
	}

	public String waitFor(String pText) throws InterruptedException
	{
		// Polls every 100 ms for up to 300 rounds, about 30 s. Text anywhere in the output so far
		// counts, including output caused by earlier requests.
		for (int i = 0; i < 300 && !output().contains(pText); i++)
		{
			Thread.sleep(100);
		}
		if (!output().contains(pText))
		{
			fail("No \"" + pText + "\" in the output:\n" + output());
		}
		return output();
	}

	public String output()
	{
		return mOutput.toString();
	}

	/**
	 * Stops the program as SIGTERM does and gives its exit code.
	 */
	public int stop() throws InterruptedException
	{
		mProcess.destroy();
		return mProcess.waitFor();
	}

	public int waitForExit() throws InterruptedException
	{
		return mProcess.waitFor();
	}

	@Override
	public void close()
	{
		// Only a started process is killed; the temporary folder stays.
		if (mProcess != null)
		{
			mProcess.destroyForcibly();
		}
	}

	/**
	 * Sends one line on a new connection and gives all that comes back until the connection
	 * closes.
	 */
	public static String request(int pPort, String pLine) throws IOException
	{
		try (Socket tSocket = new Socket("localhost", pPort))
		{
			// Without the 10 s timeout, a server that never closes would hang the test.
			tSocket.setSoTimeout(10000);
			Writer tWriter = new OutputStreamWriter(tSocket.getOutputStream(), StandardCharsets.UTF_8);
			tWriter.write(pLine + "\n");
			tWriter.flush();
			// Reads until the server closes; a server that closes without replying gives an empty
			// string.
			return new String(tSocket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
