/*
 * Runs AIService end to end against a local Python chat server on port 18765 and the controller
 * script under stubs/ai/mcp, checking both the callbacks and what a ProgressDialog shows. The
 * server process is shared by every test: startChatServer starts it once and stopChatServer
 * destroys it. Each test builds its own AIService and calls shutdown in finally, so the controller
 * process it starts ends even when an assertion fails. trigger turns the callback-based
 * triggerCode into a CompletableFuture that tests block on with a timeout, and dialog and
 * waitForStatus read the dialog's private labels through TestSupport.field.
 */
package com.seltevel.covra.app.services;

import static com.seltevel.covra.TestSupport.field;
import static com.seltevel.covra.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestSupport;
import com.seltevel.covra.app.gui.AppTheme;
import com.seltevel.covra.app.gui.ProgressDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AIService on the stand-ins: chat_server.py on the port pom.xml's COVRA_AI_API_URL names, main.py through stubs/uv. */
class AIServiceTest {

    private static Process server;

    @BeforeAll
    static void startChatServer() throws Exception {
        // Error output is discarded, so only stdout needs reading, and the next line blocks on it
        // until the server prints.
        server = new ProcessBuilder("python3", TestSupport.STUBS.resolve("ai/chat_server.py").toString(), "18765")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The banner line is printed once the server is about to serve.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The theme is installed before any test builds a dialog, so the AppTheme colours the
        // tests compare against are the ones in effect.
        TestSupport.installTheme();
    }

    @AfterAll
    static void stopChatServer() throws Exception {
        server.destroy();
        // destroy only asks the process to end; the wait is bounded at five seconds and its result
        // is ignored, so a slow exit does not fail the run.
        server.waitFor(5, TimeUnit.SECONDS);
        TestSupport.closeWindows();
    }

    /** Runs triggerCode as the README's example does, feeding a ProgressDialog; completes with "ok: " or "error: " + message. */
    private static CompletableFuture<String> trigger(AIService ai, ProgressDialog progress, String target, String type)
            throws Exception {
        // Maps the dotted class name onto the sample app's source tree, e.g.
        // com.example.sample.AboutActivity becomes
        // sample-app/src/com/example/sample/AboutActivity.java.
        String code = Files.readString(TestSupport.STUBS.resolve("sample-app/src/" + target.replace('.', '/') + ".java"));
        // Completed by whichever callback runs, so tests wait on one future for both outcomes.
        CompletableFuture<String> outcome = new CompletableFuture<>();
        ai.triggerCode(target, type, code, progress::updateProgress,
                result -> {
                    progress.updateProgress(result);
                    // Status changes are posted to the EDT with invokeLater, so the label may
                    // update after the future completes; waitForStatus polls for that reason.
                    SwingUtilities.invokeLater(() -> progress.showSuccess("Code triggered"));
                    outcome.complete("ok: " + result);
                },
                error -> {
                    progress.updateProgress(error);
                    SwingUtilities.invokeLater(() -> progress.showError("Code not triggered"));
                    outcome.complete("error: " + error);
                });
        // Returned at once; callers call get with a timeout, so a run that never calls back fails
        // instead of hanging.
        return outcome;
    }

    private static ProgressDialog dialog(String title) throws Exception {
        // The dialog is built and shown on the EDT as Swing requires, and onEdt hands it back to
        // the test thread.
        return onEdt(() -> {
            ProgressDialog progress = new ProgressDialog(null, title);
            progress.show();
            return progress;
        });
    }

    private static void waitForStatus(ProgressDialog progress, String text) throws Exception {
        JLabel status = (JLabel) field(progress, "statusLabel");
        // Polls for up to five seconds, because showSuccess and showError run later through
        // invokeLater.
        TestSupport.waitFor("status " + text, 5, () -> status.getText().equals(text));
    }

    @Test
    void reachesAnActivityThroughTheUiAndTheDialogShowsSuccess() throws Exception {
        AIService ai = new AIService();
        try {
            ai.initializeMCP("stubs/ai/mcp", false);
            // Checked right after initializeMCP returns, so that call must finish connecting
            // before it returns.
            assertEquals("Connected and ready", ai.getMCPStatus());
            ProgressDialog progress = dialog("Trigger AboutActivity");
            String outcome = trigger(ai, progress, "com.example.sample.AboutActivity", "activities").get(30, TimeUnit.SECONDS);

            // Launcher -> Sample -> Details -> About, then COMPLETE on the fourth model call.
            assertTrue(outcome.startsWith("ok: ✓ Successfully triggered code after 4 interactions!"), outcome);
            waitForStatus(progress, "✅ Code triggered");
            // The label colour is read on the EDT, which writes it.
            assertEquals(AppTheme.covered(), onEdt(() -> ((JLabel) field(progress, "statusLabel")).getForeground()));
            assertEquals("✅", onEdt(() -> ((JLabel) field(progress, "emojiLabel")).getText()));
            String log = onEdt(() -> ((JTextArea) field(progress, "progressArea")).getText());
            // The log numbers steps against a limit of 25; steps 2 and 3 are the Details and About
            // taps on the way from the launcher.
            assertTrue(log.contains("[2/25] Executing: Tap Details") && log.contains("[3/25] Executing: Tap About"), log);
        } finally {
            ai.shutdown();
            TestSupport.closeWindows();
        }
    }

    @Test
    void unreachableTargetsAndAMissingControllerEndInTheErrorCallback() throws Exception {
        AIService ai = new AIService();
        try {
            ai.initializeMCP("stubs/ai/mcp", false);
            // The controller process is taken before resetMCP, which drops the client, so its end
            // can still be checked afterwards.
            Process mcp = (Process) field(field(ai, "mcpClient"), "process");
            ProgressDialog progress = dialog("Trigger BootReceiver");
            String outcome = trigger(ai, progress, "com.example.sample.BootReceiver", "broadcast-receivers")
                    .get(30, TimeUnit.SECONDS);
            // A broadcast receiver has no screen leading to it, so the run ends in the error
            // callback with the UI explanation.
            assertTrue(outcome.startsWith("error: ✗ Cannot trigger code through UI:\n\nNo element on the screens seen"), outcome);
            waitForStatus(progress, "❌ Code not triggered");
            assertEquals(AppTheme.danger(), onEdt(() -> ((JLabel) field(progress, "statusLabel")).getForeground()));
            assertEquals("❌", onEdt(() -> ((JLabel) field(progress, "emojiLabel")).getText()));

            // After resetMCP the controller process is gone and a run fails at once.
            ai.resetMCP();
            assertFalse(mcp.isAlive());
            assertFalse(ai.isMCPConfigured());
            assertEquals("Not connected", ai.getMCPStatus());
            // With no client the run fails before any model call, so five seconds is enough; the
            // same dialog is reused.
            assertEquals("error: MCP client not initialized. Call initializeMCP() first.",
                    trigger(ai, progress, "com.example.sample.AboutActivity", "activities").get(5, TimeUnit.SECONDS));

            // shutdown ends the controller that a new initializeMCP started.
            ai.initializeMCP("stubs/ai/mcp", false);
            // Taken from the new client, since resetMCP replaced the old one.
            Process again = (Process) field(field(ai, "mcpClient"), "process");
            ai.shutdown();
            assertFalse(again.isAlive());
        } finally {
            // This runs after the shutdown in the try block, so the test relies on a second
            // shutdown being harmless.
            ai.shutdown();
            TestSupport.closeWindows();
        }
    }

    @Test
    void theSharedControllerServesConcurrentRunsAndLogsFreely() throws Exception {
        AIService ai = new AIService();
        try {
            // A controller that logs more to stderr than a pipe holds before it answers.
            Path chatty = Files.createTempDirectory("chatty-mcp");
            // The wrapper writes 100000 bytes to stderr and then runs the real controller through
            // runpy, so initializeMCP finishes only if AIService reads the controller's stderr
            // while it waits for replies on stdout.
            Files.writeString(chatty.resolve("main.py"), "import runpy, sys\n"
                    + "sys.stderr.write('x' * 100000 + '\\n')\n"
                    + "runpy.run_path('" + TestSupport.STUBS.resolve("ai/mcp/main.py") + "', run_name='__main__')\n");
            // assertTimeoutPreemptively runs the call on another thread and gives up after 20
            // seconds, so a blocked pipe fails the test rather than hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ai.initializeMCP(chatty.toString(), false));

            // Runs on the pool share the one client: each call gets the reply to its own request.
            Object client = field(ai, "mcpClient");
            Method getState = client.getClass().getMethod("getState", boolean.class);
            Method press = client.getClass().getMethod("press", String.class);
            // getMethod returns only public methods, but setAccessible is still needed if the
            // client class itself is not public.
            getState.setAccessible(true);
            press.setAccessible(true);
            // getState replies start with "Device:" and press replies equal "Pressed menu", so a
            // reply handed to the wrong thread fails its own predicate.
            Callable<Boolean> states = repeated(() -> getState.invoke(client, false), r -> r.startsWith("Device:"));
            Callable<Boolean> presses = repeated(() -> press.invoke(client, "menu"), r -> r.equals("Pressed menu"));
            ExecutorService pool = Executors.newFixedThreadPool(2);
            try {
                // With a timeout, invokeAll cancels unfinished tasks, and get on a cancelled
                // future throws, which fails the test.
                for (Future<Boolean> run : pool.invokeAll(List.of(states, presses), 30, TimeUnit.SECONDS)) {
                    assertTrue(run.get());
                }
            } finally {
                // shutdownNow interrupts any task still running, so no pool thread outlives the
                // test.
                pool.shutdownNow();
            }
        } finally {
            ai.shutdown();
        }
    }

    /** Makes the call 200 times; true when every reply is one that the call itself asks for. */
    private static Callable<Boolean> repeated(Callable<Object> call, Predicate<String> own) {
        return () -> {
            boolean all = true;
            // The &= keeps looping after a mismatch, so every run makes exactly 200 calls; a reply
            // that is not a String throws ClassCastException.
            for (int i = 0; i < 200; i++) all &= own.test((String) call.call());
            return all;
        };
    }
}
