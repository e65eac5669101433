package unnamed;

/**
 * Posted on the event bus by RootLayout for every first touch on the screen.
 */
public class UserInteractionEvent {
}
