package app.session;

public final class BoxHeader {
    public final String name;
    public long size;

    public BoxHeader(String str) {
        this.name = str;
    }

    public BoxHeader(String str, int i) {
        this.size = 0L;
        this.name = str;
    }
}
