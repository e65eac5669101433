/*
 * Pairs a destination with the MessageHandler for its messages. The id starts null because the
 * constructor takes none, and it is filled in later through setId.
 */
package unnamed;

public class Subscription {

    private String id;
    private String destination;
    private MessageHandler listener;

    public Subscription(String destination, MessageHandler listener) {
        this.destination = destination;
        this.listener = listener;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDestination() {
        return destination;
    }

    public MessageHandler getListener() {
        return listener;
    }

}
