/*
 * Calls a named JavaScript function in a WebView and runs an optional Java fallback when the page
 * has no such function. execute posts work to the WebView's thread, where buildScript turns the
 * name and arguments into one guarded expression. The boolean that expression yields comes back in
 * the evaluateJavascript callback, which decides whether the fallback runs.
 */
package com.brarorex.embedded.mf.ricoh;

import android.webkit.WebView;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaScriptBridge {
    private static final Logger logger = LoggerFactory.getLogger(JavaScriptBridge.class);

    /**
     * Invoked from the result callback only when the guarded script did not yield true.
     */
    public interface Fallback {
        void onMissing();
    }

    private final WebView webView;

    public JavaScriptBridge(WebView webView) {
        this.webView = webView;
    }

    // Builds a guarded call that evaluates to true if the function existed and was called, false otherwise.
    private static String buildScript(String functionName, Object[] args) {
        StringBuilder script = new StringBuilder();
        script.append("typeof ").append(functionName)
                .append(" === 'function' ? (")
                .append(functionName)
                .append("(");

        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg instanceof String) {
                    // Strings are escaped and single-quoted; other values use toString, so ("a'b",
                    // 3, null) becomes f('a\'b', 3, null).
                    script.append("'").append(StringEscapeUtils.escapeEcmaScript((String) arg)).append("'");
                } else if (arg == null) {
                    script.append("null");
                } else {
                    script.append(arg);
                }
                if (i < args.length - 1) {
                    script.append(", ");
                }
            }
        }

        // The comma operator makes the branch yield true once the call has run.
        script.append("), true) : false");
        return script.toString();
    }

    /**
     * Same as the three-argument form with no fallback.
     */
    public void execute(String functionName, Object... args) {
        execute(functionName, null, args);
    }

    public void execute(String functionName, Fallback fallback, Object... args) {
        // A null view or a blank name returns silently, and the fallback is not run either.
        if (webView == null || StringUtils.isBlank(functionName)) {
            return;
        }
        webView.post(() -> {
            String js = buildScript(functionName, args);
            logger.debug("Executing JavaScript bridge call: {}", functionName);

            webView.evaluateJavascript(js, result -> {
                // Any result other than the string "true", such as "false" or "null", counts as
                // missing.
                if (!Boolean.parseBoolean(result)) {
                    logger.warn("JavaScript function '{}' not found or not a function in current context.", functionName);
                    if (fallback != null) {
                        logger.debug("Executing Java fallback for missing function '{}'", functionName);
                        fallback.onMissing();
                    }
                }
            });
        });
    }
}
