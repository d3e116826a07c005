package unnamed;

/**
 * Declares one method that returns a name.
 */
public interface NameProvider {
   String getName();
}
