package strategy;

/**
 * A preset strategy, chosen by d_2.b.
 */
public interface Strategy {
}
