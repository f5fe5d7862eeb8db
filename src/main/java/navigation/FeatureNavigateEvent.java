package navigation;

/**
 * Posted on the event bus when the app navigates to a feature screen.
 */
public class FeatureNavigateEvent {
}
