package kd.bos.algo;

/** Stand-in: a named DataSet field. */
public class Field {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
