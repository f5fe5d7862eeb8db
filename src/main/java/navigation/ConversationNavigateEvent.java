package navigation;

/**
 * Posted on the event bus when the app navigates to a conversation.
 */
public class ConversationNavigateEvent {
}
