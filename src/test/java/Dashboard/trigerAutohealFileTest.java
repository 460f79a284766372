/*
 * Runs the compiled Dashboard.trigerAutohealFile in a child JVM inside a throwaway git repo and
 * checks its console output, log file, commits and remote settings. Each test builds the repo with
 * makeRepo, then starts the program with run, then inspects the result through git. The fields
 * repo and output carry state between these helpers, so makeRepo must come before run or git.
 */
package Dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built program as a user does: a child java in a temp git repo that holds the two healed
 * files, with GITHUB_TOKEN set and CI removed unless a test says otherwise.
 */
class trigerAutohealFileTest {

    /**
     * The origin URL the program should leave behind; makeRepo starts with a different origin so
     * tests can tell whether it was changed.
     */
    private static final String ORIGIN = "https://github.com/sample-org/autohealTest.git";
    private static final String YML = "src/test/java/ObjectRepository.yml";
    private static final String JSON = "src/test/java/common/HtmlElement.json";

    @TempDir
    Path temp;

    Path repo;
    String output;

    @Test
    void linuxRunCommitsHealedFile() throws Exception {
        makeRepo("main", true);
        Files.writeString(repo.resolve(YML), "locator: healed\n");
        run(Map.of());
        // The expected line contains temp/tmp because run points the child's java.io.tmpdir there.
        String line = "linuxAlgoAI stand-in running in " + temp.resolve("tmp");
        assertTrue(output.contains("[PROCESS] " + line), output);
        assertTrue(output.contains("Autoheal Completed !!"), output);
        // The log is read from the fixed /tmp directory, not from the child's java.io.tmpdir.
        assertTrue(Files.readString(Paths.get("/tmp", "algoQALog.log")).contains(line));
        assertEquals("Automated commit before PR creation", git("log", "-1", "--format=%s"));
        // With --format= the show command prints only the changed paths, so this requires exactly
        // the YML file and timestamp.txt in HEAD, with the unchanged JSON file left out.
        assertEquals(YML + "\ntimestamp.txt", git("show", "--name-only", "--format=", "HEAD"));
        assertEquals(ORIGIN, git("remote", "get-url", "origin"));
    }

    @Test
    void failingAutohealReportsAndDoesNotCommit() throws Exception {
        makeRepo("main", true);
        String head = git("rev-parse", "HEAD");
        run(Map.of("AUTOHEAL_EXIT", "1"));
        assertTrue(output.contains("Autoheal failed with exit code: 1"), output);
        assertTrue(output.contains("[DIAG] 1 indicates general error in the executable"), output);
        // An unchanged HEAD proves that no commit was made after the failure.
        assertEquals(head, git("rev-parse", "HEAD"));
    }

    @Test
    void missingLinuxExecutableIsReported() throws Exception {
        // No executable is copied into the repo, so the Linux path finds nothing to run.
        makeRepo("main", false);
        run(Map.of());
        assertTrue(output.contains("linuxAlgoAI file not found"), output);
    }

    @Test
    void windowsRunWithoutExecutableInResources() throws Exception {
        makeRepo("main", false);
        Files.createDirectories(temp.resolve("appdata"));
        // Overriding os.name in the child JVM sends it down the Windows branch, and LOCALAPPDATA
        // points at an existing empty directory.
        run(Map.of("LOCALAPPDATA", temp.resolve("appdata").toString()), "-Dos.name=Windows 10");
        assertTrue(output.contains("Executable file not found in resources."), output);
    }

    @Test
    void missingTokenStopsBeforeAnyGitChange() throws Exception {
        makeRepo("main", true);
        String head = git("rev-parse", "HEAD");
        Map<String, String> env = new HashMap<>();
        // A HashMap is used because Map.of rejects null values, and run treats a null value as
        // removing the variable.
        env.put("GITHUB_TOKEN", null);
        run(env);
        assertTrue(output.contains("GITHUB_TOKEN environment variable not set"), output);
        assertEquals(head, git("rev-parse", "HEAD"));
        // The origin still holds makeRepo's URL, so the remote was never rewritten.
        assertEquals("https://example.com/other.git", git("remote", "get-url", "origin"));
    }

    @Test
    void repoWithoutMainBranchIsNotCommitted() throws Exception {
        makeRepo("trunk", true);
        String head = git("rev-parse", "HEAD");
        run(Map.of());
        assertTrue(output.contains("Error in PR workflow"), output);
        assertEquals(head, git("rev-parse", "HEAD"));
    }

    @Test
    void ciHandsTokenToGitWithoutStoringIt() throws Exception {
        makeRepo("main", true);
        run(Map.of("CI", "true"));
        assertEquals(ORIGIN, git("remote", "get-url", "origin"));
        // The token must not be written into the repo's git config.
        assertTrue(!Files.readString(repo.resolve(".git/config")).contains("test-token"));
        // git credential fill asks the configured helpers for a github.com password. The assertion
        // passes only if the setup the program left in the repo returns the token from
        // GITHUB_TOKEN.
        ProcessBuilder pb = new ProcessBuilder("git", "credential", "fill").directory(repo.toFile());
        pb.environment().put("GITHUB_TOKEN", "test-token");
        // Stops git from falling back to a terminal prompt when no helper answers, so the child
        // cannot wait for input.
        pb.environment().put("GIT_TERMINAL_PROMPT", "0");
        Process p = pb.start();
        // The credential protocol reads key=value lines and stops at the blank line.
        p.getOutputStream().write("protocol=https\nhost=github.com\n\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        assertTrue(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("password=test-token"));
    }

    /** Makes the repo on the given first branch, with the two files committed and an origin. */
    private void makeRepo(String branch, boolean withStub) throws Exception {
        // The repo lives under the per-test temp directory, so each test starts empty.
        repo = Files.createDirectories(temp.resolve("repo"));
        Files.createDirectories(repo.resolve(JSON).getParent());
        Files.writeString(repo.resolve(YML), "locator: old\n");
        Files.writeString(repo.resolve(JSON), "{}\n");
        git("init", "-b", branch);
        git("config", "user.name", "Test");
        git("config", "user.email", "test@example.com");
        git("remote", "add", "origin", "https://example.com/other.git");
        git("add", ".");
        git("commit", "-m", "initial");
        // The executable is copied after the initial commit, so it stays untracked.
        if (withStub) {
            Files.copy(Paths.get("stubs/linuxAlgoAI"), repo.resolve("linuxAlgoAI"));
        }
    }

    /** Starts the program in the repo, with env added to its environment; a null value removes one. */
    private void run(Map<String, String> env, String... jvmArgs) throws Exception {
        Path tmp = Files.createDirectories(temp.resolve("tmp"));
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Paths.get("target/classes").toAbsolutePath().toString(),
                "-Djava.io.tmpdir=" + tmp));
        command.addAll(List.of(jvmArgs));
        command.add("Dashboard.trigerAutohealFile");
        ProcessBuilder pb = new ProcessBuilder(command).directory(repo.toFile()).redirectErrorStream(true);
        // CI is removed and the token set before the overrides are applied, so a test can add CI
        // back or remove the token.
        pb.environment().remove("CI");
        pb.environment().put("GITHUB_TOKEN", "test-token");
        // compute stores v, and a null result from compute deletes the key from the environment.
        env.forEach((k, v) -> pb.environment().compute(k, (key, old) -> v));
        Process p = pb.start();
        // All output is read before waitFor so a full pipe cannot block the child. The exit code
        // is not checked; tests judge the run by its output.
        output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
    }

    private String git(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).directory(repo.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Any git command that fails stops the test, with git's output as the message.
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
