/*
 * Represents a directed edge between two Code objects of a chosen Kind, standing for one
 * ControlLink whose endpoints have been mapped to that Kind through getEquivTarget. Equality and
 * hashing use only the two endpoints, so a HashSet of edges, as built by ControlBlock.getInEdges
 * and getOutEdges, merges links that join the same pair of Kind objects.
 */
package Liberty.compiler.IR;

import Liberty.compiler.Extension.Profile;
import Liberty.compiler.IO.PrettyPrinter;
import Liberty.util.graph.Graph;

public class ControlEdge<Kind extends Code> extends IRObject implements Graph.Edge<Kind> {
    Kind from;
    Kind to;
    ControlLink realFlow;
    
    public ControlEdge(Kind from, Kind to, ControlLink flow) {
        super(from.getModule());
        this.from = from;
        this.to = to;
        this.realFlow = flow;
    }
    
    /**
     * Derives both endpoints from the link: its source operation and its destination block are
     * each mapped to their equivalent Kind object.
     */
    public ControlEdge(Class<Kind> type, ControlLink flow) {
        this(flow.getSource().getEquivTarget(type),
                flow.getDest().getEquivTarget(type),
                flow);
    }

    public Kind getSource() {
        return from;
    }

    public Kind getDest() {
        return to;
    }

    public ControlLink getLink() {
        return realFlow;
    }
    
    /**
     * Read from the link on every call, so a profile set on the ControlLink later is seen here.
     */
    public Profile getProfile() {
        return realFlow.getProfile();
    }

    /**
     * The link is ignored here, so two distinct links between the same endpoints count as one
     * edge.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ControlEdge) {
            ControlEdge flow = (ControlEdge)obj;
            return this.from.equals(flow.from) && this.to.equals(flow.to);
        } else {
            return false;
        }
    }
    
    /**
     * Matches equals by combining only the two endpoint hashes.
     */
    public int hashCode() {
        return from.hashCode() + to.hashCode();
    }
    
    public void prettyPrint(PrettyPrinter p) {
        getSource().getLabel().prettyPrint(p);
        p.print(" -> ");
        getDest().getLabel().prettyPrint(p);
        if (getProfile() != null) {
            p.print(" ");
            getProfile().prettyPrint(p);
        }
    }

    public String toPrintString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getSource().getLabel().getString());
        buf.append(" -> ");
        buf.append(getDest().getLabel().getString());
        return buf.toString();

    }
}
