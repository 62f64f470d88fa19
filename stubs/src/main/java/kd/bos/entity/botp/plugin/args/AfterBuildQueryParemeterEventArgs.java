package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: after the source query is built; a plug-in may ask for more source fields (the stand-in loads whole bills). */
public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String field) {
        srcFields.add(field);
    }
}
