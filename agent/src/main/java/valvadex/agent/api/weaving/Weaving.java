package valvadex.agent.api.weaving;

/**
 * Marks a class of the weaving jar that is merged into the application's class of the same name.
 */
public @interface Weaving {
}
