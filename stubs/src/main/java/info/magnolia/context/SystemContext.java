/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.context;

/**
 * The context of the host itself: full rights, sessions kept per thread-independent workspace.
 */
public interface SystemContext extends Context {
}
