package kd.bos.form.control.events;

/** Stand-in: told when a node of a tree it listens to is clicked. */
public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
