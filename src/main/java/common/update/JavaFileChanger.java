/*
 * Edits the program's own Java sources and builds the jar. Two methods swap the context class name
 * in the main window source, and one rewrites the versionId literal declared in Update. Each edit
 * reads the whole file line by line, changes the text and writes it back to the same path, so the
 * working directory must contain src/. The build method loads build.xml into an Ant project, runs
 * its build target and copies the produced jar into the working directory.
 */
package common.update;

import common.ProgressAdapter;
import common.ProgressListener;
import common.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.common.iface.Version;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import renterio.dialog.MessageDialog;
import renterio.main.SWTMain;

/* functionality:
 * set java files
 * 	developer context
 * 	production context
 * 	update version id
 * compiling cupman!!!
 * developer cupman - located in client-bin
 */

public class JavaFileChanger {
	public static void setClientContext() throws IOException {
		// Turns the class name into a source path, e.g. a.b.C becomes src/a/b/C.java.
		String updateFileName = "src/" + SWTMain.class.getCanonicalName().replace('.','/') + ".java";

		BufferedReader r = new BufferedReader(new FileReader(updateFileName));
		StringBuilder b = new StringBuilder();
		
		String line = "";
		while ((line = r.readLine()) != null) {
			b.append(line + "\n");
		}
		// replaceAll takes a regex and renames every occurrence, not just the first.
		String s = b.toString().replaceAll("DeveloperClientContext", "ClientContext");
		r.close();

		FileWriter fw = new FileWriter(updateFileName);
		fw.append(s);
		fw.flush();
	}

	public static void setDeveloperContext() throws IOException {
		String updateFileName = "src/" + SWTMain.class.getCanonicalName().replace('.','/') + ".java";

		BufferedReader r = new BufferedReader(new FileReader(updateFileName));
		StringBuilder b = new StringBuilder();
		
		String line = "";
		while ((line = r.readLine()) != null) {
			b.append(line + "\n");
		}

		// Every ClientContext matches, including the one inside an existing
		// DeveloperClientContext, so the file must hold only the plain name before this call.
		String s = b.toString().replaceAll("ClientContext", "DeveloperClientContext");
		r.close();

		FileWriter fw = new FileWriter(updateFileName);
		fw.append(s);
		fw.flush();
	}
	
	public static void updateVersion(Version version) throws IOException {
		String updateFileName = "src/" + Update.class.getCanonicalName().replace('.','/') + ".java";

		BufferedReader r = new BufferedReader(new FileReader(updateFileName));
		Pattern p = Pattern.compile("private static int versionId = \\d+");
		StringBuilder b = new StringBuilder();
		String line = "";
		
		while ((line = r.readLine()) != null) {
			b.append(line + "\n");
		}
		
		Matcher m;
		String s;
		// Only the first match is replaced. For example, versionId = 20918223 with a version whose
		// id is 20918300 becomes versionId = 20918300. With no match the text is written back
		// unchanged.
		if ((m = p.matcher(b)).find()) {
			s = m.replaceFirst(String.format("private static int versionId = %d", version.getId()));
		} else {
			s = b.toString();
		}
		r.close();
		
		FileWriter fw = new FileWriter(updateFileName);
		fw.append(s);
		fw.flush();
	}

	public static void buildCupmanJar(final ProgressListener pl) throws IOException {
		pl.begin("Bygger cupman.jar", "Bygger cupman.jar", 0);
		try {
			File binDir = new File("client-bin");
			// The output folder is emptied if it exists, or created if not, before the build
			// writes into it.
			if (binDir.exists()) {
				FileUtils.cleanDirectory(binDir);
			} else {
				binDir.mkdir();
			}

			Project project = new Project();
			project.init();
			project.addBuildListener(new BuildListener() {
				public void buildFinished(BuildEvent arg0) {}
				public void buildStarted(BuildEvent arg0) {}
				public void messageLogged(BuildEvent arg0) {}
				// Each finished target closes its own step and advances the outer targets step by
				// one. Finished tasks advance the per-target step.
				public void targetFinished(BuildEvent arg0) { pl.end(null); pl.work(1); }
				public void targetStarted(BuildEvent arg) { pl.begin("Excecuting tasks", "", arg.getTarget().getTasks().length); }
				public void taskFinished(BuildEvent arg0) { pl.work(1); }
				public void taskStarted(BuildEvent arg0) {}
			});
			File buildFile = new File("build.xml");
			ProjectHelper.configureProject(project, buildFile);

			pl.begin("Executing targets", "", project.getTargets().size());
			project.executeTarget("build");

		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openMessage("Error compiling!", e.getMessage());
			throw new RuntimeException(e);
		}
		// The first end closes the targets step and the second closes the step begun on entry.
		pl.end(null);
		Util.copyFile(new File("release/cupman.jar"), new File("cupman.jar"));
		pl.end(null);
	}
	
	public static void main(String args[]) throws IOException {
		buildCupmanJar(new ProgressAdapter());
	}
}
