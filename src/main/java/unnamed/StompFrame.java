package unnamed;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class encapsulates a STOMP frame and provides methods to serialize to a string representation and to parse
 * the string representation.
 */
public class StompFrame {

    private final String command;

    private final Map<String, String> headers;

    private final String body;

    /**
     * Creates a new STOMP frame.
     *
     * @param command the name of the command which occupies the first line of the frame
     * @param headers the key-value headers
     * @param body the frame's body
     */
    public StompFrame(@NonNull String command, Map<String, String> headers, String body) {
        this.command = command;
        // A null map or body becomes an empty map or empty string, so toString never prints null.
        this.headers = (headers!=null)?headers:new HashMap<String, String>();
        this.body = (body!=null)?body:"";
    }

    /**
     * Parses the supplied serialized string representation of the frame into a <code>StompFrame</code> instance
     *
     * @param data the serialized STOMP frame
     * @return a STOMP frame
     */
    public static StompFrame parse(@NonNull String data) {
        List<String> lines = new ArrayList<String>(Arrays.asList(data.split("\n")));
        while (lines.size() > 0 && lines.get(0).equals("")) lines.remove(0);
        String command = lines.get(0);
        Map<String, String> headers = new HashMap<String, String>();
        StringBuilder body = new StringBuilder();
        lines.remove(0);
        boolean bodyStarted=false;
        int bodyLines=0;
        for (String line : lines) {
            if (bodyStarted) {
                // Body lines are joined with the line breaks that split removed: a body "a\nb"
                // parses as "a\nb". A trailing NUL is kept in the body.
                if (bodyLines++ > 0) body.append('\n');
                for (int i=0; i<line.length(); i++) {
                    Character c = line.charAt(i);
                    if (!c.equals("\n".charAt(0))) body.append(c);
                }
            } else {
                if (line.equals("")) {
                    // body starting
                    bodyStarted=true;
                } else {
                    // header line: the value is all after the first colon, and may be empty
                    String[] tmp = line.split(":", 2);
                    headers.put(tmp[0],tmp[1]);
                }
            }
        }

        return new StompFrame(command, headers, body.toString());
    }

    /**
     * Serializes the given STOMP frame data into a string
     *
     * @param command the name of the command which occupies the first line of the frame
     * @param headers the key-value headers
     * @param body the frame's body
     * @return the serialized STOMP frame
     */
    public static String serialize(String command, Map<String, String> headers, String body) {
        return new StompFrame(command, headers, body).toString();
    }

    /**
     * Returns the command value of this STOMP frame
     *
     * @return this STOMP frame's command
     */
    public String getCommand() { return command; }

    /**
     * Returns the header map of this STOMP frame
     *
     * @return the header key-value map
     */
    public Map<String, String> getHeaders() { return headers; }

    /**
     * Returns the body of this STOMP frame
     *
     * @return the frame body
     */
    public String getBody() { return body; }

    @Override
    public String toString() {
        // Headers follow the map's iteration order. A blank line, the body and a NUL end the
        // frame: SEND with dest:/q and body hi gives "SEND\ndest:/q\n\nhi\0".
        StringBuilder result = new StringBuilder(command)
                .append("\n");
        for (Map.Entry<String,String> entry : headers.entrySet()) {
            result.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
        }
        result.append("\n").append(body).append("\0");
        return result.toString();
    }
}
