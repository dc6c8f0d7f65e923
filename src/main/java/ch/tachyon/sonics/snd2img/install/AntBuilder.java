package ch.tachyon.sonics.snd2img.install;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntBuilder
{
	/**
	 * Executes an ANT build script.
	 * 
	 * @param projectName Name of the folder containing the script.
	 * @param antFilePath Path of the script relative to the given project.
	 * @param expectedTargetFile Name of the generated file.
	 * @return Generated output.
	 */
	public static File executeAntBuild(String projectName, String antFilePath, String expectedTargetFile) throws IOException
	{
		// The working directory is taken as a project folder; projectName is resolved as a sibling
		// of it.
		File workspace = new File("").getAbsoluteFile().getParentFile();
		File project = new File(workspace, projectName);
		File antFile = new File(project, antFilePath);
		if (!antFile.isFile())
			throw new FileNotFoundException(antFile.toString());
		
		File targetFile = new File(project, expectedTargetFile);
		// Deleting first means the later isFile check only passes if this build created the file.
		if (targetFile.exists())
			Files.delete(targetFile.toPath());
		
        Project p = new Project();
        p.setUserProperty("ant.file" , antFile.getAbsolutePath());
        p.init();
        ProjectHelper helper = ProjectHelper.getProjectHelper();
        p.addReference("ant.projectHelper", helper);
        helper.parse(p, antFile);
        p.executeTarget(p.getDefaultTarget());
        
        if (!targetFile.isFile())
        	throw new IllegalStateException("File "+targetFile.toString()+" was not created");
        
        return targetFile;
	}
}
