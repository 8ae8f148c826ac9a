package shape;

import strategy.Strategy;

/**
 * Implements Strategy, which declares no members, and adds none itself.
 */
public class AlternateStrategy implements Strategy {
}
