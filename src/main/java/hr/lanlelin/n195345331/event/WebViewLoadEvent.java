package hr.lanlelin.n195345331.event;

import org.json.JSONObject;

/**
 * Asks the home WebView to load a URL, a javascript: call among them.
 */
public class WebViewLoadEvent {
    private final String url;

    public WebViewLoadEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Builds the event that calls the given JavaScript function with the arguments written as
     * JavaScript literals: a String quoted and escaped, a JSONObject as its JSON.
     */
    public static WebViewLoadEvent asJsFunction(String function, Object... args) {
        // The function text goes in unescaped, so it must be a plain JavaScript expression.
        StringBuilder js = new StringBuilder("javascript:").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(',');
            }
            Object arg = args[i];
            // asJsFunction("cb", "a\"b", json) gives javascript:cb("a\"b",{...}). A null argument
            // becomes null.
            js.append(arg instanceof String ? JSONObject.quote((String) arg) : String.valueOf(arg));
        }
        return new WebViewLoadEvent(js.append(')').toString());
    }
}
