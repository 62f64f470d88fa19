package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: a linked row and the upstream (source) rows it was made from, as a tree. */
public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sourceNodes = new ArrayList<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public List<BFRowLinkUpNode> getSourceNodes() {
        return sourceNodes;
    }

    /** The upstream nodes, at any depth, whose main table id or table id is the given table id. */
    public List<BFRowLinkUpNode> findSourceNodes(Long tableId) {
        List<BFRowLinkUpNode> found = new ArrayList<>();
        for (BFRowLinkUpNode n : sourceNodes) {
            if (tableId.equals(n.rowId.getMainTableId()) || tableId.equals(n.rowId.getTableId())) found.add(n);
            found.addAll(n.findSourceNodes(tableId));
        }
        return found;
    }
}
