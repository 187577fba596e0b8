package fr.allano.remote.model;

/**
 * A name with a number. The drawer rows use it with the row icon's drawable id as the count.
 */
public class NamedCount {
    private final String name;
    private final int count;

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
