/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): marks classes that take part
 * in development builds. */
package hr.fer.zpm.dev;

public interface DevCompilation {
}
