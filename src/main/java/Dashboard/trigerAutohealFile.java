/*
 * Runs a platform-specific helper executable and, when it exits with 0, records the result in git.
 * On Windows the executable comes from the classpath resources; on Linux it comes from the working
 * directory. In both cases it is copied into the temp directory and run there, and any other OS
 * does nothing. After a successful run, raisePullRequest checks that GITHUB_TOKEN is set, checks
 * out main, writes timestamp.txt, stages three files, commits, and points origin at the repository
 * URL. Every git call goes through executeCommand, whose StreamGobbler threads drain the child's
 * output while it runs.
 */
package Dashboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * Has no instance state: every field is a constant, and every method is static.
 */
public class trigerAutohealFile {

    /**
     * Has a trailing slash, so appending REPO and "/pulls" in createGitHubPR gives the
     * repository's pull-request endpoint.
     */
    private static final String GITHUB_API_BASE = "https://api.github.com/repos/";
    private static final String TARGET_BRANCH = "review"; // Branch where you want to raise PR
    private static final String MAIN_BRANCH = "main";   // Branch where autoheal changes happen
    /**
     * Used in two places: the API path in createGitHubPR and the origin URL set by
     * configureGitRemote.
     */
    private static final String REPO = "sample-org/autohealTest"; // Change to your repo
    /**
     * Ignores the arguments and delegates to the no-argument overload.
     */
    public static void main(String[] args) {
        main();
    }

    /**
     * os.name is lowercased before matching, so "Windows 10" matches "windows". A system name
     * containing neither "windows" nor "linux" falls through both branches, and the method returns
     * having done nothing.
     */
    public static void main() {
        String os = System.getProperty("os.name").toLowerCase();
        String exeName;

        if (os.contains("windows")) {
            exeName = "algoAI.exe";
            String tempDir = System.getProperty("java.io.tmpdir");

            // This directory is removed at the end of the Windows path whatever the exit code, but
            // not when an exception skips past the removal.
            String localAppData = System.getenv("LOCALAPPDATA");
            String autoHealPath = Paths.get(localAppData, "AlgoAF", "AutoHeal").toString();

            // The leading slash makes the lookup absolute from the classpath root. A null stream
            // means the executable was not packaged, so the method stops before anything runs.
            try (InputStream in = trigerAutohealFile.class.getResourceAsStream("/" + exeName)) {
                if (in == null) {
                    System.err.println("Executable file not found in resources.");
                    return;
                }
                System.out.println("Autoheal Running...");

                Path tempExePath = Paths.get(tempDir, exeName);
                // REPLACE_EXISTING overwrites a copy left in the temp directory by an earlier run
                // instead of failing.
                Files.copy(in, tempExePath, StandardCopyOption.REPLACE_EXISTING);

                ProcessBuilder pb = new ProcessBuilder(tempExePath.toString());
                // Running from the temp directory makes any relative paths the executable uses
                // resolve there.
                pb.directory(new File(tempDir));
                // The child's output goes straight to this console, so a full pipe never blocks it.
                pb.redirectOutput(ProcessBuilder.Redirect.INHERIT)
                        .redirectError(ProcessBuilder.Redirect.INHERIT);
                Process p = pb.start();

                // Blocks until the child exits. Only code 0 leads on to the git steps.
                int exitCode = p.waitFor();
                if (exitCode == 0) {
                    System.out.println("Autoheal Completed !!");
                    raisePullRequest();
                } else {
                    System.err.println("Autoheal failed with exit code: " + exitCode);
                }

                deleteDirectoryRecursively(new File(autoHealPath));

            } catch (IOException | InterruptedException ex) {
                // If the exception is an InterruptedException, handleException restores the
                // thread's interrupt flag, which the catch cleared.
                handleException(ex);
            }
        } else if (os.contains("linux")) {
            exeName = "linuxAlgoAI";
            String currentDir = System.getProperty("user.dir");
            Path exePath = Paths.get(currentDir, exeName);

            // Unlike the Windows branch, the Linux executable is read from user.dir rather than
            // from resources.
            if (!Files.exists(exePath)) {
                System.err.println("linuxAlgoAI file not found: " + exePath);
                return;
            }

            try {
                // 0. Debug user and temp directory
                System.out.println("[DEBUG] Current user: " + System.getProperty("user.name"));
                System.out.println("[DEBUG] Temp directory: " + System.getProperty("java.io.tmpdir"));

                // 1. Copy file to temp directory
                String tempDir = System.getProperty("java.io.tmpdir");
                Path tempExePath = Paths.get(tempDir, exeName);

                System.out.println("[DEBUG] Source file path: " + exePath);
                System.out.println("[DEBUG] Source exists: " + Files.exists(exePath));
                System.out.println("[DEBUG] Source readable: " + Files.isReadable(exePath));

                // 2. Force copy to target
                System.out.println("[DEBUG] Attempting to copy to: " + tempExePath);
                Files.copy(exePath, tempExePath, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("[DEBUG] Copy successful");

                // 3. Force permissions
                File exeFile = tempExePath.toFile();
                System.out.println("[DEBUG] Pre-permissions - Read: " + exeFile.canRead() +
                        " Write: " + exeFile.canWrite() +
                        " Exec: " + exeFile.canExecute());

                // Passing false for ownerOnly grants execute to everyone. The method returns false
                // when the permission cannot be changed, and only then is chmod run.
                if (!exeFile.setExecutable(true, false)) {
                    System.out.println("[DEBUG] Java setExecutable() failed, trying chmod");
                    Process chmod = new ProcessBuilder("chmod", "+x", exeFile.getAbsolutePath())
                            .redirectErrorStream(true).start();

                    // chmod's stderr is merged into stdout, so reading this one stream to its end
                    // before waitFor drains all of its output.
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(chmod.getInputStream()))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            System.out.println("[CHMOD] " + line);
                        }
                    }
                    int chmodExit = chmod.waitFor();
                    System.out.println("[DEBUG] chmod exit code: " + chmodExit);
                }

                // 4. Verify executable
                System.out.println("[DEBUG] Post-permissions - Exec: " + exeFile.canExecute());
                // The resulting IOException goes to the catch below, which also prints the state
                // of /tmp.
                if (!exeFile.canExecute()) {
                    throw new IOException("Failed to set executable permissions");
                }

                // 5. Run with working directory
                ProcessBuilder pb = new ProcessBuilder(tempExePath.toString());
                pb.directory(new File(tempDir)); // Set working directory
                System.out.println("[DEBUG] ProcessBuilder directory: " + pb.directory());
                System.out.println("[DEBUG] ProcessBuilder command: " + pb.command());

                // 6. Handle logs
                Path logFilePath = Paths.get("/tmp", "algoQALog.log");
                System.out.println("[DEBUG] Log file path: " + logFilePath);

                if (!Files.exists(logFilePath)) {
                    Files.createFile(logFilePath);
                    System.out.println("[DEBUG] Created new log file");
                }

                System.out.println("[DEBUG] === Existing log content ===");
                // The file is only ever appended to, so this dump includes output from every
                // earlier run.
                Files.readAllLines(logFilePath).forEach(line ->
                        System.out.println("[LOG] " + line));
                System.out.println("[DEBUG] ===========================");

                // With stderr merged into stdout, a single reader thread is enough to keep the
                // child from blocking on a full pipe.
                pb.redirectErrorStream(true);

                System.out.println("[DEBUG] Starting process...");
                Process p = pb.start();

                // Each line is both echoed and appended to the log. APPEND without CREATE works
                // here only because the file was created above if it was missing.
                Thread outputReader = new Thread(() -> {
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(p.getInputStream()))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            System.out.println("[PROCESS] " + line);
                            Files.write(logFilePath,
                                    (line + "\n").getBytes(),
                                    StandardOpenOption.APPEND);
                        }
                    } catch (IOException e) {
                        System.err.println("[ERROR] Failed to read process output: " + e.getMessage());
                    }
                });
                outputReader.start();

                int exitCode = p.waitFor();
                // Joining after waitFor ensures every output line has been written to the log
                // before the final dump below reads it.
                outputReader.join();

                System.out.println("[DEBUG] Process exited with code: " + exitCode);

                System.out.println("[DEBUG] === Final log content ===");
                Files.readAllLines(logFilePath).forEach(line ->
                        System.out.println("[LOG] " + line));
                System.out.println("[DEBUG] ========================");

                if (exitCode == 0) {
                    System.out.println("Autoheal Completed !!");
                    raisePullRequest();
                } else {
                    System.err.println("Autoheal failed with exit code: " + exitCode);
                    // Additional diagnostics for common codes
                    if (exitCode == 255) {
                        System.err.println("[DIAG] 255 usually indicates permission or missing library");
                        System.err.println("[DIAG] Try manually: " + tempExePath);
                    } else if (exitCode == 1) {
                        System.err.println("[DIAG] 1 indicates general error in the executable");
                    }
                }

            } catch (IOException | InterruptedException ex) {
                System.err.println("[CRITICAL] Exception occurred:");
                ex.printStackTrace();

                // The file-system status is printed only for IOException; an InterruptedException
                // skips straight to handleException.
                if (ex instanceof IOException) {
                    System.err.println("[DEBUG] File system status:");
                    System.err.println("  /tmp writable: " + new File("/tmp").canWrite());
                    System.err.println("  Java temp dir: " + System.getProperty("java.io.tmpdir"));
                }

                handleException(ex);
            }
        }
    }

    /**
     * The steps run in order, and the first failure stops the rest. This covers the
     * IllegalStateException from a missing token or wrong branch and the RuntimeException from a
     * failed git command. Every such failure is caught and logged here, so main still goes on to
     * its cleanup. The token's value is discarded here; the call only checks that the token
     * exists.
     */
    public static void raisePullRequest() {
        try {
            // 1. Ensure a GitHub token is available
            getGitHubToken();

            // 2. Ensure we're on main branch
            validateGitEnvironment();

            // 3. Create a change marker
            createChangeMarker();

            //commit and push to main
            commitAndPushToMain("Automated commit before PR creation");

        } catch (Exception e) {
            handleError("🚨 Error in PR workflow", e);
        }
    }

    /**
     * Treats both an unset variable and an empty string as missing.
     */
    private static String getGitHubToken() {
        String token = System.getenv("GITHUB_TOKEN");
        if (token != null && !token.isEmpty()) {
            return token;
        }
        throw new IllegalStateException("GITHUB_TOKEN environment variable not set");
    }

    /**
     * If the checkout fails, executeCommand throws before the branch comparison is reached. A
     * failing "git remote -v" is answered by configuring the remote instead of failing the step.
     */
    private static void validateGitEnvironment() throws IOException, InterruptedException {
        // Checkout main branch
        executeCommand("git", "checkout", MAIN_BRANCH);

        // Verify we're on main
        String currentBranch = getCurrentBranchName();
        if (!MAIN_BRANCH.equals(currentBranch)) {
            throw new IllegalStateException("Not on main branch. Current branch: " + currentBranch);
        }

        // Ensure remote is properly configured
        try {
            executeCommand("git", "remote", "-v");
        } catch (Exception e) {
            configureGitRemote();
        }
    }

    /**
     * Writes the ISO-8601 text of the current instant into timestamp.txt in the working directory,
     * truncating any old content. The file therefore changes on every run, which gives the commit
     * a staged change.
     */
    private static void createChangeMarker() throws IOException {
        // Create or modify a file to ensure there are changes to commit
        Files.write(Paths.get("timestamp.txt"),
                Instant.now().toString().getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Each git add names a fixed path. A path git cannot match makes that add exit non-zero, which
     * aborts the method before the commit.
     */
    private static void commitAndPushToMain(String commitMessage) throws IOException, InterruptedException {
        try {
            // Stage changes
            executeCommand("git", "add", "src/test/java/ObjectRepository.yml");
            executeCommand("git", "add", "src/test/java/common/HtmlElement.json");
            executeCommand("git", "add", "timestamp.txt");

            executeCommand("git", "commit", "-m", commitMessage);

            // Configure remote
            configureGitRemote();

            System.out.println("✅ Successfully committed!!");

        } catch (Exception e) {
            // The diagnostics below run their own git commands. If one of them throws, that new
            // exception replaces e. Otherwise e is rethrown unchanged; precise rethrow lets it
            // pass as the declared checked types or as a RuntimeException.
            handleError("❌ Failed to commit and push", e);
            System.err.println("\n[DEBUG] Current branch: "+getCurrentBranchName());
            System.err.println("\n[DEBUG] Remote branches:");
            executeCommand("git", "branch", "-r");
            throw e;
        }
    }

    private static void configureGitRemote() throws IOException, InterruptedException {
        // Only the presence of CI is checked, not its value; when it is set, a credential helper
        // hands git the token from GITHUB_TOKEN for github.com, so pushes can authenticate without
        // a prompt while the token itself is stored nowhere.
        if (System.getenv("CI") != null) {
            executeCommand("git", "config", "credential.https://github.com.helper",
                    "!f() { echo username=x-access-token; echo \"password=$GITHUB_TOKEN\"; }; f");
        }
        // The URL carries no credentials; under CI they come from the credential helper configured
        // above.
        String repoUrl = "https://github.com/" + REPO + ".git";

        executeCommand("git", "remote", "set-url", "origin", repoUrl);
    }

    /**
     * Builds a pull request from main (the head) into TARGET_BRANCH (the base).
     */
    private static boolean createPRFromMainToVivek(String githubToken) throws IOException {
        return createGitHubPR(MAIN_BRANCH, githubToken);
    }

    /**
     * Catching InterruptedException clears the interrupt flag, so it is set again here to let
     * callers still see the interruption.
     */
    private static void handleError(String message, Exception e) {
        System.err.println(message);
        e.printStackTrace();
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Only the first stdout line is returned, and stderr is never read. The result is null if git
     * prints nothing, and "HEAD" when no branch is checked out.
     */
    private static String getCurrentBranchName() throws IOException, InterruptedException {
        Process process = new ProcessBuilder("git", "rev-parse", "--abbrev-ref", "HEAD").start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            process.waitFor();
            return reader.readLine();
        }
    }

    /**
     * Both pipes are drained on their own threads while the command runs, so a chatty command
     * cannot stall on a full buffer. Joining the threads before checking the exit code makes sure
     * all output is printed before any exception.
     */
    private static void executeCommand(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).start();

        // Read output streams asynchronously
        StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT");
        StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
        outputGobbler.start();
        errorGobbler.start();

        int exitCode = process.waitFor();
        outputGobbler.join();
        errorGobbler.join();

        if (exitCode != 0) {
            // Credentials embedded in remote URLs are masked in the error message
            throw new RuntimeException("Command failed with exit code " + exitCode + ": "
                    + String.join(" ", command).replaceAll("https://[^@\\s]+@", "https://***@"));
        }
    }

    /**
     * Branch names are inserted into the JSON without escaping. For "main" the payload asks for
     * title "Merge main into review", head "main" and base "review". Only HTTP 201 returns true;
     * any other status prints the error body and returns false. The connection is released in
     * finally on every path.
     */
    private static boolean createGitHubPR(String branchName, String githubToken) throws IOException {
        String apiUrl = GITHUB_API_BASE + REPO + "/pulls";
        String jsonPayload = String.format(
                "{\"title\":\"Merge %s into %s\", \"head\":\"%s\", \"base\":\"%s\", \"body\":\"Automated PR\"}",
                branchName, TARGET_BRANCH, branchName, TARGET_BRANCH
        );

        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "token " + githubToken);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/vnd.github.v3+json");
            connection.setDoOutput(true);

            // Write payload
            try (OutputStream os = connection.getOutputStream()) {
                os.write(jsonPayload.getBytes("utf-8"));
            }

            // Reading the response code completes the request. Only after that is either the input
            // or the error stream available.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                String prUrl = getPRUrlFromResponse(connection);
                System.out.println("✅ PR created: " + branchName + " → " + TARGET_BRANCH);
                System.out.println("🔗 PR URL: " + prUrl);
                return true;
            } else {
                handleGitHubError(connection, responseCode);
                return false;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The error body is printed line by line. A line containing the "Validation Failed" message
     * also gets a hint printed after it.
     */
    private static void handleGitHubError(HttpURLConnection conn, int responseCode) throws IOException {
        System.err.println("❌ GitHub API Error (" + responseCode + ")");
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getErrorStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                System.err.println(line);
                // Common error patterns
                if (line.contains("\"message\":\"Validation Failed\"")) {
                    System.err.println("💡 Hint: Target branch might not exist or there are no changes to merge");
                }
            }
        }
    }

    /**
     * The body is joined into one string without newlines. The value is taken from just after the
     * first "html_url":" (12 characters long) up to the next quote. For example,
     * ..."html_url":"X",... yields X.
     */
    private static String getPRUrlFromResponse(HttpURLConnection conn) throws IOException {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            // Simple URL extraction - consider using a JSON library in production
            int urlStart = response.indexOf("\"html_url\":\"") + 12;
            int urlEnd = response.indexOf("\"", urlStart);
            return response.substring(urlStart, urlEnd);
        }
    }

// Helper class for async stream reading
    private static class StreamGobbler extends Thread {
        private final InputStream inputStream;
        private final String type;

        StreamGobbler(InputStream inputStream, String type) {
            this.inputStream = inputStream;
            this.type = type;
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if ("ERROR".equals(type)) {
                        System.err.println(line);
                    } else {
                        System.out.println(line);
                    }
                }
            } catch (IOException e) {
                System.err.println("Error reading " + type + " stream: " + e.getMessage());
            }
        }
    }

    /**
     * Prints only the exception message, without the stack trace that handleError prints.
     */
    private static void handleException(Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        System.err.println("Error: " + e.getMessage());
    }

    /**
     * Deletes children before their parent, because File.delete fails on a non-empty directory.
     * listFiles returns null for a plain file or a missing path, which ends the recursion. Delete
     * failures are ignored, and a path that does not exist is left as it is.
     */
    private static void deleteDirectoryRecursively(File file) {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDirectoryRecursively(f);
            }
        }
        file.delete();
    }
}
