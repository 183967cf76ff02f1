// Stand-in for the monitoring agent: marks a class whose methods are woven into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
