/*
 * Formats one byte as two lowercase hex digits; for example, 10 gives "0a".
 */
package app.session

internal object ByteToHexFormatter : Function1<Byte, String> {
    override fun invoke(value: Byte): String {
        return ("%02x").format(value)
    }
}
