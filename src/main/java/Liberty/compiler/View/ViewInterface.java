package Liberty.compiler.View;

/**
 * This is an added layer on top of the existing code representation.
 * The idea is to provide a more abstract view over any necessary code container,
 * thus enabling us to abstract out some traversal functionality.
 */
public interface ViewInterface {
}
