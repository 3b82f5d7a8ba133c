/*
 * Drives a language-model loop that steers an Android device until the model reports that a target
 * piece of code has run. triggerCode runs on a three-thread pool. It seeds a conversation with a
 * system prompt holding the code. Each round it sends the current device state to a
 * chat-completions endpoint, parses one command from the reply, performs it through MCPClient,
 * waits, and reads the new state. A run ends on COMPLETE, IMPOSSIBLE, an exception or after 25
 * rounds, and the outcome goes to onSuccess or onError. initializeMCP must run first; MCPClient
 * speaks JSON-RPC over a child process's stdin and stdout, and one client is shared by all runs.
 */
package com.seltevel.covra.app.services;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses an LLM together with an MCP-controlled Android device to try to
 * trigger a given piece of decompiled code through UI interaction.
 */
public class AIService {

    // ── Configuration ─────────────────────────────────────────────────────
    private static final String API_URL = System.getenv().getOrDefault(
            "COVRA_AI_API_URL", "https://api.openai.com/v1/chat/completions");
    /**
     * Sent as the "model" field of every request body built in callOpenAIAPI.
     */
    private static final String MODEL = "gpt-4o";
    /**
     * Used as both the connect timeout and the read timeout, so one model call can block a pool
     * thread for up to 120 seconds per phase.
     */
    private static final int TIMEOUT_MS = 120_000;
    /**
     * Code longer than this is reduced by smartTruncateCode to its head and tail before it goes
     * into the system prompt.
     */
    private static final int MAX_CODE_CHARS = 100_000;
    /**
     * Upper bound on model-decision-plus-action rounds in one triggerCode run; progress messages
     * show the round as [n/25].
     */
    private static final int MAX_INTERACTION_ATTEMPTS = 25;
    /**
     * Applied after every action to let the UI settle. A WAIT command sleeps this long once more
     * inside executeCommand, so a WAIT round pauses 3000 ms in total.
     */
    private static final int STATE_CHECK_DELAY_MS = 1500;

    /**
     * Stays null until setAPIKey is called; callOpenAIAPI places it in the Authorization header as
     * a bearer token.
     */
    private String apiKey = null;
    /**
     * Three threads let up to three triggerCode runs proceed at once. They share mcpClient, whose
     * synchronized callTool keeps each request and its reply together.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Replaced by initializeMCP and cleared by resetMCP; triggerCode reads it when its task
     * starts, not when it is submitted.
     */
    private MCPClient mcpClient = null;

    // ─────────────────────────────────────────────────────────────────────
    //  Configuration
    // ─────────────────────────────────────────────────────────────────────

    public void setAPIKey(String apiKey) {
        // No validation is done here; isConfigured treats both null and the empty string as unset.
        this.apiKey = apiKey;
    }

    public boolean isConfigured() {
        return apiKey != null && !apiKey.isEmpty();
    }

    /**
     * Any earlier client is closed first, so its child process is stopped before a new one starts.
     * If the new constructor throws, the field is left null rather than pointing at the closed
     * client.
     */
    public void initializeMCP(String mcpScriptPath, boolean useEmulator) throws IOException {
        if (mcpClient != null) {
            mcpClient.close();
            mcpClient = null;
        }
        mcpClient = new MCPClient(mcpScriptPath, useEmulator);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Core loop: triggerCode
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Attempts to trigger decompiled code through MCP-controlled UI interaction.
     *
     * @param featureName   Target component name
     * @param featureType   Target component type (e.g. "activities")
     * @param code          Decompiled Java code
     * @param onProgress    Progress callback
     * @param onSuccess     Called when the AI reports the code as triggered
     * @param onError       Called on failure
     */
    public void triggerCode(
            String featureName,
            String featureType,
            String code,
            Consumer<String> onProgress,
            Consumer<String> onSuccess,
            Consumer<String> onError) {

        // The method returns at once; every callback is invoked on a pool thread, not on the
        // caller's thread.
        executor.submit(() -> {
            try {
                // Checked inside the task, so a client that is set or reset after submission but
                // before the task starts is what counts.
                if (mcpClient == null) {
                    onError.accept("MCP client not initialized. Call initializeMCP() first.");
                    return;
                }

                onProgress.accept("Initializing: Sending target code to AI for analysis...");

                // The full history is resent on every call and grows by two messages per round.
                // Round n therefore sends 2n messages, for example 50 in round 25.
                List<JSONObject> conversationMessages = new ArrayList<>();

                String systemMessage = buildSystemMessage(featureName, featureType, code);
                conversationMessages.add(new JSONObject()
                        .put("role", "system")
                        .put("content", systemMessage));

                onProgress.accept("AI received target code context. Starting interaction loop...");

                // Get initial state
                onProgress.accept("Step 1: Getting initial device state from MCP...");
                // The true argument is passed to State-Tool as use_vision.
                String currentState = mcpClient.getState(true);
                onProgress.accept("Initial device state captured.");

                boolean codeTriggered = false;
                int attemptCount = 0;
                StringBuilder executionLog = new StringBuilder();
                executionLog.append("=== EXECUTION LOG ===\n\n");

                // attemptCount is incremented at the top of the loop, so inside the body it
                // numbers the current round starting at 1.
                while (!codeTriggered && attemptCount < MAX_INTERACTION_ATTEMPTS) {
                    attemptCount++;

                    onProgress.accept(String.format("[%d/%d] Sending current state to AI for decision...",
                            attemptCount, MAX_INTERACTION_ATTEMPTS));

                    String statePrompt = buildStatePrompt(currentState, attemptCount);
                    conversationMessages.add(new JSONObject()
                            .put("role", "user")
                            .put("content", statePrompt));

                    // An IOException here, such as a non-200 status, ends the run through the
                    // outer catch.
                    String llmResponse = callOpenAIAPI(conversationMessages);

                    // Appending the model's own reply lets the next request carry its earlier
                    // analysis and chosen actions.
                    conversationMessages.add(new JSONObject()
                            .put("role", "assistant")
                            .put("content", llmResponse));

                    executionLog.append(String.format("--- Interaction %d ---\n", attemptCount));
                    executionLog.append("AI Decision: ").append(llmResponse).append("\n\n");

                    // parseActionCommand never returns null; a reply with no recognizable command
                    // becomes WAIT, which still uses up a round.
                    ActionCommand command = parseActionCommand(llmResponse);

                    // Success rests only on the model answering COMPLETE; the device state is not
                    // checked before onSuccess runs.
                    if (command.isComplete()) {
                        codeTriggered = true;
                        executionLog.append("✓ CODE SUCCESSFULLY TRIGGERED!\n");
                        onSuccess.accept(String.format(
                                "✓ Successfully triggered code after %d interactions!\n\n%s",
                                attemptCount, executionLog.toString()));
                        break;
                    }

                    // The reason comes from the text after the IMPOSSIBLE keyword.
                    if (command.isImpossible()) {
                        executionLog.append("✗ AI determined code cannot be triggered via UI\n");
                        executionLog.append("Reason: ").append(command.getReason()).append("\n");
                        onError.accept("✗ Cannot trigger code through UI:\n\n" + command.getReason() + "\n\n" + executionLog);
                        return;
                    }

                    onProgress.accept(String.format("[%d/%d] Executing: %s",
                            attemptCount, MAX_INTERACTION_ATTEMPTS, command.getDescription()));

                    // A WAIT command sleeps inside executeCommand here, before the settle pause
                    // below.
                    String actionResult = executeCommand(command);

                    executionLog.append("Action Executed: ").append(command.getDescription()).append("\n");
                    executionLog.append("MCP Response: ").append(actionResult).append("\n");

                    onProgress.accept(String.format("[%d/%d] Waiting for UI to settle...",
                            attemptCount, MAX_INTERACTION_ATTEMPTS));
                    // An interrupt during this sleep surfaces as InterruptedException, which the
                    // general catch reports through onError.
                    Thread.sleep(STATE_CHECK_DELAY_MS);

                    onProgress.accept(String.format("[%d/%d] Verifying action - getting new device state...",
                            attemptCount, MAX_INTERACTION_ATTEMPTS));
                    String newState = mcpClient.getState(true);

                    // States are compared as exact strings. An unchanged state only produces a
                    // progress warning; the loop still continues.
                    boolean stateChanged = !currentState.equals(newState);
                    executionLog.append("State Changed: ").append(stateChanged ? "YES" : "NO").append("\n\n");

                    if (!stateChanged) {
                        onProgress.accept(String.format("[%d/%d] Warning: UI state unchanged after action",
                                attemptCount, MAX_INTERACTION_ATTEMPTS));
                    }

                    // The new state becomes both the next prompt's content and the baseline for
                    // the next comparison.
                    currentState = newState;
                }

                // Reached with codeTriggered false only after the loop ran out of rounds, because
                // COMPLETE breaks out and IMPOSSIBLE returns.
                if (!codeTriggered && attemptCount >= MAX_INTERACTION_ATTEMPTS) {
                    executionLog.append("\n✗ Maximum attempts reached without triggering code\n");
                    onError.accept(String.format(
                            "✗ Failed to trigger code after %d attempts.\n\n%s",
                            MAX_INTERACTION_ATTEMPTS, executionLog));
                }

            } catch (IOException e) {
                // Covers non-200 HTTP replies, MCP JSON-RPC errors and an MCP stream that closed.
                onError.accept("Network/MCP error: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                // Includes JSON parsing failures and a null featureType, both of which throw
                // unchecked exceptions.
                onError.accept("Unexpected error: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Prompt builders
    // ─────────────────────────────────────────────────────────────────────

    private String buildSystemMessage(String featureName, String featureType, String code) {
        String componentType = normalizeComponentType(featureType);
        // Truncation happens before formatting, so the prompt's fixed text is added on top of at
        // most about 100000 characters of code.
        String truncatedCode = smartTruncateCode(code, MAX_CODE_CHARS);

        // The code is passed as a format argument, not as part of the template, so percent signs
        // in it are inserted literally. The command grammar listed here must match what
        // tryParseCommand accepts.
        return String.format(
                "You are an expert Android reverse-engineering assistant controlling a real Android device. " +
                "Your mission is to trigger specific decompiled code by interacting with the device UI.\n\n" +

                "=== TARGET CODE TO TRIGGER ===\n" +
                "Feature Type: %s\n" +
                "Feature Name: %s\n\n" +
                "Decompiled Code:\n" +
                "```java\n" +
                "%s\n" +
                "```\n\n" +

                "=== AVAILABLE COMMANDS ===\n" +
                "You MUST respond with ONE of these exact command formats:\n\n" +

                "CLICK <x> <y> <description>\n" +
                "Example: CLICK 540 960 Tap the login button\n\n" +

                "SWIPE <x1> <y1> <x2> <y2> <description>\n" +
                "Example: SWIPE 540 1500 540 500 Swipe up to scroll\n\n" +

                "TYPE <text>\n" +
                "Example: TYPE username123\n\n" +

                "PRESS <button>\n" +
                "Available buttons: home, back, menu, recent\n" +
                "Example: PRESS back\n\n" +

                "WAIT\n" +
                "Use when app is loading or animating\n\n" +

                "COMPLETE\n" +
                "Use when you are certain the target code has been triggered\n\n" +

                "IMPOSSIBLE <reason>\n" +
                "Example: IMPOSSIBLE This code is triggered by a system broadcast and cannot be reached via UI\n\n" +

                "=== CRITICAL RULES ===\n" +
                "1. Your response MUST end with exactly ONE command line\n" +
                "2. The command line must be on its own line\n" +
                "3. Use exact command syntax as shown in examples\n" +
                "4. For CLICK and SWIPE, coordinates must be integers\n" +
                "5. The target app is ALREADY INSTALLED\n" +
                "6. After each action, you'll receive the NEW device state\n\n" +

                "=== RESPONSE FORMAT ===\n" +
                "Analysis: [Brief analysis of what you see]\n" +
                "Reasoning: [Why you chose this action]\n" +
                "Command:\n" +
                "CLICK 540 960 Description of action\n\n" +

                "Always end your response with the command!",

                componentType, featureName, truncatedCode);
    }

    /**
     * Sent as the user message of each round; the attempt number lets the model see how far the
     * run has progressed.
     */
    private String buildStatePrompt(String deviceState, int attemptNumber) {
        return String.format(
                "=== DEVICE STATE UPDATE (Interaction %d) ===\n" +
                "%s\n\n" +

                "=== YOUR RESPONSE ===\n" +
                "Provide your analysis and then THE COMMAND on the last line.\n\n" +

                "Format:\n" +
                "Analysis: [What you see on screen]\n" +
                "Reasoning: [Why this action moves toward the target]\n" +
                "Command:\n" +
                "[ONE COMMAND HERE]\n\n" +

                "REMEMBER: End with ONE command line using EXACT syntax:\n" +
                "CLICK x y description | SWIPE x1 y1 x2 y2 description | TYPE text | " +
                "PRESS button | WAIT | COMPLETE | IMPOSSIBLE reason",
                attemptNumber, deviceState);
    }

    /**
     * Keeps the first and last halfSize characters. With maxChars 100000, halfSize is (100000 -
     * 100) / 2 = 49950, leaving 100 characters for the marker.
     */
    private String smartTruncateCode(String code, int maxChars) {
        if (code.length() <= maxChars) return code;

        int halfSize = (maxChars - 100) / 2;
        String start = code.substring(0, halfSize);
        String end = code.substring(code.length() - halfSize);

        // Rough line estimate assuming about 50 characters per line
        int truncatedLines = (code.length() - maxChars) / 50;

        // For a 150000-character input, truncatedLines is (150000 - 100000) / 50 = 1000, and the
        // result is 99900 kept characters plus the marker.
        return start + "\n\n// ... (" + truncatedLines + " lines truncated) ...\n\n" + end;
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Command parsing
    // ─────────────────────────────────────────────────────────────────────

    private String normalizeComponentType(String featureType) {
        // Lowercasing first means "Activities" maps the same as "activities"; unknown types are
        // passed through in lowercase.
        switch (featureType.toLowerCase()) {
            case "activities": return "activity";
            case "methods":    return "method";
            case "classes":    return "class";
            case "services":   return "service";
            case "broadcast-receivers": return "broadcast receiver";
            case "content-providers":   return "content provider";
            case "statements": return "statement";
            default: return featureType.toLowerCase();
        }
    }

    /**
     * Takes the first line of the reply that parses as a command, scanning from the top. Only
     * lines that begin with a keyword, equal COMPLETE or WAIT, or contain "COMMAND: COMPLETE" or
     * "COMMAND: WAIT" can match.
     */
    private ActionCommand parseActionCommand(String aiResponse) {
        if (aiResponse == null || aiResponse.trim().isEmpty()) {
            return new ActionCommand(ActionType.WAIT, 0, 0, 0, 0, "", "Wait (empty response)");
        }

        String response = aiResponse.trim();
        // Splitting on \n leaves any \r at line ends, but the trim below removes it.
        String[] lines = response.split("\n");

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;
            ActionCommand cmd = tryParseCommand(line);
            if (cmd != null) return cmd;
        }

        // Reached only when no whole line parsed. It handles a command sharing a line with its
        // label, such as "Command: CLICK 540 960 Tap".
        ActionCommand cmd = tryParseCommandInText(response);
        if (cmd != null) return cmd;

        // Falling back to WAIT keeps the loop running instead of failing the run on a malformed
        // reply.
        return new ActionCommand(ActionType.WAIT, 0, 0, 0, 0, "", "Wait (no valid command found in response)");
    }

    /**
     * Keywords are matched on an uppercased copy, but text is cut from the original line, so typed
     * text, reasons and descriptions keep their case. The substring offsets 11, 6, 5 and 6 equal
     * the lengths of "IMPOSSIBLE ", "CLICK "/"SWIPE ", "TYPE " and "PRESS ".
     */
    private ActionCommand tryParseCommand(String line) {
        String upperLine = line.toUpperCase();

        // Besides a bare COMPLETE line, this matches any line containing "COMMAND: COMPLETE", for
        // example "Command: COMPLETE".
        if (upperLine.equals("COMPLETE") || upperLine.contains("COMMAND: COMPLETE")
                || upperLine.contains("COMMAND:\nCOMPLETE")) {
            return new ActionCommand(ActionType.COMPLETE, 0, 0, 0, 0, "", "Success");
        }

        if (upperLine.equals("WAIT") || upperLine.contains("COMMAND: WAIT")
                || upperLine.contains("COMMAND:\nWAIT")) {
            return new ActionCommand(ActionType.WAIT, 0, 0, 0, 0, "", "Wait for UI");
        }

        // The trailing space is required, so a trimmed line holding only IMPOSSIBLE with no reason
        // does not match here.
        if (upperLine.startsWith("IMPOSSIBLE ")) {
            String reason = line.substring(11).trim();
            return new ActionCommand(ActionType.IMPOSSIBLE, 0, 0, 0, 0, reason, "Impossible");
        }

        // When the coordinates cannot be read, these parsers return null, and the caller moves on
        // to the next line.
        if (upperLine.startsWith("CLICK ")) return parseClickCommand(line.substring(6));
        if (upperLine.startsWith("SWIPE ")) return parseSwipeCommand(line.substring(6));

        if (upperLine.startsWith("TYPE ")) {
            String text = line.substring(5).trim();
            return new ActionCommand(ActionType.TYPE, 0, 0, 0, 0, text, "Type: " + text);
        }

        // Only the four buttons named in the prompt are accepted; any other button name falls
        // through to null.
        if (upperLine.startsWith("PRESS ")) {
            String button = line.substring(6).trim().toLowerCase();
            if (button.equals("home") || button.equals("back")
                    || button.equals("menu") || button.equals("recent")) {
                return new ActionCommand(ActionType.PRESS, 0, 0, 0, 0, button, "Press: " + button);
            }
        }

        return null;
    }

    /**
     * Two fallbacks run in order: the lines after the first "COMMAND:" label, then the last five
     * lines of the reply.
     */
    private ActionCommand tryParseCommandInText(String text) {
        String upperText = text.toUpperCase();

        int cmdIdx = upperText.indexOf("COMMAND:");
        if (cmdIdx != -1) {
            // 8 is the length of "COMMAND:", so the text right after the label, on the same line,
            // becomes the first candidate.
            String afterCommand = text.substring(cmdIdx + 8).trim();
            String[] cmdLines = afterCommand.split("\n");
            for (String cmdLine : cmdLines) {
                ActionCommand cmd = tryParseCommand(cmdLine.trim());
                if (cmd != null) return cmd;
            }
        }

        String[] lines = text.split("\n");
        // Math.max keeps the start index at 0 when the reply has fewer than five lines.
        for (int i = Math.max(0, lines.length - 5); i < lines.length; i++) {
            ActionCommand cmd = tryParseCommand(lines[i].trim());
            if (cmd != null) return cmd;
        }

        return null;
    }

    /**
     * The first two integers become x and y. Words before the second integer are dropped, words
     * after it form the description, and further integers are ignored. For "540 960 Tap login" the
     * result is (540, 960, "Tap login"). For "540, 960" the token "540," is not an integer, so 960
     * becomes x, y stays missing, and null is returned.
     */
    private ActionCommand parseClickCommand(String params) {
        params = params.trim();
        String[] parts = params.split("\\s+");

        try {
            int x = -1, y = -1;
            int numCount = 0;
            StringBuilder desc = new StringBuilder();

            for (String part : parts) {
                try {
                    int num = Integer.parseInt(part);
                    if (numCount == 0) x = num;
                    else if (numCount == 1) y = num;
                    numCount++;
                } catch (NumberFormatException e) {
                    if (numCount >= 2) {
                        if (desc.length() > 0) desc.append(" ");
                        desc.append(part);
                    }
                }
            }

            // The -1 starting values double as "missing", so both absent and negative coordinates
            // reject the command.
            if (x < 0 || y < 0) return null;
            String description = desc.length() > 0 ? desc.toString() : "Click action";
            return new ActionCommand(ActionType.CLICK, x, y, 0, 0, "", description);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works like parseClickCommand but needs four integers, in the order x1 y1 x2 y2, before any
     * description words are kept.
     */
    private ActionCommand parseSwipeCommand(String params) {
        params = params.trim();
        String[] parts = params.split("\\s+");

        try {
            int x1 = -1, y1 = -1, x2 = -1, y2 = -1;
            int numCount = 0;
            StringBuilder desc = new StringBuilder();

            for (String part : parts) {
                try {
                    int num = Integer.parseInt(part);
                    if (numCount == 0) x1 = num;
                    else if (numCount == 1) y1 = num;
                    else if (numCount == 2) x2 = num;
                    else if (numCount == 3) y2 = num;
                    numCount++;
                } catch (NumberFormatException e) {
                    if (numCount >= 4) {
                        if (desc.length() > 0) desc.append(" ");
                        desc.append(part);
                    }
                }
            }

            // Any of the four coordinates missing or negative rejects the whole swipe.
            if (x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0) return null;
            String description = desc.length() > 0 ? desc.toString() : "Swipe action";
            return new ActionCommand(ActionType.SWIPE, x1, y1, x2, y2, "", description);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PRESS reuses the text field for the button name. COMPLETE and IMPOSSIBLE never get here
     * because triggerCode handles them first.
     */
    private String executeCommand(ActionCommand command) throws IOException {
        switch (command.getType()) {
            case CLICK:
                return mcpClient.click(command.getX(), command.getY());
            case SWIPE:
                return mcpClient.swipe(command.getX(), command.getY(),
                        command.getX2(), command.getY2());
            case TYPE:
                return mcpClient.typeText(command.getText());
            case PRESS:
                return mcpClient.press(command.getText());
            case WAIT:
                try {
                    Thread.sleep(STATE_CHECK_DELAY_MS);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes the settle sleep that follows in
                    // triggerCode throw at once, so the run ends through onError.
                    Thread.currentThread().interrupt();
                }
                return "Waited " + STATE_CHECK_DELAY_MS + "ms";
            default:
                return "No action";
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  HTTP / JSON helpers
    // ─────────────────────────────────────────────────────────────────────

    private String callOpenAIAPI(List<JSONObject> messages) throws IOException {
        // A new connection is opened for each model call and disconnected in the finally block,
        // whether the call succeeds or fails.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(API_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Authorization", "Bearer " + apiKey);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);

            JSONArray messagesArray = new JSONArray();
            for (JSONObject msg : messages) {
                messagesArray.put(msg);
            }

            // max_tokens caps the length of each reply at 1500 tokens; temperature 0.7 allows some
            // variation between replies.
            JSONObject requestBody = new JSONObject()
                    .put("model", MODEL)
                    .put("messages", messagesArray)
                    .put("temperature", 0.7)
                    .put("max_tokens", 1500);

            try (OutputStream os = conn.getOutputStream();
                 OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8")) {
                writer.write(requestBody.toString());
                writer.flush();
            }

            int responseCode = conn.getResponseCode();

            // Only status 200 counts as success; any other code, including other 2xx codes,
            // becomes an IOException that carries the error body.
            if (responseCode != 200) {
                String errorMsg = readErrorStream(conn);
                throw new IOException("API error " + responseCode + ": " + errorMsg);
            }

            String responseBody = readInputStream(conn.getInputStream());

            JSONObject jsonResponse = new JSONObject(responseBody);
            // Returns the text of the first choice. A missing key throws the org.json runtime
            // exception, which triggerCode reports as an unexpected error.
            return jsonResponse.getJSONArray("choices")
                    .getJSONObject(0)
                    .getJSONObject("message")
                    .getString("content");

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String readInputStream(InputStream is) throws IOException {
        // readLine removes line terminators and the lines are joined with no separator, so the
        // returned body contains no line breaks.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }

    /**
     * Best effort: returns "Unknown error" when there is no error stream or reading it fails, so
     * the caller's IOException message is always built.
     */
    private String readErrorStream(HttpURLConnection conn) {
        try (InputStream es = conn.getErrorStream()) {
            if (es != null) {
                return readInputStream(es);
            }
        } catch (IOException e) {
            // Ignore
        }
        return "Unknown error";
    }

    /**
     * Running tasks get up to 5 seconds to finish before they are interrupted. The MCP client is
     * closed afterwards but the field is not cleared, so isMCPConfigured still reports true.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        if (mcpClient != null) {
            try {
                mcpClient.close();
            } catch (Exception e) {
                System.err.println("Error closing MCP client: " + e.getMessage());
            }
        }
    }

    /**
     * Reports only that a client object exists, not that its child process is still alive.
     */
    public boolean isMCPConfigured() {
        return mcpClient != null;
    }

    public String getMCPStatus() {
        if (mcpClient == null) return "Not connected";
        return "Connected and ready";
    }

    /**
     * A failure while closing is printed, and the field is cleared either way, so a later
     * initializeMCP starts fresh.
     */
    public void resetMCP() {
        if (mcpClient != null) {
            try {
                mcpClient.close();
            } catch (Exception e) {
                System.err.println("Error closing MCP: " + e.getMessage());
            }
            mcpClient = null;
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Inner types
    // ─────────────────────────────────────────────────────────────────────

    private enum ActionType {
        /**
         * COMPLETE and IMPOSSIBLE end a run; the other five are carried out through
         * executeCommand.
         */
        CLICK, SWIPE, TYPE, PRESS, WAIT, COMPLETE, IMPOSSIBLE
    }

    /**
     * Immutable result of parsing one reply. Coordinates not used by a type are 0. The text field
     * holds the typed text, the button name or the impossibility reason, depending on the type.
     */
    private static class ActionCommand {
        private final ActionType type;
        private final int x, y, x2, y2;
        private final String text;
        private final String description;

        public ActionCommand(ActionType type, int x, int y, int x2, int y2,
                             String text, String description) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.x2 = x2;
            this.y2 = y2;
            this.text = text;
            this.description = description;
        }

        public ActionType getType() { return type; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getX2() { return x2; }
        public int getY2() { return y2; }
        public String getText() { return text; }
        public String getDescription() { return description; }
        public boolean isComplete() { return type == ActionType.COMPLETE; }
        public boolean isImpossible() { return type == ActionType.IMPOSSIBLE; }
        public String getReason() { return text; }
    }

    /**
     * Wraps one child process and frames JSON-RPC messages as one JSON object per line on its
     * stdin and stdout.
     */
    private static class MCPClient {
        private Process process;
        private BufferedWriter stdin;
        private BufferedReader stdout;
        /**
         * Shared counter for request ids; the initialize call uses 1 and each tool call takes the
         * next value.
         */
        private int requestId = 0;

        /**
         * Runs: uv --directory <scriptPath> run main.py, adding --emulator when requested.
         */
        public MCPClient(String scriptPath, boolean useEmulator) throws IOException {
            List<String> command = new ArrayList<>();
            command.add("uv");
            command.add("--directory");
            command.add(scriptPath);
            command.add("run");
            command.add("main.py");
            if (useEmulator) command.add("--emulator");

            // Its stderr is discarded, so a chatty controller cannot fill an unread pipe and block.
            ProcessBuilder pb = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
            this.process = pb.start();

            // These streams use the platform default charset, unlike the HTTP code, which fixes
            // UTF-8.
            this.stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            this.stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // The handshake completes before the constructor returns, so tool calls only start
            // after it. If it fails, the process is ended before the error is passed on.
            try {
                initialize();
            } catch (IOException | RuntimeException e) {
                close();
                throw e;
            }
        }

        /**
         * Sends initialize and reads one line as its reply without inspecting it, then sends the
         * initialized notification. The notification has no id, so no reply is read for it.
         */
        private void initialize() throws IOException {
            requestId++;
            JSONObject initRequest = new JSONObject()
                    .put("jsonrpc", "2.0")
                    .put("method", "initialize")
                    .put("params", new JSONObject()
                            .put("protocolVersion", "2024-11-05")
                            .put("capabilities", new JSONObject())
                            .put("clientInfo", new JSONObject()
                                    .put("name", "covra-client")
                                    .put("version", "1.0.0")))
                    .put("id", requestId);

            sendRequest(initRequest);
            // The reply is discarded; a null from a closed stream is not treated as a failure
            // here.
            readResponse();

            JSONObject initializedNotif = new JSONObject()
                    .put("jsonrpc", "2.0")
                    .put("method", "notifications/initialized")
                    .put("params", new JSONObject());
            sendRequest(initializedNotif);
        }

        /**
         * The newline ends the message and the flush pushes it to the child at once; without it
         * the request could sit in the buffer while readResponse blocks.
         */
        private void sendRequest(JSONObject request) throws IOException {
            stdin.write(request.toString());
            stdin.newLine();
            stdin.flush();
        }

        /**
         * Blocks until a full line arrives; returns null at end of stream, which callTool turns
         * into an IOException.
         */
        private JSONObject readResponse() throws IOException {
            String line = stdout.readLine();
            return line != null ? new JSONObject(line) : null;
        }

        /**
         * Synchronized, so runs sharing this client send a request and read its reply one at a time.
         */
        private synchronized String callTool(String toolName, JSONObject arguments) throws IOException {
            requestId++;
            JSONObject request = new JSONObject()
                    .put("jsonrpc", "2.0")
                    .put("method", "tools/call")
                    .put("params", new JSONObject()
                            .put("name", toolName)
                            .put("arguments", arguments))
                    .put("id", requestId);

            sendRequest(request);
            // The next line read is taken as the reply to this request; its id is not compared
            // with requestId.
            JSONObject response = readResponse();

            // Returns the first content item's text, or "Success" if that item has none. End of
            // stream or a JSON-RPC error throws IOException; a result without content yields
            // "Action completed".
            if (response == null) throw new IOException("MCP server closed its output");
            if (response.has("error")) throw new IOException("MCP error: " + response.get("error"));
            if (response.has("result")) {
                JSONObject result = response.getJSONObject("result");
                if (result.has("content")) {
                    JSONArray content = result.getJSONArray("content");
                    if (content.length() > 0) {
                        return content.getJSONObject(0).optString("text", "Success");
                    }
                }
            }
            return "Action completed";
        }

        public String click(int x, int y) throws IOException {
            return callTool("Click-Tool", new JSONObject().put("x", x).put("y", y));
        }

        public String swipe(int x1, int y1, int x2, int y2) throws IOException {
            return callTool("Swipe-Tool", new JSONObject()
                    .put("x1", x1).put("y1", y1).put("x2", x2).put("y2", y2));
        }

        public String typeText(String text) throws IOException {
            return callTool("Type-Tool", new JSONObject().put("text", text));
        }

        public String press(String button) throws IOException {
            return callTool("Press-Tool", new JSONObject().put("button", button));
        }

        public String getState(boolean useVision) throws IOException {
            // The returned state text is what triggerCode compares between rounds and sends to the
            // model.
            return callTool("State-Tool", new JSONObject().put("use_vision", useVision));
        }

        /**
         * The pipes are closed first, then the process is asked to stop, given up to 5 seconds,
         * and killed if still alive. Any exception along the way is printed and not rethrown.
         */
        public void close() {
            try {
                if (stdin != null) stdin.close();
                if (stdout != null) stdout.close();
                if (process != null) {
                    process.destroy();
                    process.waitFor(5, TimeUnit.SECONDS);
                    if (process.isAlive()) process.destroyForcibly();
                }
            } catch (Exception e) {
                System.err.println("Error closing MCP client: " + e.getMessage());
            }
        }
    }
}
