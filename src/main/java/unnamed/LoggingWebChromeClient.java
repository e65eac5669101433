/*
 * Routes page console output into the app log and silences JavaScript dialogs. Log-level messages
 * always go to info, while tip and debug messages are logged only when the shared verbose switch
 * is on. Warnings and errors go to their own levels, and any other level is dropped. Alerts,
 * confirms and prompts are cancelled without showing anything.
 */
package unnamed;

import android.graphics.Bitmap;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Locale;

public class LoggingWebChromeClient extends WebChromeClient {
    private static final AsyncLogger log = LoggerConfig.getLogger(LoggingWebChromeClient.class);
    /**
     * Static, so one switch covers every instance.
     */
    private static boolean verbose;

    public static void setVerbose(boolean verbose) {
        LoggingWebChromeClient.verbose = verbose;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Each line carries its source and line number, for example "x is undefined at
        // page.js:12".
        String message = String.format(Locale.getDefault(), "%s at %s:%d",
                consoleMessage.message(),
                consoleMessage.sourceId(),
                consoleMessage.lineNumber());

        if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
            log.info(String.format("content: %s ", message));
        } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.TIP) && verbose) {
            log.verbose(String.format("content: %s ", message));
        } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.DEBUG) && verbose) {
            log.debug(String.format("content: %s ", message));
        } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.WARNING)) {
            log.warn(String.format("content: %s ", message));
        } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
            log.error(String.format("content: %s ", message));
        }

        // Returns true for every level, dropped ones included, which marks each message as
        // handled.
        return true;
    }

    /**
     * Returns a 1x1 bitmap in place of the system default poster.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Cancelling answers the script at once, and returning true stops WebView from showing its
        // own dialog; in the page a confirm then yields false and a prompt null.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        result.cancel();
        return true;
    }
}
