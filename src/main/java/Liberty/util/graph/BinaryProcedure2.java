package Liberty.util.graph;

/**
 * The steps of a walk over a tree: run on entering a child of parent, run_pop on leaving it.
 */
public interface BinaryProcedure2<L, R> {
    void run(L parent, R child);

    void run_pop(R child);
}
