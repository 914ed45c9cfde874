package event;

/**
 * Posted on EventBus.getDefault() when the task-list native ad has loaded.
 */
public class NativeAdLoadedEvent {
}
