package kd.bos.form.control.events;

/** Stand-in: asked for the children of a tree node when it is expanded. */
public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
