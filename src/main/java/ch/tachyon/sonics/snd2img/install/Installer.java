/*
 * Builds an MSI installer for the application in a fixed sequence. An Ant build produces the jar,
 * which is signed only if a token PIN is typed on standard input. Next, jdeps lists the modules
 * the jar needs and jlink packs them into a trimmed runtime in a temporary directory. Then
 * jpackage bundles the jar, that runtime and an ffmpeg executable into the installer, which is
 * signed with the same PIN. Each stage throws when a tool exits non-zero or its expected output
 * file is absent.
 */
package ch.tachyon.sonics.snd2img.install;

import ch.tachyon.sonics.install.utils.JarSigner;
import ch.tachyon.sonics.install.windows.WindowsSigner;
import ch.tachyon.sonics.snd2img.Config;
import ch.tachyon.tunnel.audio.utils.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.welrano.common.utils.Platform;
import org.welrano.common.utils.StringUtils;

/**
 * Builder for the project installers.
 */
public class Installer
{
	/**
	 * Absolute locations on the build machine: the JDK whose jdeps, jlink and jpackage are run,
	 * the jpackage output and work folders, and the certificate chain used to sign the jar.
	 */
	private static final String JDK_WINDOWS_64_PATH = "C:\\Users\\Jane Doe\\Documents\\Apps\\OpenJDK17U-jdk_x64_windows_hotspot_17.0.5_8\\jdk-17.0.5+8";
	private static final String BUILD_DIR = "C:\\Users\\Jane Doe\\Desktop\\Temp\\SoundToImage\\build";
	private static final String TEMP_DIR = "C:\\Users\\Jane Doe\\Desktop\\Temp\\SoundToImage\\temp";
	private static final String CERT_CHAIN_PATH = "C:\\Users\\Jane Doe\\Documents\\SSL.com\\yubikey.p7b";

	/**
	 * Runs a platform-level command as a child process.
	 */
	public static void runCommand(List<String> command) throws IOException, InterruptedException 
	{
		// A null location leaves the child running in this process's working directory.
		runCommand(null, command);
	}
	
	/**
	 * Runs a platform-level command as a child process.
	 */
	static void runCommand(File location, List<String> command) throws IOException, InterruptedException 
	{
		System.out.println("Running: "+command2string(command));
		ProcessBuilder builder = new ProcessBuilder(command);
		if (location != null)
			builder.directory(location);
		// The child's output goes straight to this console, so no pipe has to be drained while
		// waiting.
		builder.inheritIO();
		Process process = builder.start();
		process.waitFor(10, TimeUnit.MINUTES);
		int exitCode = process.exitValue();
		System.out.println("Exit code: "+exitCode);
		// Any non-zero exit stops the build with an unchecked exception that carries no message.
		if (exitCode != 0) throw new IllegalStateException();
	}

	/**
	 * Converts a command line into a text line (with space escaping).
	 */
	private static String command2string(List<String> command)
	{
		StringBuilder result = new StringBuilder();
		for (String item : command)
		{
			if (result.length() > 0)
				result.append(" ");
			
			if (Platform.isWindows())
			{
				// On Windows an item containing a space is wrapped in double quotes, so C:\Program
				// Files\x becomes "C:\Program Files\x". On other platforms each space is escaped
				// with a backslash.
				if (item.contains(" "))
					result.append("\"" + item + "\"");
				else
					result.append(item);
			}
			else
			{
				result.append(item.replace(" ", "\\ "));
			}
		}
		return result.toString();
	}
	
	/**
	 * Creates a custom Java Runtime for the given application.
	 * 
	 * @param jdk JDK distribution to use.
	 * @param jarFile Application package file.
	 * @return Generated custom Java Runtime.
	 */
	public static File createCustomJre(File jdk, File jarFile) throws IOException, InterruptedException
	{
		// Find the module dependencies
		File jdepsExe = new File(jdk, "bin" + File.separator + (Platform.isWindows() ? "jdeps.exe" : "jdeps"));
		// jdeps prints the needed modules as one comma-separated line, and --ignore-missing-deps
		// keeps unresolved classes from failing the scan.
		ProcessBuilder builder = new ProcessBuilder(Arrays.asList(jdepsExe.getAbsolutePath(), "--print-module-deps", "--ignore-missing-deps", jarFile.getAbsolutePath()));
		builder.redirectOutput(ProcessBuilder.Redirect.PIPE);
		Process process = builder.start();
	
		// The whole output is read before waitFor, so the child cannot stall on a full output
		// pipe.
		InputStream input = process.getInputStream();
		byte[] output = IOUtils.readAll(input);
		String dependencies = new String(output, StandardCharsets.UTF_8);
		
		int result = process.waitFor();
		System.out.println("\nExit code: " + result);
		if (result != 0)
			throw new IllegalStateException();
		// Trimming removes the trailing newline, so another module can be appended after a comma.
		dependencies = dependencies.trim();
	
		// Always include the jdk.accessibility module
		String accessibility = "jdk.accessibility";
		// This is a substring test. For example, "java.base,java.desktop" becomes
		// "java.base,java.desktop,jdk.accessibility", while a list already containing the name is
		// left unchanged.
		if (!dependencies.contains(accessibility))
			dependencies += "," + accessibility;
		
		System.out.println("Dependencies: " + dependencies);
		
		// A unique temporary name is reserved and its empty directory deleted, because jlink
		// refuses an --output path that already exists.
		File jre = Files.createTempDirectory("jre").toFile();
		Files.delete(jre.toPath());
		File jlinkExe = new File(new File(jdk, "bin"), Platform.isWindows() ? "jlink.exe" : "jlink");
		String jmodsPath = jdk.getAbsolutePath() + File.separator + "jmods";
		builder = new ProcessBuilder(Arrays.asList(
				jlinkExe.getAbsolutePath(), 
				"--no-header-files", 
				"--no-man-pages", 
				"--module-path", jmodsPath, 
				"--add-modules", dependencies,
				"--output", jre.getAbsolutePath()));
		System.out.println(builder.command());
		builder.inheritIO();
		process = builder.start();
		result = process.waitFor();
		System.out.println("\nExit code: " + result);
		if (result != 0)
			throw new IllegalStateException();
	
		// On Windows an accessibility.properties file, read from a resource beside this class, is
		// written into the runtime's conf folder.
		if (Platform.isWindows())
		{
			// Add accessibility configuration file
			File jreConf = new File(jre, "conf");
			File apFile = new File(jreConf, "accessibility.properties");
			InputStream apInput = Installer.class.getResourceAsStream("accessibility.properties");
			byte[] data = IOUtils.readAll(apInput);
			Files.write(apFile.toPath(), data);
			IOUtils.close(apInput);
		}
		
		// The caller owns the returned directory, and main deletes it after packaging.
		return jre;
	}
	
	/**
	 * Creates an installer package for the given application.
	 * 
	 * @param jdk JDK distribution to use.
	 * @param jre Custom Java Runtime to embed.
	 * @param jarFile Application package file.
	 * @return Generated installer file.
	 */
	public static File createInstaller(File jdk, File jre, File jarFile, File targetDir, File tempDir) throws IOException, InterruptedException
	{
		// jpackage copies everything in --input into the application, so a fresh temporary folder
		// holds only the jar and ffmpeg.
		File inputDir = Files.createTempDirectory("snd2img").toFile();
		Files.copy(jarFile.toPath(), inputDir.toPath().resolve(jarFile.getName()));
		// The ffmpeg, license and icon paths are relative to the working directory, so the program
		// has to be started from the project folder.
		File ffmpeg = new File("app"+File.separator+"ffmpeg.exe");
		Files.copy(ffmpeg.toPath(), inputDir.toPath().resolve(ffmpeg.getName()));

		File licenseFile = new File("License.rtf");
		File iconFile = new File("snd2img.ico");
		File jpackageExe = new File(jdk, "bin"+File.separator+(Platform.isWindows() ? "jpackage.exe" : "jpackage"));
		List<String> command = new ArrayList<>();
		command.add(jpackageExe.getAbsolutePath());
		command.add("--verbose");
		command.add("--app-version"); command.add(Config.APP_VERSION);
		command.add("--copyright"); command.add("Copyright 2024 Jane Doe");
		command.add("--description"); command.add("Sound To Image");
		command.add("--license-file"); command.add(licenseFile.getAbsolutePath());
		command.add("--icon"); command.add(iconFile.getAbsolutePath());
		command.add("--name"); command.add(Config.APP_NAME);
		command.add("--dest"); command.add(targetDir.getAbsolutePath());
		command.add("--temp"); command.add(tempDir.getAbsolutePath());
		command.add("--vendor"); command.add("Jane Doe");
		command.add("--runtime-image"); command.add(jre.getAbsolutePath());
		command.add("--input"); command.add(inputDir.getAbsolutePath());
		// This names a file inside inputDir, so it only resolves when jarFile is called
		// snd2img.jar, as main's Ant call produces.
		command.add("--main-jar"); command.add("snd2img.jar");
		command.add("--install-dir"); command.add("snd2img");
		// The MSI type and the Windows menu and shortcut options are added only on Windows. The
		// fixed upgrade UUID lets a newer MSI replace an installed version.
		if (Platform.isWindows())
		{
			command.add("--type"); command.add("msi");
			command.add("--win-upgrade-uuid"); command.add(Config.UUID);
			command.add("--win-menu");
			command.add("--win-menu-group"); command.add("Acme Audio"); 
			command.add("--win-shortcut");
			command.add("--win-shortcut-prompt");
		}
		runCommand(command);
		// The input copy is removed only after a successful run, because a failing command throws
		// first.
		FileUtils.deleteDirectory(inputDir.toPath());

		// The expected output is name-version.msi, so an application X at version 1.2 yields
		// X-1.2.msi inside targetDir.
		File exe = new File(targetDir, Config.APP_NAME + "-" + Config.APP_VERSION + ".msi");
		if (!exe.isFile())
			throw new IllegalStateException();
		return exe;
	}
	
	/**
	 * Entry point of this program.
	 */
	public static void main(String[] args) throws Exception
	{
		System.out.println("Creating jar file...");
		// The Ant project folder is looked up next to the working directory's folder, and its
		// default target has to create snd2img.jar there.
		File jarFile = AntBuilder.executeAntBuild("ch.tachyon.sonics.snd2img", "snd2img.ant", "snd2img.jar");
		
		System.out.println("Signing "+jarFile+"...");
		// A blank line here skips both the jar signing and the later installer signing.
		System.out.print("Token PIN [blank to skip]: "); System.out.flush();
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String password = reader.readLine();
		if (StringUtils.isNotBlank(password))
		{
			Path certChainPath = Path.of(CERT_CHAIN_PATH);
			JarSigner.signJarFileUsingToken(jarFile.toPath(), certChainPath, password);
		}
		else
		{
			System.out.println("Not signing");
		}

		File jdk = new File(JDK_WINDOWS_64_PATH);
		
		System.out.println("Creating custom jre...");
		File jre = createCustomJre(jdk, jarFile);
		
		System.out.println("Creating installer...");
		File tempDir = new File(TEMP_DIR);
		// The jpackage work folder is wiped and recreated, so files from an earlier run do not
		// carry over.
		FileUtils.deleteDirectory(tempDir.toPath());
		tempDir.mkdir();
		File targetDir = new File(BUILD_DIR);
		File installer = createInstaller(jdk, jre, jarFile, targetDir, tempDir);
		
		if (StringUtils.isNotBlank(password))
		{
			System.out.println("Signing installer...");
			WindowsSigner.signFilesUsingToken(password, Config.APP_NAME, new Path[] { installer.toPath() });
		}
		
		System.out.println("Cleaning up");
		// Only the runtime is deleted here. The jar is also copied next to the installer,
		// replacing any earlier copy.
		FileUtils.deleteDirectory(jre.toPath());
		Files.copy(jarFile.toPath(), installer.getParentFile().toPath().resolve(jarFile.getName()), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("Installer path: " + installer.getAbsolutePath());
	}
}
