package store;

/** The app's config store. The app's start registers it with config.AppComponentProvider. */
public class ConfigStore {
}
