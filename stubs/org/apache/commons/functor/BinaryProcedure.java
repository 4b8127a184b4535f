// Stand-in for Apache Commons Functor's BinaryProcedure, which Maven Central does not serve.
// It holds only the one method that View/CFGView.DomCompute implements.
package org.apache.commons.functor;

/**
 * A procedure taking two arguments and returning nothing.
 */
public interface BinaryProcedure<L, R> {
    void run(L left, R right);
}
