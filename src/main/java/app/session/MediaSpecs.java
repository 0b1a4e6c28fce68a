/*
 * Builds a tree by appending two codes, each with its own padding value, in that order, then
 * calling build on the same builder.
 */
package app.session;

public abstract class MediaSpecs {

    public static HuffmanTree buildSpec(SampleTableBuilder builder, int firstPadding, String firstCode, int secondPadding, String secondCode) {
        return builder.appendBits(firstCode, firstPadding).appendBits(secondCode, secondPadding).build();
    }
}
